package cz.drabevex.securewinbox.forms;

import java.util.function.IntUnaryOperator;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.util.Localized;

/**
 * The value must be a whole number within bounds computed from another value of the same form,
 * both inclusive. A base value that is missing or not a number is left to the base field's own
 * validator.
 */
public class DynamicIntValueValidator implements ConfigValidator {

	private final String key;
	private final String baseKey;
	private final IntUnaryOperator min;
	private final IntUnaryOperator max;
	private final String tooLowMsgKey;
	private final String tooHighMsgKey;

	/**
	 * @param key           key of the validated value
	 * @param baseKey       key of the value the bounds are computed from
	 * @param min           lowest allowed value for a base value
	 * @param max           highest allowed value for a base value
	 * @param tooLowMsgKey  message key of a value below min (its argument is min)
	 * @param tooHighMsgKey message key of a value above max (its argument is max)
	 */
	public DynamicIntValueValidator(String key, String baseKey, IntUnaryOperator min, IntUnaryOperator max,
			String tooLowMsgKey, String tooHighMsgKey) {
		this.key = key;
		this.baseKey = baseKey;
		this.min = min;
		this.max = max;
		this.tooLowMsgKey = tooLowMsgKey;
		this.tooHighMsgKey = tooHighMsgKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		int base;
		try {
			base = values.getInt(baseKey);
		} catch (ConfigValueFormatException | ConfigValueMissingException e) {
			return true;
		}
		try {
			int val = values.getInt(key);
			int low = min.applyAsInt(base);
			int high = max.applyAsInt(base);
			if (val < low) {
				msg.addError(key, Localized.msg(tooLowMsgKey, low)).t(tooLowMsgKey, low);
				return false;
			}
			if (val > high) {
				msg.addError(key, Localized.msg(tooHighMsgKey, high)).t(tooHighMsgKey, high);
				return false;
			}
			return true;
		} catch (ConfigValueFormatException e) {
			msg.addError(key, "Invalid value format!");
		} catch (ConfigValueMissingException e) {
			msg.addError(key, "Missing value!");
		}
		return false;
	}
}
