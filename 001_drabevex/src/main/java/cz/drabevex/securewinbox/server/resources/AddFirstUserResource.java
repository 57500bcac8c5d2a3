/*
 * Creates the first application user from existing LDAP credentials and puts it into both the
 * admin and user LDAP groups. A POST with a login and password is refused once a first user
 * exists. Otherwise the credentials are verified against LDAP with the configured search base and
 * uid attribute to obtain the user's DN. That DN is then added to both groups over a second
 * connection and saved as an autogroup user. Errors go through messages and requestFailed, and
 * jsonRepresentation is returned in every case.
 */
package cz.drabevex.securewinbox.server.resources;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionProvider;
import cz.drabevex.libs.ldap.LDAPGroupManager;
import cz.drabevex.libs.restlet.auth.LDAPVerifier;
import cz.drabevex.libs.restlet.auth.VerifierException;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.safe.model.User;
import cz.drabevex.safe.service.SafeServiceLocator;
import cz.drabevex.safe.service.UserService;
import cz.drabevex.securewinbox.server.Group;
import cz.drabevex.securewinbox.server.SecureWinboxServiceLocator;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

/**
 * Add first user and group membership in LDAP
 * 
 * 
 */
public class AddFirstUserResource extends AbstractSafeResource
{

    LDAPConnectionProvider ldapConnectionProvider;

    LDAPGroupManager ldapGroupManager;

    UserService userService;

    Config config;

    String searchBase;

    String uidAttribute;

    /**
     * Group names are read from config under each Group's config key, and the first user is added
     * to both groups.
     */
    String secureWinBoxUserGroup;

    String secureWinBoxAdminGroup;

    /**
     * All services and config values are read once per resource instance, so later config changes
     * do not affect an instance already built.
     */
    public AddFirstUserResource()
    {
        this.enableTransaction();
        this.ldapConnectionProvider = SecureWinboxServiceLocator.getInstance().getLdapConnectionProvider();
        this.ldapGroupManager = SecureWinboxServiceLocator.getInstance().getLdapGroupManager();
        this.userService = SafeServiceLocator.getInstance().getUserService();
        this.config = SecureWinboxServiceLocator.getInstance().getConfig();
        this.searchBase = config.get("searchBase");
        this.uidAttribute = config.get("userIdAttribute");
        this.secureWinBoxUserGroup = config.get(Group.USER.getCfgKey());
        this.secureWinBoxAdminGroup = config.get(Group.ADMIN.getCfgKey());
    }

    @Post
    @SuppressWarnings("unchecked")
    public Representation addFirstUser(JacksonRepresentation<Map<String, Object>> entity) throws JsonParseException,
            JsonMappingException, IOException
    {
        if (userService.isFirstUserCreated())
        {
            messages.addError("m:user.first.already.initialized");
            requestFailed("first user already initialized");
        } else
        {
            Map<String, Object> data = parseJSON(entity);
            String login = (String) data.get("login"), password = (String) data.get("password");
            // A null or empty string counts as missing for either field.
            boolean loginEmpty = (login == null || login.isEmpty()), passwordEmpty = (password == null || password
                    .isEmpty());
            // dn stays null unless verifyUser returns a value, and the second block decides on
            // that alone.
            String dn = null;
            if (!loginEmpty && !passwordEmpty)
            {
                LDAPConnection conn = null;
                try
                {
                    conn = ldapConnectionProvider.connect();
                    // Use LDAP verifier with its own search base and uid attribute
                    LDAPVerifier ldapVerifier = new LDAPVerifier();
                    ldapVerifier.setSearchBase(searchBase);
                    ldapVerifier.setUidAttribute(uidAttribute);
                    dn = ldapVerifier.verifyUser(conn, login, password);
                } catch (VerifierException e)
                {
                    this.messages.addError(Localized.msg("m:user.first.not.unique", login, e.getMessage()));
                    requestFailed("verification failed");
                } catch (LDAPException e)
                {
                    String errorMsg = Localized.msg("m:ldap.error", LDAP.errorMessage(e));
                    this.messages.addError(errorMsg);
                    this.messages.addInfo("m:ldap.error.info.auth");
                    requestFailed(errorMsg);
                } finally
                {
                    // Runs on success and on failure, releasing the first connection before the
                    // next connect. It is also reached with conn still null if connect itself
                    // threw.
                    ldapConnectionProvider.disconnect(conn);
                }
                // This block runs even after a failed verification. With dn still null it adds
                // only the login-failed error, so one bad login can leave two errors in messages.
                try
                {
                    conn = ldapConnectionProvider.connect();
                    if (dn == null)
                    {
                        messages.addError(Localized.msg("m:login.failed"));
                        requestFailed("bind failed");
                    } else
                    {
                        // User has been verified, just add to right groups in ldap.
                        ldapGroupManager.addUserToGroup(conn, dn, secureWinBoxAdminGroup);
                        ldapGroupManager.addUserToGroup(conn, dn, secureWinBoxUserGroup);
                        // The user is saved only after both group additions succeed; an
                        // LDAPException from either one skips the save.
                        User user = new User(dn);
                        user.setAutogroup(true);
                        userService.save(user);
                    }
                } catch (LDAPException e)
                {
                    String errorMsg = Localized.msg("m:ldap.error", LDAP.errorMessage(e));
                    this.messages.addError(errorMsg);
                    this.messages.addInfo("m:ldap.error.info.group");
                    requestFailed(errorMsg);
                } finally
                {
                    ldapConnectionProvider.disconnect(conn);
                }
            } else
            {
                // Each missing field is reported under its own field key before a single
                // requestFailed call.
                if (loginEmpty)
                {
                    messages.addError("login", "m:field.is.required");
                }
                if (passwordEmpty)
                {
                    messages.addError("password", "m:field.is.required");
                }
                requestFailed("field is required");

            }
        }
        return jsonRepresentation;
    }
}
