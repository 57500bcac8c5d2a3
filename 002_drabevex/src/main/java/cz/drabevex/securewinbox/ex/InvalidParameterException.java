package cz.drabevex.securewinbox.ex;

/**
 * An invalid parameter value described by a message (or a localization key) rather than by the
 * parameter's name.
 */
public class InvalidParameterException extends InvalidParamException
{
    private static final long serialVersionUID = 3375880036412150772L;

    public InvalidParameterException(String msg)
    {
        super(msg, (String) null);
    }
}
