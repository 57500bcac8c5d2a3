/*
 * Passwords error whose localized message Localized.msg builds from a fixed key and the given
 * username, with fixed English text beside it.
 */
package cz.drabevex.passwords.core.ex;

import cz.drabevex.libs.util.Localized;

public class MissingWhiteBoxException extends PasswordsException {
	private static final long serialVersionUID = 8817828303835989902L;
	private final static String MESSAGE_LOC = "m:errors.missing.whitebox";
	private final static String MESSAGE = "Missing whitebox";
	
	
	public MissingWhiteBoxException(String username) {
		super(Localized.msg(MESSAGE_LOC, username), MESSAGE);
	}
}
