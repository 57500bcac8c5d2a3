/*
 * Unchecked error for a query parameter that could not be used, keeping the parameter's name.
 */
package cz.drabevex.securewinbox.ex;

import cz.drabevex.libs.util.Localized;

public class CorruptedParamException extends AppRuntimeException
{
    private static final long serialVersionUID = -6448549159436094840L;

    private static final String MESSAGE_LOC = "m:corrupted.query.param";
    private static final String MESSAGE     = "corrupted query parameter";

    private final String paramName;

    public String getParamName()
    {
        return paramName;
    }

    public CorruptedParamException(String paramName)
    {
        // No cause is attached; the name appears only in the localized text, while the plain text
        // stays fixed.
        super(Localized.msg(MESSAGE_LOC, paramName), MESSAGE);
        this.paramName = paramName;
    }
}
