/*
 * A config validator that fails when the value contains any of the forbidden sequences. It reports
 * the given message as the error text and also passes the message to t.
 */
package cz.drabevex.securewinbox.config.validators;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValues;

/**
 * The value must hold none of the forbidden characters (or sequences); the error carries the given message.
 */
public class ForbiddenCharsValidator implements ConfigValidator {

	private final String key;
	private final String[] forbidden;
	private final String message;

	public ForbiddenCharsValidator(String key, String forbiddenChars, String message) {
		// split("") breaks the string into one-character strings; e.g. "<>" gives "<" and ">". An
		// empty string gives a single empty string, which validate skips.
		this(key, forbiddenChars.split(""), message);
	}

	public ForbiddenCharsValidator(String key, String[] forbiddenSequences, String message) {
		this.key = key;
		this.forbidden = forbiddenSequences;
		this.message = message;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		String val = values.getOptional(key, "");
		for (String seq : forbidden) {
			// Empty sequences are skipped because every string contains the empty string. The
			// first match ends the check with one error.
			if (!seq.isEmpty() && val.contains(seq)) {
				msg.addError(key, message).t(message);
				return false;
			}
		}
		return true;
	}
}
