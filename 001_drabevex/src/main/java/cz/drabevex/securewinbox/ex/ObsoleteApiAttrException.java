/*
 * Obsolete-API error that also records the parameter or attribute name. Every constructor ends in
 * one of the last two, which pass key and text up and store attrName; the one-string forms build a
 * localized message with attrName as its argument, while the two-string forms reuse the first
 * string as both key and text.
 */
package cz.drabevex.securewinbox.ex;

import cz.drabevex.libs.util.Localized;

/**
 * The obsolete REST api parameter or attribute was used
 */
public class ObsoleteApiAttrException extends ObsoleteApiException {
    private static final long serialVersionUID = 8986074422019215128L;

    private static final String MESSAGE_LOC = "m:obsolete.restlet.api";

    private static final String MESSAGE = "Obsolete api param or attribute";

    private final String attrName;

    public ObsoleteApiAttrException(String attrName) {
        this(Localized.msg(MESSAGE_LOC, attrName), MESSAGE, attrName);
    }

    public ObsoleteApiAttrException(String attrName, Exception e) {
        this(Localized.msg(MESSAGE_LOC, attrName), MESSAGE, attrName, e);
    }

    /**
     * Here the first string is a finished message, not an attribute name.
     */
    public ObsoleteApiAttrException(String message, String attrName) {
        this(message, message, attrName);
    }

    public ObsoleteApiAttrException(String message, String attrName, Exception e) {
        this(message, message, attrName, e);
    }

    public ObsoleteApiAttrException(String messageLoc, String message, String attrName) {
        super(messageLoc, message);
        this.attrName = attrName;
    }

    public ObsoleteApiAttrException(String messageLoc, String message, String attrName, Exception e) {
        super(messageLoc, message, e);
        this.attrName = attrName;
    }

    public String getAttrName() {
        return attrName;
    }
}
