/*
 * Access-denied error; the no-argument form passes the key MESSAGE_LOC, and the others hand the
 * given key or text on to AppRuntimeException.
 */
package cz.drabevex.securewinbox.ex;

public class AccessDeniedException extends AppRuntimeException {
    private static final long serialVersionUID = -1561120836617925293L;

    public static final String MESSAGE_LOC = "m:access.denied";
    public static final String MESSAGE = "Access denied";

    public AccessDeniedException() {
        super(MESSAGE_LOC);
    }

    public AccessDeniedException(String message) {
        super(message);
    }

    public AccessDeniedException(String messageLoc, String message) {
        super(messageLoc, message);
    }
}
