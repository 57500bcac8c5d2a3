/*
 * Checks the length of the value under key against inclusive bounds, treating null as empty. With
 * unescape, each escape character and the character after it count as one.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 * The length of the value must be from min to max. With unescape() the value is measured with
 * its escape characters taken out.
 */
public class StringLengthValidator implements ConfigValidator {

	private final String key;
	private final int min;
	private final int max;
	private boolean unescape;
	private char escapeChar = '\\';

	public StringLengthValidator(String key, int min, int max) {
		this.key = key;
		this.min = min;
		this.max = max;
	}

	public StringLengthValidator unescape() {
		this.unescape = true;
		return this;
	}

	public StringLengthValidator unescape(char ch) {
		this.unescape = true;
		this.escapeChar = ch;
		return this;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		String val = values.getString(key, Multivalue.DEFAULT_SEPARATOR);
		if (val == null) {
			val = "";
		}
		int len = unescape ? unescapedLength(val) : val.length();
		// min is checked first, so only one error is reported even when min is greater than max.
		if (len < min) {
			msg.addError(key, "Minimum value length: " + min + "!").t("cfg.err.stringtooshort", min);
			return false;
		}
		if (len > max) {
			msg.addError(key, "Maximum value length: " + max + "!").t("cfg.err.stringtoolong", max);
			return false;
		}
		return true;
	}

	/**
	 * With escape '\' the text a\,b counts 3 rather than 4. A lone escape at the end counts as
	 * itself.
	 */
	private int unescapedLength(String val) {
		int len = 0;
		for (int i = 0; i < val.length(); i++) {
			if (val.charAt(i) == escapeChar && i + 1 < val.length()) {
				i++;
			}
			len++;
		}
		return len;
	}
}
