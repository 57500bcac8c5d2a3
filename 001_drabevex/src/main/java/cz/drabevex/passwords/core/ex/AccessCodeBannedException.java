/*
 * Validation error for a banned access code. The first two constructors use the fixed key and
 * text, with or without a wrapped cause. The third takes both key and text from the caller.
 */
package cz.drabevex.passwords.core.ex;

public class AccessCodeBannedException extends PasswordsValidationException {
	private static final long serialVersionUID = 6729481305437906741L;
	private final static String MESSAGE_LOC = "m:AccessCode.banned";
	private final static String MESSAGE = "Access code is banned";

	public AccessCodeBannedException(Exception ex) {
		super(MESSAGE_LOC, MESSAGE, ex);
	}
	
	
	public AccessCodeBannedException() {
		super(MESSAGE_LOC, MESSAGE);
	}
	

	public AccessCodeBannedException(String messageLoc, String message) {
		super(messageLoc, message);
	}
}
