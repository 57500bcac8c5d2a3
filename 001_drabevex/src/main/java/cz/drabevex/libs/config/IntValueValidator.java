/*
 * Checks that the value under key reads as an int within min..max. It reports exactly one error
 * for a value that is out of range, unparsable or missing.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 * The value must be a whole number from min to max.
 */
public class IntValueValidator implements ConfigValidator {

	private final String key;
	private final int min;
	private final int max;

	public IntValueValidator(String key, int min, int max) {
		this.key = key;
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		try {
			int val = values.getInt(key);
			// Both bounds are inclusive: with min 1 and max 65535, 0 fails and 65535 passes.
			if (val < min || val > max) {
				msg.addError(key, "Value must be from " + min + " to " + max + "!").t("cfg.err.outofrange", min, max);
				return false;
			}
			return true;
		} catch (ConfigValueFormatException e) {
			msg.addError(key, "Invalid value format!").t("cfg.err.valueformat");
		} catch (ConfigValueMissingException e) {
			msg.addError(key, "Missing value!").t("cfg.err.valuemissing");
		}
		return false;
	}
}
