/*
 * Catalogue of audit events, each tied to an AuditSource and to a list of names for its positional
 * parameters. key() gives the identifier that the CEF converter writes after the source. text()
 * and desc() give readable forms for CSV lines and CEF event names, and message() builds a
 * localisation key from the constant's name. Every constant but one uses its own name as key.
 */
package cz.drabevex.logging;

import cz.drabevex.libs.util.Localized;

import java.util.Collections;
import java.util.List;

public enum AuditEvent implements AuditEventGeneral {
    GET_PASSWORD(AuditSource.SAFE, AuditParams.SAFE_REC_PARAMS),
    CHANGE_PASSWORD(AuditSource.SAFE, AuditParams.SAFE_REC_PARAMS),
    CREATE_SAFEBOX(AuditSource.SAFE, AuditParams.SAFE_BOX_PARAMS),
    EDIT_SAFEBOX(AuditSource.SAFE, AuditParams.SAFE_BOX_PARAMS),
    DELETE_SAFEBOX(AuditSource.SAFE, AuditParams.SAFE_BOX_PARAMS),
    SHARE_SAFEBOX(AuditSource.SAFE, AuditParams.SAFE_BOX_PARAMS),
    SHARE_SAFEBOX_KEY(AuditSource.SAFE, AuditParams.SAFE_BOX_PARAMS),
    MOVE_SAFEBOX(AuditSource.SAFE, AuditParams.SAFE_BOX_PARAMS),
    UNDELETE_SAFEBOX(AuditSource.SAFE, AuditParams.SAFE_BOX_PARAMS),
    THRASH_SAFEBOX(AuditSource.SAFE, AuditParams.SAFE_BOX_PARAMS),
    VIEW_ACCOUNT(AuditSource.SAFE, AuditParams.SAFE_REC_PARAMS),
    CREATE_ACCOUNT(AuditSource.SAFE, AuditParams.SAFE_REC_PARAMS),
    EDIT_ACCOUNT(AuditSource.SAFE, AuditParams.SAFE_REC_PARAMS),
    MOVE_ACCOUNT(AuditSource.SAFE, AuditParams.SAFE_REC_PARAMS),
    DELETE_ACCOUNT(AuditSource.SAFE, AuditParams.SAFE_REC_PARAMS),
    UNDELETE_ACCOUNT(AuditSource.SAFE, AuditParams.SAFE_REC_PARAMS),
    THRASH_ACCOUNT(AuditSource.SAFE, AuditParams.SAFE_REC_PARAMS),
    DOWNLOAD_FILE(AuditSource.SAFE, AuditParams.SAFE_FILE_PARAMS),
    
    /**
     * These three have no parameter names, so the CEF converter labels any values they get as
     * param1, param2 and so on.
     */
    INIT_ACCESS_CODE(AuditSource.SAFE),
    CHANGE_ACCESS_CODE(AuditSource.SAFE),
    RESET_ACCESS_CODE(AuditSource.SAFE),
    ACTIVATE_SAFE_ADMIN(AuditSource.SAFE, AuditParams.SAFE_USER_PARAMS),

    WHITE_ENVELOPE_ACTIVATE(AuditSource.SAFE, AuditParams.WHITE_USER_PARAMS),
    WHITE_ENVELOPE_RECOVER(AuditSource.SAFE, AuditParams.WHITE_ADMINS_PARAMS),
    WHITE_ENVELOPE_REACTIVATE(AuditSource.SAFE, AuditParams.WHITE_USER_PARAMS),
    WHITE_ENVELOPE_OPEN(AuditSource.SAFE, AuditParams.WHITE_ADMINS_PARAMS),
    WHITE_ENVELOPE_CLOSE(AuditSource.SAFE, AuditParams.SAFE_USER_PARAMS),
    WHITE_ADMINS_ADD(AuditSource.SAFE, AuditParams.WHITE_ADMIN_PARAMS),
    MOVE_ACCOUNT_TO_WHITE_ENVELOPE(AuditSource.SAFE, AuditParams.WHITE_MOVE_PARAMS),

    USE_STATION_TICKET(AuditSource.TICKET, AuditParams.TICKET_PARAMS),
    REQUESTED_DATE_IS_OUT_OF_TICKET_RANGE(AuditSource.TICKET, AuditParams.TICKET_PARAMS),
    REQUESTED_USER_IS_DENIED(AuditSource.TICKET, AuditParams.TICKET_USER_PARAMS),
    REQUESTED_STATION_IS_DENIED(AuditSource.TICKET, AuditParams.TICKET_STATION_PARAMS),
    REQUESTED_PLATFORM_IS_DENIED(AuditSource.TICKET, AuditParams.TICKET_PLATFORM_PARAMS),
    INVALID_TICKET(AuditSource.TICKET, AuditParams.TICKET_PARAMS),

    /**
     * With an explicit key, key(), text() and desc() give GET_PASSWORD, GET PASSWORD and get
     * password, the same as the SAFE event of that name, while name() and message() still use
     * GET_STATION_PASSWORD.
     */
    GET_STATION_PASSWORD("GET_PASSWORD", AuditSource.SAB, AuditParams.STATION_PARAMS),
    STATION_REGISTERED(AuditSource.SAB, AuditParams.STATION_REG_PARAMS),
    DELETE_STATION(AuditSource.SAB, AuditParams.STATION_PARAMS),
    INVALID_REGISTRATION_DIGEST(AuditSource.SAB, AuditParams.STATION_REG_PARAMS),
    STATION_ALREADY_CONFIGURED(AuditSource.SAB, AuditParams.STATION_REG_PARAMS);

    private final AuditSource src;
    /**
     * Null unless the constructor got an explicit key, in which case key() falls back to name().
     */
    private final String key;
    private final List<String> paramNames; // audit logger metadata

    /**
     * The two shorter constructors delegate here with a null key.
     */
    AuditEvent(String key, AuditSource src, List<String> paramNames) {
        this.key = key;
        this.src = src;
        this.paramNames = paramNames;
    }

    AuditEvent(AuditSource src, List<String> paramNames) {
        this(null, src, paramNames);
    }
    
    AuditEvent(AuditSource src) {
        this(null, src, Collections.emptyList());
    }

    public AuditSource src() {
        return src;
    }

    public String key() {
        return key != null ? key : name();
    }

    /**
     * Underscores become spaces, so EDIT_SAFEBOX gives EDIT SAFEBOX.
     */
    public String text() {
        return key().replace('_', ' ');
    }

    public List<String> paramNames() {
        return paramNames;
    }

    /**
     * Lower-cased text(), such as edit safebox; the CEF converter writes it as the event name
     * field.
     */
    public String desc() {
        return text().toLowerCase();
    }
    
    /**
     * Uses name(), not key(): GET_STATION_PASSWORD looks up audit.get.station.password, with args
     * passed through to Localized.msg.
     */
    public String message(Object... args) {
        return Localized.msg("audit." + name().toLowerCase().replace('_', '.'), args);
    }

    /**
     * String concatenation of an event gives the spaced form, such as CHANGE PASSWORD, rather than
     * the constant name.
     */
    @Override
    public String toString() {
        return text();
    }

}
