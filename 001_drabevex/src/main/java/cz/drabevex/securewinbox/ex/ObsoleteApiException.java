/*
 * Runtime error for use of an obsolete API. Constructors chain into the two taking a key and text:
 * no arguments means the default key and text, and a single string serves as both, optionally with
 * a cause.
 */
package cz.drabevex.securewinbox.ex;

/**
 * The obsolete REST api was used
 */
public class ObsoleteApiException extends AppRuntimeException {
    private static final long serialVersionUID = 8986074422019215127L;

    private static final String MESSAGE_LOC = "m:obsolete.restlet.api";

    private static final String MESSAGE = "Obsolete api was used";

    public ObsoleteApiException() {
        this(MESSAGE_LOC, MESSAGE);
    }

    public ObsoleteApiException(Exception e) {
        this(MESSAGE_LOC, MESSAGE, e);
    }

    public ObsoleteApiException(String message) {
        this(message, message);
    }

    public ObsoleteApiException(String message, Exception e) {
        this(message, message, e);
    }

    public ObsoleteApiException(String messageLoc, String message) {
        super(messageLoc, message);
    }

    public ObsoleteApiException(String messageLoc, String message, Exception e) {
        super(messageLoc, message, e);
    }
}
