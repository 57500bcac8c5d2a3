/*
 * Plural form of the single-admin error, with a fixed key and text and no username. getPublicInfo
 * and checkWhiteBoxes declare it.
 */
package cz.drabevex.passwords.core.ex;

public class WhiteBoxAdminsNotInitializedException extends PasswordsException {
	private static final long serialVersionUID = 8817828303835989902L;
	private final static String MESSAGE_LOC = "m:errors.white.admins.not.initialized";
	private final static String MESSAGE = "Whitebox Admins not initialized";
	
	
	public WhiteBoxAdminsNotInitializedException() {
		super(MESSAGE_LOC, MESSAGE);
	}
}
