/*
 * Passwords error for one uninitialized whitebox admin, localized from its fixed key with the
 * given username. WhiteAdminRepository.failIfOfficerNotInitialized declares it.
 */
package cz.drabevex.passwords.core.ex;

import cz.drabevex.libs.util.Localized;

public class WhiteBoxAdminNotInitializedException extends PasswordsException {
	private static final long serialVersionUID = 8817828303835989902L;
	private final static String MESSAGE_LOC = "m:errors.white.admin.not.initialized";
	private final static String MESSAGE = "Whitebox admin is not initialized";
	
	
	public WhiteBoxAdminNotInitializedException(String username) {
		super(Localized.msg(MESSAGE_LOC, username), MESSAGE);
	}
}
