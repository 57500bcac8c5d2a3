/*
 * Passwords error with a fixed localization key and text saying that a whitebox is already opened;
 * it takes no arguments.
 */
package cz.drabevex.passwords.core.ex;

public class WhiteBoxAlreadyOpenedException extends PasswordsException {
	private static final long serialVersionUID = 8817828303835989903L;
	private final static String MESSAGE_LOC = "m:errors.whitebox.already.opened";
	private final static String MESSAGE = "Whitebox is already opened";
	
	public WhiteBoxAlreadyOpenedException() {
		super(MESSAGE_LOC, MESSAGE);
	}
}
