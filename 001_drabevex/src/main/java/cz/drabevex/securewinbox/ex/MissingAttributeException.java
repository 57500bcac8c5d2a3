/*
 * Checked error for a required attribute that is absent, reusing the attribute fields of its
 * parent with no type.
 */
package cz.drabevex.securewinbox.ex;

import cz.drabevex.libs.util.Localized;

public class MissingAttributeException extends InvalidAttributeException
{
    private static final long serialVersionUID = -4828008623780602345L;

    private static final String MESSAGE_LOC = "m:missing.restlet.attr";
    private static final String MESSAGE     = "missing restlet attribute (%s)";

    public MissingAttributeException(String attrName)
    {
        // The plain text includes the name, so "userId" gives "missing restlet attribute
        // (userId)".
        super(Localized.msg(MESSAGE_LOC, attrName), String.format(MESSAGE, attrName), attrName, null);
    }

    public MissingAttributeException(String msg, String attrName)
    {
        // The five-argument parent constructor is called with an explicit null cause.
        super(msg, msg, attrName, null, null);
    }
}
