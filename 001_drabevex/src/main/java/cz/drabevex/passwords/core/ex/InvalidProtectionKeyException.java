package cz.drabevex.passwords.core.ex;

/**
 * The protection (access) key does not open the user's key pair.
 */
public class InvalidProtectionKeyException extends PasswordsValidationException {
	private static final long serialVersionUID = 1L;
	private final static String MESSAGE_LOC = "m:AccessKeyValidator.invalid.password";
	private final static String MESSAGE = "invalid protection key";

	public InvalidProtectionKeyException() {
		super(MESSAGE_LOC, MESSAGE);
	}
}
