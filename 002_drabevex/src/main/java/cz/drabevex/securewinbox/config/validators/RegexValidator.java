/*
 * Checks that a config value compiles as a Java regular expression, and otherwise reports the
 * caller's message under the value's key.
 */
package cz.drabevex.securewinbox.config.validators;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValues;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The value must be a valid regular expression; the error carries the given message.
 */
public class RegexValidator implements ConfigValidator {

	private final String key;
	private final String message;

	public RegexValidator(String key, String message) {
		this.key = key;
		this.message = message;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		// The value is not trimmed, so spaces are part of the pattern; an empty value compiles and
		// passes.
		String val = values.getOptional(key, "");
		try {
			Pattern.compile(val);
			return true;
		} catch (PatternSyntaxException e) {
			// The one message serves as both the error text and its localization key.
			msg.addError(key, message).t(message);
			return false;
		}
	}
}
