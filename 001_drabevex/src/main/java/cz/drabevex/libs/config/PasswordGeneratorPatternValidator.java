package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.crypto.PasswordGenerator;

/**
 * The value must be a pattern the password generator accepts.
 */
public class PasswordGeneratorPatternValidator implements ConfigValidator {

	private final String key;

	public PasswordGeneratorPatternValidator(String key) {
		this.key = key;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		String pattern = values.getString(key, Multivalue.DEFAULT_SEPARATOR);
		// A blank pattern sets none: the box, record or user falls back to the inherited one.
		if (pattern == null || pattern.trim().isEmpty()) {
			return true;
		}
		if (!PasswordGenerator.validatePattern(pattern)) {
			msg.addError(key, "Invalid password pattern!").t("cfg.err.invalidpattern");
			return false;
		}
		return true;
	}
}
