/*
 * Error signalling that a user has no key pair; it is built with a fixed localization key and
 * English message and has no cause.
 */
package cz.drabevex.passwords.core.ex;

public class MissingUserKeyPairException extends PasswordsException {
	private static final long serialVersionUID = 8646294286447956204L;

	private static final String MESSAGE_LOC = "m:errors.missing.user.keyPair";

	private static final String MESSAGE = "missing user key pair";
	
	public MissingUserKeyPairException() {
		super(MESSAGE_LOC, MESSAGE);
	}
}
