/*
 * Kinds of objects a password preset can be assigned to, with a mapping from a box to its kind.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.types.BoxType;

/**
 * Kind of object a password preset is assigned to.
 */
public enum AssignmentType {
    RECORD_TAG, DOMAIN, SAFEBOX_GROUP, SAFEBOX, RECORD;

    public static AssignmentType assignmentTypeOfBox(Box box) {
        BoxType type = box.getType();
        if (type == BoxType.SAFEBOX_GROUP) {
            return SAFEBOX_GROUP;
        }
        if (type == BoxType.SAFEBOX) {
            return SAFEBOX;
        }
        // Any other box type, null included, maps to RECORD.
        return RECORD;
    }
}
