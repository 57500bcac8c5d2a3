/*
 * Passwords error whose localized message comes from Localized.msg with a fixed key and the
 * username, alongside fixed English text saying the whitebox needs recovery.
 */
package cz.drabevex.passwords.core.ex;

import cz.drabevex.libs.util.Localized;

public class WhiteBoxNeedRecoverException extends PasswordsException {
	private static final long serialVersionUID = 8817828303835989902L;
	private final static String MESSAGE_LOC = "m:errors.whitebox.need.reactivation";
	private final static String MESSAGE = "Whitebox needs recover";
	
	
	public WhiteBoxNeedRecoverException(String username) {
		super(Localized.msg(MESSAGE_LOC, username), MESSAGE);
	}
}
