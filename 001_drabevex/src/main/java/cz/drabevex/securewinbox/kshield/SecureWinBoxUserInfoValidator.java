/*
 * Decides whether a user reported by KeyShield may sign in. The GUID taken from the UserInfo
 * username must match a stored user whom UserService allows to authenticate, and in USER mode
 * administrators are refused. Any missing piece yields false.
 */
package cz.drabevex.securewinbox.kshield;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.UserInfoValidator;
import cz.drabevex.libs.config.Config;
import cz.drabevex.securewinbox.config.enums.KShieldAuthMode;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.services.UserService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureWinBoxUserInfoValidator implements UserInfoValidator {

	private static final Logger log = LoggerFactory.getLogger(SecureWinBoxUserInfoValidator.class);
	
	private final UserService userService;
	private final Config config;

	public SecureWinBoxUserInfoValidator(Config config, UserService userService) {
		super();
		this.config = config;
		this.userService = userService;
	}

	@Override
	public boolean validate(UserInfo userInfo) {
		boolean authenticated = false;
		// userInfo itself must not be null because it is dereferenced directly.
		String guid = userInfo.getUsername();
		
		if (guid != null) {
			
			User user = userService.getByUuid(guid);
			log.debug("KeyShield SSO: returned {} for ipAddress {}", user == null ? "invalid user" : user.getUsername(), userInfo.getIpAddress());
			
			if (user == null) {
				log.debug("KeyShield SSO: no user with GUID '{}' found in users table", guid);
			} else if (userService.canAuthenticate(user)) {
				
				// The mode is read from configuration on every call and must exactly match a
				// KShieldAuthMode constant name. valueOf throws IllegalArgumentException for any
				// other value and NullPointerException when the value is null.
				KShieldAuthMode authMode = KShieldAuthMode.valueOf(config.get("kshieldAuthenticationMode"));
				
				// Only USER mode rejects administrators. In any other mode, every user who can
				// authenticate is accepted.
				if (authMode == KShieldAuthMode.USER && SwbRole.isSwbAdmin(user)) {
					log.debug("KeyShield SSO: user '{}' authentication rejected by KeyShield SSO integration policy", user.getUsername());
				} else {
					log.trace("KeyShield SSO: user '{}'  authentication allowed", user.getUsername());
					authenticated = true;
				}
			}
		} else {
			log.debug("KeyShield SSO: no GUID attribute found in user info");
		}

		return authenticated;
	}
}
