/*
 * Passwords error, not a validation error, with a fixed localization key and text for an invalid
 * safebox key.
 */
package cz.drabevex.passwords.core.ex;

public class InvalidSafeBoxKeyException extends PasswordsException {
	private static final long serialVersionUID = -5647734535524522896L;
	private final static String MESSAGE_LOC = "m:errors.invalid.safebox.key";
	private final static String MESSAGE = "Invalid safebox key";
	
	public InvalidSafeBoxKeyException() {
		super(MESSAGE_LOC, MESSAGE);
	}
}
