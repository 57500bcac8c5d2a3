/*
 * Checked error for an invalid query parameter, keeping the parameter's name. Constructors given
 * only a name build the localized text from it and use a fixed plain text. The others take the
 * texts from the caller. MissingParamException extends it for absent parameters.
 */
package cz.drabevex.securewinbox.ex;

import cz.drabevex.libs.util.Localized;

public class InvalidParamException extends AppException
{
    private static final long serialVersionUID = -8787100897278884942L;

    private static final String MESSAGE_LOC = "m:invalid.query.param";
    private static final String MESSAGE     = "invalid query parameter";

    private final String paramName;

    public String getParamName()
    {
        return paramName;
    }

    public InvalidParamException(String paramName)
    {
        super(Localized.msg(MESSAGE_LOC, paramName), MESSAGE);
        this.paramName = paramName;
    }

    public InvalidParamException(String paramName, Exception e)
    {
        super(Localized.msg(MESSAGE_LOC, paramName), MESSAGE, e);
        this.paramName = paramName;
    }

    /**
     * Uses msg for both the localized and the plain message.
     */
    public InvalidParamException(String msg, String paramName)
    {
        super(msg, msg);
        this.paramName = paramName;
    }

    /**
     * Sets both texts separately; MissingParamException uses this constructor to include the name
     * in each.
     */
    public InvalidParamException(String msgLoc, String msg, String paramName)
    {
        super(msgLoc, msg);
        this.paramName = paramName;
    }
}
