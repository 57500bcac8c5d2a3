/*
 * Validation error for a rejected access code, built the same way as AccessCodeBannedException. It
 * uses the fixed key and text with or without a cause, or a key and text supplied by the caller
 * for other messages.
 */
package cz.drabevex.passwords.core.ex;

public class InvalidAccessCodeException extends PasswordsValidationException {
	private static final long serialVersionUID = 6747160885999239263L;
	private final static String MESSAGE_LOC = "m:AccessCodeValidator.invalid.password";
	private final static String MESSAGE = "invalid access code";

	public InvalidAccessCodeException(Exception ex) {
		super(MESSAGE_LOC, MESSAGE, ex);
	}
	
	
	public InvalidAccessCodeException() {
		super(MESSAGE_LOC, MESSAGE);
	}
	

	public InvalidAccessCodeException(String messageLoc, String message) {
		super(messageLoc, message);
	}
}
