/*
 * Checks a password entered in the configuration values through UserService, and adds an error
 * under the password key when verification fails.
 */
package cz.drabevex.securewinbox.config.validators;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.securewinbox.services.UserService;

public class UserPasswordValidator implements ConfigValidator {

	private final UserService userService;
	private final String passwordKey;

	public UserPasswordValidator(UserService userService, String passwordKey) {
		this.userService = userService;
		this.passwordKey = passwordKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		// Stays false on a value error as well as on a rejected password, so either one fails
		// validation.
		boolean ret = false;
		try {
			String password = values.get(passwordKey);
			// Verification is always against the current user, never against a user named in
			// values.
			if (userService.verifyPassword(password))
				ret = true;
			else
				msg.addError(passwordKey, "m:user.password.invalid");
		} catch (ConfigValueException e) {
			// A ConfigValueException from reading the value is reported under its own key, and the
			// password check is never reached.
			msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
		}
		return ret;
	}

}
