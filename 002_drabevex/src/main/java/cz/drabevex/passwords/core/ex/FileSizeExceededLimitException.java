/*
 * Validation error for an uploaded file that exceeded the size limit; it passes a fixed
 * localization key and English message to its parent.
 */
package cz.drabevex.passwords.core.ex;

public class FileSizeExceededLimitException  extends PasswordsValidationException {

	private static final long serialVersionUID = -2798388762865679022L;

	private static final String MESSAGE_LOC = "m:errors.file.size.exceeded.limit";
	
	private static final String MESSAGE = "Uploaded file size exceeded limit";

    public FileSizeExceededLimitException() {
    	super(MESSAGE_LOC, MESSAGE);
    }
}
