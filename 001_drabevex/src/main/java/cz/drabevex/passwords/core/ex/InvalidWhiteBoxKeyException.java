/*
 * Passwords error for an invalid whitebox key. When a whitebox name is given, the localized
 * message is built by Localized.msg with that name.
 */
package cz.drabevex.passwords.core.ex;

import cz.drabevex.libs.util.Localized;

public class InvalidWhiteBoxKeyException extends PasswordsException {
	private static final long serialVersionUID = -5647734535524522896L;
	private final static String MESSAGE_LOC = "m:errors.invalid.whitebox.key";
	private final static String MESSAGE = "Invalid whitebox key";
	

	/**
	 * Without a name, the plain English text fills both the localized slot and the plain message
	 * slot.
	 */
	public InvalidWhiteBoxKeyException() {
		super(MESSAGE, MESSAGE);
	}
	

	public InvalidWhiteBoxKeyException(String whiteboxName) {
		super(Localized.msg(MESSAGE_LOC, whiteboxName), MESSAGE);
	}
}
