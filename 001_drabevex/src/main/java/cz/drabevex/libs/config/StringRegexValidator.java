/*
 * Requires the whole value under key to match the pattern compiled once in the constructor. Null
 * fails, and the given message is used both as text and as the argument to t().
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

import java.util.regex.Pattern;

/**
 * The whole value must match a regular expression; the error carries the given message.
 */
public class StringRegexValidator implements ConfigValidator {

	private final String key;
	private final Pattern pattern;
	private final String message;

	public StringRegexValidator(String key, String regex, String message) {
		this.key = key;
		// An invalid regex throws PatternSyntaxException here, at construction time.
		this.pattern = Pattern.compile(regex);
		this.message = message;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		String val = values.getString(key, Multivalue.DEFAULT_SEPARATOR);
		if (val == null || !pattern.matcher(val).matches()) {
			msg.addError(key, message).t(message);
			return false;
		}
		return true;
	}
}
