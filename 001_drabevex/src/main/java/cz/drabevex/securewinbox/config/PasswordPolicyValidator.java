/*
 * Checks a configured password against a minimum length and minimum upper-case, lower-case and
 * digit counts. These thresholds are read from the application config when the validator is built.
 * validate reads the value by key and passes it to an alphabet-based policy. A rejection adds one
 * localized error tagged with both the main and the alternative key.
 */
package cz.drabevex.securewinbox.config;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.crypto.PasswordRequirements;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.passwords.core.PasswordPolicy;
import cz.drabevex.passwords.manager.AlphabetPasswordPolicy;

/**
 * Validator silnosti hesla
 */
public class PasswordPolicyValidator implements ConfigValidator {

	private final String key;
	//alternativni klic, ke kteremu se take prida chybova hlaska
	private final String altKey;
	private final int minLen;
	private final int minUpper;
	private final int minLower;
	private final int minDigits;
	
	/**
	 * Vytvori validator
	 * @param cfg config
	 * @param key klic validovaneho hesla
	 * @param altKey alternativni klic pro chybovou hlasku
	 */
	public PasswordPolicyValidator(Config cfg, String key, String altKey) {
		// The thresholds are read once here, so later config changes do not affect an existing
		// instance.
		this.minLen = cfg.getInt("safeAccessCodeMinLen");
		this.minUpper = cfg.getInt("safeAccessCodeMinUpper");
		this.minLower = cfg.getInt("safeAccessCodeMinLower");
		this.minDigits = cfg.getInt("safeAccessCodeMinDigits");
		this.key = key;
		this.altKey = altKey;
	}
	
	@Override
	public boolean validate(Config cfg, ConfigSection section, ConfigValues values, Messages msg) {
		boolean result = false;
		
		try {
			String password = values.get(key);
			
			result = validate(password, msg);
		} catch (ConfigValueException e) {
			// A missing or unreadable value is reported under the key carried by the exception,
			// and the result stays false.
			msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
		} 
		return result;
	}
	
	private boolean validate(String password, Messages msg) {
		PasswordPolicy policy = new AlphabetPasswordPolicy(new PasswordRequirements(minLen, minUpper, minLower, minDigits, 0, 0));
		if (!policy.accept(password.toCharArray())) {
			// The message quotes all four thresholds, so the user sees the whole rule and not only
			// the part that failed.
			msg.addError(Localized.msg("m:safe.password.policy.failed", minLen, minUpper, minLower, minDigits)).addKey(key).addKey(altKey);
			return false;
		}
		return true;
	}
}
