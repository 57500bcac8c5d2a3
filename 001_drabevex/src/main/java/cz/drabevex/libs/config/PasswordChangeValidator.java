/*
 * Compares the password and its repetition as text, treating null as empty. On a mismatch it files
 * one error under repeatKey that also names passwordKey.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

import java.util.Objects;

/**
 * A new password and its repetition must be the same.
 */
public class PasswordChangeValidator implements ConfigValidator {

	private final String passwordKey;
	private final String repeatKey;
	/**
	 * This can be replaced through errorMessage(). The same string serves both as the message text
	 * and as the argument to t().
	 */
	private String errorMessage = "m:cfg.err.passmatch";

	public PasswordChangeValidator(String passwordKey, String repeatKey) {
		this.passwordKey = passwordKey;
		this.repeatKey = repeatKey;
	}

	public PasswordChangeValidator errorMessage(String message) {
		this.errorMessage = message;
		return this;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		String pwd = values.getString(passwordKey, Multivalue.DEFAULT_SEPARATOR);
		String repeat = values.getString(repeatKey, Multivalue.DEFAULT_SEPARATOR);
		if (!Objects.equals(pwd == null ? "" : pwd, repeat == null ? "" : repeat)) {
			msg.addError(repeatKey, errorMessage).t(errorMessage).addKey(passwordKey);
			return false;
		}
		return true;
	}
}
