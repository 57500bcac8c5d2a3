/*
 * Passwords error that always wraps a causing exception, under a fixed localization key and text
 * for cryptography failures.
 */
package cz.drabevex.passwords.core.ex;

public class FatalCryptoException extends PasswordsException {
	private static final long serialVersionUID = 8646294286447956204L;
	private final static String MESSAGE_LOC = "m:errors.fatal.crypto.error";
	private final static String MESSAGE = "Fatal cryptography problem";
	

	public FatalCryptoException(Exception e) {
		super(MESSAGE_LOC, MESSAGE, e);
	}
}
