/*
 * Validation error with a fixed localization key and text for a duplicate user key pair; it has no
 * constructor that takes a cause.
 */
package cz.drabevex.passwords.core.ex;

public class DuplicateUserKeyPairException  extends PasswordsValidationException {
	private static final long serialVersionUID = 3444095936173043671L;
	private final static String MESSAGE_LOC = "m:errors.duplicate.user.keypair";
	private final static String MESSAGE = "duplicate user key pair";
	
	public DuplicateUserKeyPairException() {
		super(MESSAGE_LOC, MESSAGE);
	}
}
