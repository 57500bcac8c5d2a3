/*
 * Unchecked counterpart of AppException. getMessage returns the plain text and getLocalizedMessage
 * returns the stored translated text. AppException.toRuntimeException creates one with the same
 * texts and the checked exception as its cause. Subclasses add attribute, parameter or resource
 * details.
 */
package cz.drabevex.securewinbox.ex;

public class AppRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = -4607576499841128645L;

    private static final String MESSAGE_LOC = "m:internal.error";
    private static final String MESSAGE     = "internal error";

    private final String translated;

    public AppRuntimeException(String msg)
    {
        this(msg, msg);
    }

    public AppRuntimeException(String msgLoc, String msg)
    {
        super(msg);
        translated = msgLoc;
    }

    /**
     * A bare cause gets the fixed internal-error key and text; the cause's own message is not
     * copied into either text.
     */
    public AppRuntimeException(Exception e)
    {
        this(MESSAGE_LOC, MESSAGE, e);
    }

    public AppRuntimeException(String msg, Exception e)
    {
        this(msg, msg, e);
    }

    public AppRuntimeException(String msgLoc, String msg, Exception e)
    {
        super(msg, e);
        translated = msgLoc;
    }

    @Override
    public String getLocalizedMessage()
    {
        return translated;
    }

    /**
     * Returns null; this class and its subclasses do not record a subject.
     */
    public String getSubject()
    {
        return null;
    }
}
