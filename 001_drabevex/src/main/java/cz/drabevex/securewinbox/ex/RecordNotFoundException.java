/*
 * Not-found error that keeps the record type and an identifier, which is either a numeric id as
 * text or a name.
 */
package cz.drabevex.securewinbox.ex;

import cz.drabevex.libs.util.Localized;

/**
 * The record was not found
 */
public class RecordNotFoundException extends AppRuntimeException {
    private static final long serialVersionUID = -7880114433790154627L;

    private static final String MESSAGE_LOC = "m:record.not.found";
    private static final String MESSAGE = "%s with id %d not found";
    private static final String MESSAGE2 = "%s with name %s not found";

    private final String id;
    private final String type;

    public RecordNotFoundException(String type) {
        // Passes "" as the name, giving text like "Safe with name  not found".
        this("", type);
    }

    /**
     * A null id is stored as "" but formats as "null", e.g. (null, "Safe") gives "Safe with id
     * null not found".
     */
    public RecordNotFoundException(Integer id, String type) {
        super(Localized.msg(MESSAGE_LOC, type, id), String.format(MESSAGE, type, id));
        this.id = (id != null ? id.toString() : "");
        this.type = type;
    }

    public RecordNotFoundException(String name, String type) {
        super(Localized.msg(MESSAGE_LOC, type, name), String.format(MESSAGE2, type, name));
        this.id = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
