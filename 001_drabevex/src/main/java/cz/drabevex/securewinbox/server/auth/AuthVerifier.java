/*
 * Checks a login name and password for the cookie authenticator and counts failures toward a ban.
 * verify first returns valid for requests that the cookie authenticator marked with a parsed
 * credentials cookie. It then rejects empty passwords, unknown or disabled users, banned users
 * and, when configured, synchronized users. Next it compares the password with the stored one, and
 * then falls back to the user's directory or LDAP connector. Only a fallback failure is passed to
 * BanHelper as a failed attempt, and either kind of success resets it.
 */
package cz.drabevex.securewinbox.server.auth;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPReferralException;
import com.novell.ldap.LDAPSearchResults;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionExt;
import cz.drabevex.libs.util.Hex;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.config.enums.SyncUsersKShieldMode;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ldap.DirectoryServiceConnector;
import cz.drabevex.securewinbox.ldap.LDAPService;
import cz.drabevex.securewinbox.ldap.LDAPSyncConnector;
import cz.drabevex.securewinbox.services.UserService;
import cz.drabevex.securewinbox.utils.AuthUtil;
import cz.drabevex.securewinbox.utils.BanHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.restlet.Request;
import org.restlet.security.SecretVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthVerifier extends SecretVerifier {
	private static final Logger log = LoggerFactory.getLogger(AuthVerifier.class);

	private final UserService userService;
	private final LDAPService ldapService;
	/**
	 * Derived once from the syncUsersAuthMode setting, so later configuration changes are not
	 * picked up by this instance.
	 */
	private final boolean disableLoginForSyncUsers;
	private final BanHelper banHelper;
	

	public AuthVerifier(UserService userService, LDAPService ldapService, Config config) {
		this.userService = userService;
		this.ldapService = ldapService;
		SyncUsersKShieldMode mode = config.getEnum("syncUsersAuthMode", SyncUsersKShieldMode.class);
		this.disableLoginForSyncUsers = SyncUsersKShieldMode.loginFormDisabled(mode);
		int maxAttempts = config.getInt("maxLoginAttempts");
		int banMinutes = config.getInt("loginBanMinutes");
		// The same BanHelper is shared by every verify call. isBanned reads the attempt state that
		// attemptSuccess and attemptFailed update.
		this.banHelper = new BanHelper(maxAttempts, banMinutes);
	}
	
	@SuppressWarnings("resource")
	@Override
	public int verify(String identifier, char[] password) {
		
		Request req = Request.getCurrent();
		// if secure cookie is valid, don't do auth, everthing is cool
		if (req.getAttributes().containsKey("TRUSTED_COOKIE_PARSED"))
			return RESULT_VALID;
		// An empty password is rejected before any lookup, so it never counts as a failed attempt.
		if (password.length == 0) 
			return RESULT_INVALID;
		
		User user = userService.getByDomainUsername(identifier);	
		// user may be null here. It is dereferenced only after canAuthenticate accepts it.
		if (userService.canAuthenticate(user)) {
			// A banned user is refused even with a correct password, and the refusal does not add
			// another failed attempt. The ban notification is sent only while banHelper.notified
			// reports false.
			if (banHelper.isBanned(user)) {
				log.warn("User '{}' cannot login - user is banned!", user.getUsername());
				int result = RESULT_INVALID;
				if (!banHelper.notified(user)) 
					userService.notifyUserBanned(user, banHelper.getMaxAttempts(), banHelper.getBannedUntil());
				return result;
			}
			
			// login dialog may be disabled for synced users
			if (disableLoginForSyncUsers && ValueUtil.isTrue(user.getSync())) {
				log.warn("User '{}' cannot login - login dialog is disabled!", user.getUsername());
				return RESULT_INVALID; 
			}
			
			// if password verified => ok
			if (AuthUtil.verifyPassword(user, password)) {
				banHelper.attemptSuccess(user);
				return RESULT_VALID;
			}
			
			// password doesn't match => verify against LDAP
			log.debug("Login password for user '{}' doesn't match password from database. => trying LDAP", user.getUsername());
			if (tryUpdateFromLDAP(user, password)) {
				banHelper.attemptSuccess(user);
				return RESULT_VALID; 
			}
			
			log.warn("User '{}' failed to login (maybe password doesn't match)", user.getUsername());
			// Only this path records a failed attempt; every earlier refusal leaves the counter
			// unchanged.
			banHelper.attemptFailed(user);
			return RESULT_INVALID;
		}

		// Unknown or disabled identifiers are logged but not counted, since there is no user to
		// ban.
		log.warn("User identified by '{}' is either disabled or invalid and cannot login", identifier);
		return RESULT_INVALID;
	}
	
	/**
	 * Returns true only if the connector exists and is enabled, exactly one entry carries the
	 * user's GUID, and the bind succeeds (a directory connector other than LDAP verifies the
	 * password itself). The password is then stored, so the next login matches locally. LDAP
	 * errors are logged and count as failure.
	 */
	private boolean tryUpdateFromLDAP(User user, char[] secret) {
		boolean result = false;
		String connectorId = user.getConnector();
		if (connectorId != null) {
			// Both lookups are made. An enabled directory connector wins, and the LDAP connector
			// is used only when the directory connector is missing or disabled.
			LDAPSyncConnector connector = ldapService.getConnector(connectorId);
			DirectoryServiceConnector directory = ldapService.getDirectoryConnector(connectorId);
			if (directory != null && directory.isEnabled()) {
				if (directory.verifyUserPassword(user, new String(secret))) {
					userService.setPassword(user.getId(), secret);
					result = true;
				}
			} else if (connector != null && connector.isEnabled()) {
				// The connection is closed by try-with-resources. An LDAPException from the search
				// or from closing is logged, and result stays false.
				try (LDAPConnectionExt conn = connector.getConnection()) {
					String dn = verifyUser(conn, connector, user.getUuid(), new String(secret));
					if (dn != null) {
						// user is verified against LDAP, so save password for future auth
						userService.setPassword(user.getId(), secret);
						result = true;
					}								
				} catch (LDAPException e) {
					log.error("LDAP query failed:" + LDAP.errorMessage(e));
				}
			} else { 
				// If either connector object exists, the id is known but disabled; if neither
				// exists, the id is unknown. The message differs accordingly.
				if (log.isDebugEnabled()) 
					if (connector != null || directory != null)
						log.debug("Connector '" + connectorId + "' is disabled - user '" + user.getUsername() + "'! => auth failed");
					else 
						log.debug("Connector '" + connectorId + "' not found for user '" + user.getUsername() + "'! => auth failed");
			}
		} else {
			log.debug("No LDAP connector set for user '{}'! => auth failed", user.getUsername());
		}
		return result;
	}

	private String verifyUser(LDAPConnection conn, LDAPSyncConnector connector, String guid, String password) throws LDAPException {
		int searchScope = connector.getSearchScope();
		String searchBase = connector.getSearchBase();
		// Produces a filter of the form (&(objectClass=person)(<GUID attribute>=<escaped value>)).
		// The stored uuid is passed through Hex.decode and escapeLDAPFilter before it goes into
		// the filter.
		String searchFilter = "(&(objectClass=person)("
				+ connector.getGUIDAttribute() + "=" + escapeLDAPFilter(Hex.decode(guid)) + "))";

		log.debug("find user matching: {} in {}", searchFilter, searchBase);
		LDAPSearchResults results = conn.search(searchBase, searchScope, searchFilter, null, false);
		// Only the first entry is a candidate. tryFindMore drains the rest, and any further entry
		// makes the match ambiguous, so no bind is tried.
		if (results.hasMore()) {
			LDAPEntry user = results.next();
			log.debug("found user: {}", user.getDN());

			List<String> nonUnique = tryFindMore(results);
			if (nonUnique == null) {
				try {
					// The bind runs on the same connection that did the search. A bind failure is
					// logged at debug level and yields null, just like a missing user.
					verifyUserPassword(conn, user.getDN(), password);
					return user.getDN();
				
				} catch (LDAPException e) {
					log.debug("Bind failed for user '{}'! ('{}')", user.getDN(), e.getMessage());
				}
			} else {
				// For example, a first DN cn=a with further DNs cn=b and cn=c logs
				// "cn=a,cn=b,cn=c".
				String found = user.getDN() + "," + buildDNList(nonUnique, ",");
				log.error("duplicate " + connector.getGUIDAttribute() + " attribute value found: " + found);
			}
		} else {
			log.debug("user with GUID '{}'not found.", guid);
		}
		return null;
	}
	
	/**
	 * Returns null when no further entry arrives, otherwise the DNs of the extra entries.
	 * Referrals and search errors are logged and skipped, so they never count as duplicates, and
	 * the loop keeps reading until hasMore is false.
	 */
	private List<String> tryFindMore(LDAPSearchResults results) {
		List<String> ret = null;
		while (results.hasMore()) {
			try {
				LDAPEntry entry = results.next();
				if (ret == null)
					ret = new ArrayList<>();
				ret.add(entry.getDN());
			} catch (LDAPReferralException e) {
				if (log.isDebugEnabled()) {
					String[] refs = e.getReferrals();
					if (refs != null) {
						log.debug("ignorring referral(s) " + e.getMatchedDN() +
							": [" + Arrays.toString(refs) + "]");
					} else {
						log.debug("ignorring referral", e);
					}
				}
			} catch (LDAPException e) {
				if (log.isDebugEnabled()) {
					log.debug("error searching for users: " + LDAP.errorMessage(e));
				}
			}
		}
		return ret;
	}
	
	/**
	 * Escape binary value for use in LDAP search filter.
	 */
	private String escapeLDAPFilter(byte[] data) {
	    return Hex.encode('\\', data);
	}
	
	private void verifyUserPassword(LDAPConnection conn, String userFDN, String password) throws LDAPException {
		LDAP.bind(conn, userFDN, password);
	}
	
	private String buildDNList(List<String> nonUnique, String sep) {
		StringBuilder ret = new StringBuilder(500);
		for (String dn : nonUnique) {
			// The separator goes only between entries, so a single DN yields just that DN.
			if (ret.length() > 0) ret.append(sep);
			ret.append(dn);
		}
		return ret.toString();
	} 
}
