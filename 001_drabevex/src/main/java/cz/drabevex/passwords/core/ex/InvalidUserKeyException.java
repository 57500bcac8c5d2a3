/*
 * Passwords error that requires a cause, wrapped under a fixed localization key and text for an
 * invalid user key pair.
 */
package cz.drabevex.passwords.core.ex;

public class InvalidUserKeyException extends PasswordsException {
	private static final long serialVersionUID = 8646294286447956204L;
	private final static String MESSAGE_LOC= "m:errors.invalid.user.key.pair";
	private final static String MESSAGE = "Invalid user key pair";
	

	public InvalidUserKeyException(Exception e) {
		super(MESSAGE_LOC, MESSAGE, e);
	}
}
