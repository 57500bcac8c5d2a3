/*
 * Wraps an unexpected cryptography failure as a PasswordsException that carries a fixed
 * localization key, an English message and the original cause.
 */
package cz.drabevex.passwords.core.ex;

public class FatalCryptoException extends PasswordsException {
	private static final long serialVersionUID = 8646294286447956204L;

	private static final String MESSAGE_LOC = "m:errors.fatal.crypto.error";

	private static final String MESSAGE = "Unexpected cryptography problem";
	
	public FatalCryptoException(Exception cause) {
		super(MESSAGE_LOC, MESSAGE, cause);
	}
}
