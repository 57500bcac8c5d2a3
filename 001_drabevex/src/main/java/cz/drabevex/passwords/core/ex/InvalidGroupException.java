package cz.drabevex.passwords.core.ex;

/**
 * The group (safe box) cannot be read with the user's keys.
 */
public class InvalidGroupException extends PasswordsValidationException {
	private static final long serialVersionUID = 1L;
	private final static String MESSAGE_LOC = "m:errors.invalid.group";
	private final static String MESSAGE = "invalid group";

	public InvalidGroupException() {
		super(MESSAGE_LOC, MESSAGE);
	}
}
