/*
 * Validation error tied to a field; the message key embeds the template name, e.g. "ccard" gives
 * "m:ccard.duplicate".
 */
package cz.drabevex.securewinbox.ex;

public class DuplicateAccountException extends AppValidationException {
    private static final long serialVersionUID = 1298359929569482470L;

    private static final String MESSAGE_LOC = "m:%s.duplicate";

    private static final String MESSAGE = "Duplicate account name";

    public DuplicateAccountException(String field, String template) {
        super(field, String.format(MESSAGE_LOC, template), MESSAGE);
    }
}
