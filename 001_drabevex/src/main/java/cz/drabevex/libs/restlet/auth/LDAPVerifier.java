package cz.drabevex.libs.restlet.auth;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionProvider;
import cz.drabevex.libs.restlet.SessionSecurity;

import java.security.GeneralSecurityException;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CookieSetting;
import org.restlet.security.SecretVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login against the directory: the user is looked up by the uid attribute under the search base
 * and the password is checked by binding as that user. A verified login must belong to one of the
 * application's groups; its DN goes to the response in the encrypted "DN" cookie.
 */
public class LDAPVerifier extends SecretVerifier {

    private static final Logger log = LoggerFactory.getLogger(LDAPVerifier.class);

    private final SessionSecurity sessionSecurity;
    private final LDAPConnectionProvider connectionProvider;
    private LDAPGroupVerifier ldapGroupVerifier;
    private String searchBase = "";
    private String uidAttribute = "cn";

    /** Verifier used only through {@link #verifyUser}, on a connection of the caller. */
    public LDAPVerifier() {
        this(null, null);
    }

    public LDAPVerifier(SessionSecurity sessionSecurity, LDAPConnectionProvider connectionProvider) {
        this.sessionSecurity = sessionSecurity;
        this.connectionProvider = connectionProvider;
    }

    public void setLdapGroupVerifier(LDAPGroupVerifier ldapGroupVerifier) {
        this.ldapGroupVerifier = ldapGroupVerifier;
    }

    public void setSearchBase(String searchBase) {
        this.searchBase = searchBase;
    }

    public void setUidAttribute(String uidAttribute) {
        this.uidAttribute = uidAttribute;
    }

    @Override
    public int verify(String identifier, char[] secret) {
        if (identifier == null || secret == null || secret.length == 0) {
            return RESULT_INVALID;
        }
        LDAPConnection conn = null;
        try {
            conn = connectionProvider.connect();
            String dn = verifyUser(conn, identifier, new String(secret));
            if (dn == null) {
                return RESULT_INVALID;
            }
            Request request = Request.getCurrent();
            Response response = Response.getCurrent();
            if (ldapGroupVerifier != null) {
                List<String> groups = ldapGroupVerifier.verifyGroups(request, response, conn, dn);
                if (groups.isEmpty()) {
                    log.warn("user '{}' is in none of the application's groups", dn);
                    return RESULT_INVALID;
                }
            }
            if (response != null) {
                response.getCookieSettings().add(new CookieSetting("DN", sessionSecurity.encrypt(dn)));
            }
            return RESULT_VALID;
        } catch (VerifierException e) {
            log.warn("login '{}' refused: {}", identifier, e.getMessage());
            return RESULT_INVALID;
        } catch (LDAPException e) {
            log.error("LDAP login of '{}' failed: {}", identifier, LDAP.errorMessage(e));
            return RESULT_INVALID;
        } catch (GeneralSecurityException e) {
            log.error("unable to encrypt dn", e);
            return RESULT_INVALID;
        } finally {
            if (conn != null) {
                connectionProvider.disconnect(conn);
            }
        }
    }

    /**
     * Finds the one entry whose uid attribute is the login and binds the connection as it with the
     * password. Returns its DN, or null when there is no such entry or the password is wrong; more
     * than one such entry throws VerifierException.
     */
    public String verifyUser(LDAPConnection conn, String login, String password) throws LDAPException, VerifierException {
        String filter = "(" + uidAttribute + "=" + LDAP.escapeSearchFilterValue(login) + ")";
        LDAPSearchResults results = LDAP.search(conn, searchBase, filter, new String[] { uidAttribute });
        String dn = null;
        while (results.hasMore()) {
            LDAPEntry entry = results.next();
            if (dn != null) {
                throw new VerifierException("'" + login + "' found more than once: " + dn + ", " + entry.getDN());
            }
            dn = entry.getDN();
        }
        if (dn == null) {
            log.debug("user '{}' not found in '{}'", login, searchBase);
            return null;
        }
        try {
            LDAP.bind(conn, dn, password);
        } catch (LDAPException e) {
            if (e.getResultCode() == LDAPException.INVALID_CREDENTIALS) {
                log.debug("wrong password for '{}'", dn);
                return null;
            }
            throw e;
        }
        return dn;
    }
}
