/*
 * Checked error for an invalid request attribute, keeping its name and, optionally, its expected
 * type and a cause. Every constructor delegates to one of the last two, which store the fields.
 * Constructors starting with attrName build the localized text from that name. Constructors
 * starting with msg use msg for both the localized and the plain text.
 */
package cz.drabevex.securewinbox.ex;

import cz.drabevex.libs.util.Localized;

public class InvalidAttributeException extends AppException
{
    private static final long serialVersionUID = 8986074422019215126L;

    private static final String MESSAGE_LOC = "m:invalid.restlet.attr";
    private static final String MESSAGE     = "invalid restlet attr";

    private final String   attrName;
    private final Class<?> attrType;

    /**
     * The localized text comes from the key plus the attribute name, the plain text is the fixed
     * "invalid restlet attr", and attrType is left null.
     */
    public InvalidAttributeException(String attrName)
    {
        this(Localized.msg(MESSAGE_LOC, attrName), MESSAGE, attrName, null);
    }

    public InvalidAttributeException(String attrName, Exception e)
    {
        this(Localized.msg(MESSAGE_LOC, attrName), MESSAGE, attrName, null, e);
    }

    public InvalidAttributeException(String attrName, Class<?> attrType)
    {
        this(Localized.msg(MESSAGE_LOC, attrName), MESSAGE, attrName, attrType);
    }

    public InvalidAttributeException(String attrName, Class<?> attrType, Exception e)
    {
        this(Localized.msg(MESSAGE_LOC, attrName), MESSAGE, attrName, attrType, e);
    }

    /**
     * Here the first String is the message and the second is the attribute name; this overload
     * differs from (attrName, attrType) only in the second parameter's type.
     */
    public InvalidAttributeException(String msg, String attrName)
    {
        this(msg, msg, attrName, null);
    }

    public InvalidAttributeException(String msg, String attrName, Exception e)
    {
        this(msg, msg, attrName, null, e);
    }

    public InvalidAttributeException(String msg, String attrName, Class<?> attrType)
    {
        this(msg, msg, attrName, attrType);
    }

    public InvalidAttributeException(String msg, String attrName, Class<?> attrType, Exception e)
    {
        this(msg, msg, attrName, attrType, e);
    }

    /**
     * One of the two target constructors; it has no cause, and attrType may be null when the
     * caller did not supply it.
     */
    public InvalidAttributeException(String msgLoc, String msg, String attrName, Class<?> attrType)
    {
        super(msgLoc, msg);
        this.attrName = attrName;
        this.attrType = attrType;
    }

    public InvalidAttributeException(String msgLoc, String msg, String attrName, Class<?> attrType, Exception e)
    {
        super(msgLoc, msg, e);
        this.attrName = attrName;
        this.attrType = attrType;
    }

    /**
     * Null for any constructor that takes no Class argument.
     */
    public Class<?> getAttrType()
    {
        return attrType;
    }

    public String getAttrName()
    {
        return attrName;
    }
}
