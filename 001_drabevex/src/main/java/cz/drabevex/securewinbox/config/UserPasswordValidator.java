/*
 * Confirms that a submitted password is accepted by UserService.verifyPassword, and adds an error
 * under the password key when it is not.
 */
package cz.drabevex.securewinbox.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.securewinbox.services.UserService;

/**
 * Validator overeni passwordu prihlaseneho uzivatele
 */
public class UserPasswordValidator implements ConfigValidator {

	private final UserService userService;
	private final String passwordKey;
	
	/**
	 * Vytvori instanci validatoru
	 * @param userService <code>UserService</code>
	 * @param passwordKey klic overovaneho passwordu
	 */
	public UserPasswordValidator(UserService userService, String passwordKey) {
		this.userService = userService;
		this.passwordKey = passwordKey;
	}
	
	@Override
	public boolean validate(Config cfg, ConfigSection cs, ConfigValues vals, Messages msg) {
		boolean ret = false;
		try {
			String password = vals.get(passwordKey);
			
			// Any false from the service, whatever its cause, produces the same invalid-password
			// error.
			if (userService.verifyPassword(password)) {
				ret = true;
			} else {
				msg.addError(passwordKey, "m:user.password.invalid");				
			}
		} catch (ConfigValueException e) {
			// A missing or badly formatted value is reported under the exception's key and returns
			// false without calling the service.
			msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
		}
		return ret;
	}
}
