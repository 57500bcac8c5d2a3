/*
 * Checked validation failure that can name its subject, meaning the item that failed. getSubject
 * exposes that subject, overriding the null returned by AppException. A ConfigValueException
 * supplies the localized text and its key as the subject, while the plain text can be set
 * separately.
 */
package cz.drabevex.securewinbox.ex;

import cz.drabevex.libs.config.ConfigValueException;

public class AppValidationException extends AppException
{
    private static final long serialVersionUID = 748164475828400798L;

    private static final String MESSAGE_LOC = "m:validation.failed";
    private static final String MESSAGE     = "validation failed";

    /**
     * Null unless passed explicitly or taken from a ConfigValueException key.
     */
    private final String subject;

    /**
     * Fixed key and text with no subject; FormValidationException's implicit constructor ends up
     * here.
     */
    public AppValidationException()
    {
        this(null, MESSAGE_LOC, MESSAGE);
    }

    /**
     * Because the third argument is a String, this resolves to the subject constructor with a null
     * subject, using msg for both texts.
     */
    public AppValidationException(String msg)
    {
        this(null, msg, msg);
    }

    public AppValidationException(String msgLoc, String msg)
    {
        super(msgLoc, msg);
        subject = null;
    }

    public AppValidationException(String msgLoc, String msg, Exception e)
    {
        super(msgLoc, msg, e);
        subject = null;
    }

    public AppValidationException(String subject, String msgLoc, String msg)
    {
        super(msgLoc, msg);
        this.subject = subject;
    }

    public AppValidationException(ConfigValueException e)
    {
        this(e.getMessage(), e);
    }

    /**
     * The localized text and subject come from the config exception, and the plain text from msg;
     * the one-argument form passes the config exception's own message as msg.
     */
    public AppValidationException(String msg, ConfigValueException e)
    {
        super(e.getLocalizedMessage(), msg, e);
        this.subject = e.getKey();
    }

    @Override
    public String getSubject()
    {
        return subject;
    }
}
