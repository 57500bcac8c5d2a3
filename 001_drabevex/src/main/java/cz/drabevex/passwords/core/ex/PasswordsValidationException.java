/*
 * Subtype of PasswordsException for validation failures, which lets callers catch them separately.
 * The constructors pass their arguments through unchanged, and the one-argument form fills both
 * key and text.
 */
package cz.drabevex.passwords.core.ex;

public class PasswordsValidationException extends PasswordsException {
	private static final long serialVersionUID = -361526035679687067L;


	public PasswordsValidationException(String message) {
		super(message, message);
	}
	
	
	public PasswordsValidationException(String messageLoc, String message) {
		super(messageLoc, message);
	}


	public PasswordsValidationException(String messageLoc, String message, Exception e) {
		super(messageLoc, message, e);
	}	
}
