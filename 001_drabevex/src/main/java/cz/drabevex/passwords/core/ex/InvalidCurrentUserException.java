package cz.drabevex.passwords.core.ex;

/**
 * The current user is unknown or has no valid key pair.
 */
public class InvalidCurrentUserException extends PasswordsValidationException {
	private static final long serialVersionUID = 1L;
	private final static String MESSAGE_LOC = "m:AccessKeyValidator.invalid.user";
	private final static String MESSAGE = "invalid current user";

	public InvalidCurrentUserException() {
		super(MESSAGE_LOC, MESSAGE);
	}
}
