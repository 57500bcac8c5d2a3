package cz.drabevex.logging;

import cz.drabevex.libs.config.Multivalue;

import java.util.Arrays;
import java.util.List;

/**
 * An audited action of any area. The area catalogues (AuditEventSafe, AuditEventSAB,
 * AuditEventAuth, AuditEventAdministration) implement it, and so does the older AuditEvent.
 * Parameter names are matched to the logged values by position.
 */
public interface AuditEventGeneral {

    /**
     * The constant name, given by the enums that implement this.
     */
    String name();

    AuditSource src();

    List<String> paramNames();

    /**
     * Stored in the ACTION column and written as the CEF event class.
     */
    default String key() {
        return name();
    }

    /**
     * For example, "TRASH_RECORD" gives "TRASH RECORD". The CSV converter writes this form.
     */
    default String text() {
        return key().replace('_', ' ');
    }

    /**
     * For example, "trash record". The CEF converter uses this as the event name.
     */
    default String desc() {
        return text().toLowerCase();
    }

    /**
     * The stored description: the message key built from name() with the values in brackets,
     * kept untranslated so that it is shown in the reader's language. For example, TRASH_RECORD
     * with "box" and "a,b" gives "m:audit.trash.record[box,"a,b"]"; without values only the key.
     */
    default String message(Object... args) {
        String key = "m:audit." + name().toLowerCase().replace('_', '.');
        return args == null || args.length == 0 ? key : key + '[' + Multivalue.make(Arrays.asList(args), ',') + ']';
    }
}
