/*
 * Checks that an integer config value lies within a range whose bounds are scaled by a
 * coefficient, and reports an error when the value is out of range, badly formatted or missing.
 */
package cz.drabevex.securewinbox.config.validators;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.util.Localized;

public class IntervalValueValidator implements ConfigValidator {

	private final String key;
	private final int min;
	private final int max;
	private final String msgKey;
	/**
	 * Multiplier applied to min and max before comparing, while the message still shows the
	 * unscaled bounds; for example min 1, max 60 and coef 60 accept 60 to 3600, so 30 fails with a
	 * message naming 1 and 60.
	 */
	private final int coef;

	public IntervalValueValidator(String key, int min, int max, int coef, String msgKey) {
		this.key = key;
		this.min = min;
		this.max = max;
		this.coef = coef;
		this.msgKey = msgKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		boolean ret = false;
		try {
			int val = values.getInt(key);
			if (val < (min * coef) || val > (max * coef)) {
				msg.addError(key, Localized.msg(msgKey, min, max)).t(msgKey, min, max);
			} else {
				ret = true;
			}
		} catch (ConfigValueFormatException e) {
			msg.addError(key, "Invalid value format!");
		} catch (ConfigValueMissingException e) {
			msg.addError(key, "Missing value!");
		}
		return ret;
	}
}
