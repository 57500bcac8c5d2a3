/*
 * Unchecked error for a request attribute that is present but could not be used. It records the
 * attribute's name and expected type alongside the cause. The first constructor builds the
 * localized text from the attribute name, and the second accepts ready-made texts.
 */
package cz.drabevex.securewinbox.ex;

import cz.drabevex.libs.util.Localized;

public class CorruptedAttributeException extends AppRuntimeException
{
    private static final long serialVersionUID = 1710614318342019666L;

    private static final String MESSAGE_LOC = "m:corrupted.restlet.attr";
    private static final String MESSAGE     = "corrupted restlet attr";

    private final String   attrName;
    private final Class<?> attrType;

    public CorruptedAttributeException(String attrName, Class<?> attrType, Exception e)
    {
        // Only the localized text includes the attribute name; the plain message is always the
        // fixed "corrupted restlet attr".
        this(Localized.msg(MESSAGE_LOC, attrName), MESSAGE, attrName, attrType, e);
    }

    public CorruptedAttributeException(String msgLoc, String msg, String attrName, Class<?> attrType, Exception e)
    {
        super(msgLoc, msg, e);
        this.attrName = attrName;
        this.attrType = attrType;
    }

    public Class<?> getAttrType()
    {
        return attrType;
    }

    public String getAttrName()
    {
        return attrName;
    }
}
