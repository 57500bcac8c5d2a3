/*
 * Error signalling that the Security Officers are not yet initialized; it carries a fixed
 * localization key and English message and has no cause.
 */
package cz.drabevex.passwords.core.ex;

public class WhiteBoxAdminsNotInitializedException extends PasswordsException {
	private static final long serialVersionUID = 8817828303835989902L;

	private static final String MESSAGE_LOC = "m:errors.white.admins.not.initialized";
	
	private static final String MESSAGE = "Security Officers are not initialized";
	
	public WhiteBoxAdminsNotInitializedException() {
        super(MESSAGE_LOC, MESSAGE);
    }
}
