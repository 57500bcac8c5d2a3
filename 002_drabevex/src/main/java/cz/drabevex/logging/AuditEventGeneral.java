package cz.drabevex.logging;

import cz.drabevex.libs.util.Localized;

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
     * The stored description: the message key built from name(), for example TRASH_RECORD gives
     * "m:audit.trash.record", with the values.
     */
    default String message(Object... args) {
        return Localized.msg("m:audit." + name().toLowerCase().replace('_', '.'), args);
    }
}
