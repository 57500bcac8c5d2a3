/*
 * Checked error for an absent query parameter that puts the parameter name into both messages.
 */
package cz.drabevex.securewinbox.ex;

import cz.drabevex.libs.util.Localized;

public class MissingParamException extends InvalidParamException
{
    private static final long serialVersionUID = 5611331457564688166L;

    private static final String MESSAGE_LOC = "m:missing.query.param";
    private static final String MESSAGE     = "missing query parameter (%s)";

    public MissingParamException(String paramName)
    {
        // For "page", getMessage returns "missing query parameter (page)", and the localized text
        // comes from the key plus "page".
        super(Localized.msg(MESSAGE_LOC, paramName), String.format(MESSAGE, paramName), paramName);
    }

    public MissingParamException(String msg, String paramName)
    {
        super(msg, paramName);
    }
}
