package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 * The value must not be empty (blanks only count as empty); the error carries the given message.
 */
public class NonEmptyStringValidator implements ConfigValidator {

	private final String key;
	private final String message;

	public NonEmptyStringValidator(String key, String message) {
		this.key = key;
		this.message = message;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		String val = values.getString(key, Multivalue.DEFAULT_SEPARATOR);
		if (val == null || val.trim().isEmpty()) {
			msg.addError(key, message).t(message);
			return false;
		}
		return true;
	}
}
