/*
 * Checked base exception carrying two texts: getMessage returns the plain text passed to the
 * superclass, while getLocalizedMessage returns a separately stored translated text. Subclasses
 * add context such as a subject, an attribute or a parameter name. toRuntimeException converts one
 * into the unchecked AppRuntimeException.
 */
package cz.drabevex.securewinbox.ex;

public class AppException extends Exception
{
    private static final long serialVersionUID = -3241825836194553732L;

    private final String translated;

    /**
     * With a single text, the plain and localized messages are the same string.
     */
    public AppException(String msg)
    {
        this(msg, msg);
    }

    public AppException(String msgLoc, String msg)
    {
        super(msg);
        translated = msgLoc;
    }

    public AppException(String msg, Exception e)
    {
        this(msg, msg, e);
    }

    public AppException(String msgLoc, String msg, Exception e)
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
     * Returns null here; AppValidationException overrides it to report what failed validation.
     */
    public String getSubject()
    {
        return null;
    }

    /**
     * The unchecked counterpart with the same texts and this exception as its cause.
     */
    public AppRuntimeException toRuntimeException()
    {
        return new AppRuntimeException(getLocalizedMessage(), getMessage(), this);
    }
}
