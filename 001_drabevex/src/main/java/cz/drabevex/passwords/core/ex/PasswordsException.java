/*
 * Base of the core exceptions, extending AppRuntimeException with a localization key, a plain
 * message and an optional cause. The one-argument constructor uses the message for both the key
 * and the text.
 */
package cz.drabevex.passwords.core.ex;

import cz.drabevex.securewinbox.ex.AppRuntimeException;

public class PasswordsException extends AppRuntimeException {

	private static final long serialVersionUID = -361526035679687066L;

	public PasswordsException(String message) {
		super(message, message);
	}
	
	
	public PasswordsException(String messageLoc, String message) {
		super(messageLoc, message);
	}


	public PasswordsException(String messageLoc, String message, Exception e) {
		super(messageLoc, message, e);
	}	
}
