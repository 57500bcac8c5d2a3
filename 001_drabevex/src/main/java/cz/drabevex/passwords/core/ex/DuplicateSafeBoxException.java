/*
 * Validation error with a fixed localization key and text for a duplicate safebox, built without a
 * cause.
 */
package cz.drabevex.passwords.core.ex;

public class DuplicateSafeBoxException extends PasswordsValidationException {
	private static final long serialVersionUID = -2798388762865679022L;
	private final static String MESSAGE_LOC = "m:errors.duplicate.group";
	private final static String MESSAGE = "duplicate safebox";
	
	public DuplicateSafeBoxException() {
		super(MESSAGE_LOC, MESSAGE);
	}
}
