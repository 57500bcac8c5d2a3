/*
 * Validation error for an access code that starts or ends with whitespace. Two constructors use
 * the fixed localization key and English message, one with a cause and one without. The third
 * constructor passes the caller's key and message to the parent instead of those defaults.
 */
package cz.drabevex.passwords.core.ex;

public class InvalidAccessCodeWhitespaceException extends PasswordsValidationException {
	private static final long serialVersionUID = 6747160885999239263L;

	private static final String MESSAGE_LOC = "m:AccessCodeValidator.invalid.whitespaces";
	
	private static final String MESSAGE = "invalid access code - starts or ends with whitespace";
	
    public InvalidAccessCodeWhitespaceException(Exception cause) {
    	super(MESSAGE_LOC, MESSAGE, cause);
    }

    public InvalidAccessCodeWhitespaceException() {
    	super(MESSAGE_LOC, MESSAGE);
    }
    
    /**
     * Special constructor with possibility to override message.
     * 
     * @param messageLoc
     * @param message
     */
    public InvalidAccessCodeWhitespaceException(String messageLoc, String message) {
    	super(messageLoc, message);
    }
}
