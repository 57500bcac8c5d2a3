/*
 * Passwords error for an unopened whitebox, localized with the username.
 * BoxKeyRepository.getBoxKey and WhiteAdminRepository.getUnlockedWhiteBoxKey declare it.
 */
package cz.drabevex.passwords.core.ex;

import cz.drabevex.libs.util.Localized;

public class WhiteBoxNotOpenedException extends PasswordsException {
	private static final long serialVersionUID = 8817828303835989902L;
	private final static String MESSAGE_LOC = "m:errors.whitebox.not.opened";
	private final static String MESSAGE = "Whitebox is not opened";
	
	public WhiteBoxNotOpenedException(String username) {
		super(Localized.msg(MESSAGE_LOC, username), MESSAGE);
	}
}
