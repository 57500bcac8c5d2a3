package cz.drabevex.securewinbox.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.util.Localized;

/**
 * Validator kontrolujici, zda integer je v daem rozsahu
 */
public class IntervalValueValidator implements ConfigValidator {

	private final String key;
	private final int min;
	private final int max;
	private final String msgKey;
	private final int coef;
	
	/**
	 * Vytvori instanci validatoru
	 * @param key klic validoveneho intu
	 * @param min min inclusive
	 * @param max amx inclusive
	 * @param coef nasobek <code>min</code> a <code>max</code> hodnot
	 * @param msgKey klic chybove hlasky
	 */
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
			
			// Bounds are scaled by coef, but the message shows the unscaled min and max. With min
			// 1, max 24 and coef 60, values 60 to 1440 pass and the error mentions 1 and 24. The
			// products use int arithmetic.
			if (val >= min * coef && val <= max * coef) {
				ret = true;
			} else {
				msg.addError(key, Localized.msg(msgKey, min, max)).t(msgKey, min, max);				
			}
		} catch (ConfigValueFormatException e) {
			msg.addError(key, "Invalid value format!");
		} catch (ConfigValueMissingException e) {
			msg.addError(key, "Missing value!");
		}
		return ret;
	}
}
