/*
 * Checked exception for unhandled errors. It wraps a cause and builds the localized text from that
 * cause's message.
 */
package cz.drabevex.securewinbox.ex;

import cz.drabevex.libs.util.Localized;

public class AppGenericException extends AppException
{
    private static final long serialVersionUID = 6094302157506209562L;

    private static final String MESSAGE_LOC = "m:generic.exception";
    private static final String MESSAGE     = "Unhandled error";

    public AppGenericException(Exception e)
    {
        // The localized text comes from Localized.msg, given the key and the cause's message,
        // while getMessage always returns the fixed "Unhandled error".
        super(Localized.msg(MESSAGE_LOC, errorMessage(e)), MESSAGE, e);
    }

    public AppGenericException(String msg, Exception e)
    {
        super(msg, msg, e);
    }

    public AppGenericException(String msgLoc, String msg, Exception e)
    {
        super(msgLoc, msg, e);
    }

    /**
     * A NullPointerException may carry no message, so a fixed phrase is used instead; for any
     * other cause getMessage is returned as is, including null.
     */
    private static String errorMessage(Exception e)
    {
        if (e instanceof NullPointerException)
            return "Null object reference";
        return e.getMessage();
    }
}
