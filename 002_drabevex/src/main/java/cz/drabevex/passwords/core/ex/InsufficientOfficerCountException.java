/*
 * Error raised when there are too few Security Officers; it is built with a fixed localization key
 * and English message and has no cause.
 */
package cz.drabevex.passwords.core.ex;

public class InsufficientOfficerCountException extends PasswordsException {
	private static final long serialVersionUID = 1702788161912803602L;

	private static final String MESSAGE_LOC = "m:errors.insufficient.white.admin.count";
	
	private static final String MESSAGE = "Insufficient Security Officers count";
	
	public InsufficientOfficerCountException() {
        super(MESSAGE_LOC, MESSAGE);
    }
}
