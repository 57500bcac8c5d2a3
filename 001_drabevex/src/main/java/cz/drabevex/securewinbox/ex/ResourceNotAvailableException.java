/*
 * Unchecked error reporting that a named resource is unavailable, with the name in both texts.
 */
package cz.drabevex.securewinbox.ex;

import cz.drabevex.libs.util.Localized;

public class ResourceNotAvailableException extends AppRuntimeException
{
    private static final long serialVersionUID = -4219672221776592833L;

    private static final String MESSAGE_LOC = "m:resource.not.available";
    private static final String MESSAGE     = "Requested resource '%s' is not available";

    public ResourceNotAvailableException(String resource)
    {
        // For "report", the plain text reads "Requested resource 'report' is not available".
        super(Localized.msg(MESSAGE_LOC, resource), String.format(MESSAGE, resource));
    }
}
