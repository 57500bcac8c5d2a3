/*
 * Passwords error that carries a fixed localization key and English text about an officer
 * recovering their own white envelope; it takes no cause.
 */
package cz.drabevex.passwords.core.ex;

public class CannotRecoverOwnWhiteBoxException extends PasswordsException {
	private static final long serialVersionUID = 1702788261912803602L;
	private final static String MESSAGE_LOC = "m:errors.cannot.recover.own.whitebox";
	private final static String MESSAGE = "Security Officer cannot recover his own White Envelope";

	
	public CannotRecoverOwnWhiteBoxException() {
		super(MESSAGE_LOC, MESSAGE);
	}
}
