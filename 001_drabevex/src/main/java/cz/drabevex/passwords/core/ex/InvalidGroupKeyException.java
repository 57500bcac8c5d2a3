/*
 * Passwords error that always wraps its cause, under a fixed localization key and text for an
 * invalid group key.
 */
package cz.drabevex.passwords.core.ex;

public class InvalidGroupKeyException extends PasswordsException {
	private static final long serialVersionUID = 8646294286447956204L;
	private final static String MESSAGE_LOC = "m:errors.invalid.group.key";
	private final static String MESSAGE = "Invalid group key";
	

	public InvalidGroupKeyException(Exception ex) {
		super(MESSAGE_LOC, MESSAGE, ex);
	}
}
