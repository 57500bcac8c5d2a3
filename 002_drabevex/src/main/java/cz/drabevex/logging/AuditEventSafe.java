/*
 * Catalogue of safe events, all reported with the SAFE source; each constant picks the parameter
 * list that names the values logged with it, matched by position. Box events use the box list,
 * record events the record list, permission changes the permission lists, and the access code
 * events log no values. The stored key, text and message key all come from the constant name
 * through the interface defaults.
 */
package cz.drabevex.logging;

import java.util.Collections;
import java.util.List;

/**
 * Safe events: safeboxes, records, files, permissions, access codes and white envelopes.
 */
public enum AuditEventSafe implements AuditEventGeneral {
    GET_PASSWORD(AuditParams.SAFE_REC_PARAMS),
    CHANGE_PASSWORD(AuditParams.SAFE_REC_PARAMS),
    SEARCH_PASSWORD(AuditParams.SAFE_REC_PARAMS),

    CREATE_SAFEBOX(AuditParams.SAFE_BOX_PARAMS),
    EDIT_SAFEBOX(AuditParams.SAFE_BOX_PARAMS),
    DELETE_SAFEBOX(AuditParams.SAFE_BOX_PARAMS),
    SHARE_SAFEBOX(AuditParams.SAFE_BOX_PARAMS),
    SHARE_SAFEBOX_KEY(AuditParams.SAFE_BOX_USER_PARAMS),
    MOVE_SAFEBOX(AuditParams.SAFE_BOX_PARAMS),
    UNDELETE_SAFEBOX(AuditParams.SAFE_BOX_PARAMS),
    TRASH_SAFEBOX(AuditParams.SAFE_BOX_PARAMS),
    SAFEBOX_AUTOMATICALLY_TRASHED_NO_KEYS_LEFT(AuditParams.SAFE_BOX_PARAMS),

    VIEW_RECORD(AuditParams.SAFE_REC_PARAMS),
    CREATE_RECORD(AuditParams.SAFE_REC_PARAMS),
    EDIT_RECORD(AuditParams.SAFE_REC_PARAMS),
    MOVE_RECORD(AuditParams.SAFE_REC_PARAMS),
    DELETE_RECORD(AuditParams.SAFE_REC_PARAMS),
    UNDELETE_RECORD(AuditParams.SAFE_REC_PARAMS),
    TRASH_RECORD(AuditParams.SAFE_REC_PARAMS),
    /**
     * Downloads take the file list, while uploads take the record list.
     */
    DOWNLOAD_FILE(AuditParams.SAFE_FILE_PARAMS),
    UPLOAD_FILE(AuditParams.SAFE_REC_PARAMS),

    ADD_SAFEBOX_PERMISSIONS_FOR_USER(AuditParams.SAFE_PERMS_PARAMS),
    /**
     * Changing permissions has its own list; adding and removing share SAFE_PERMS_PARAMS.
     */
    CHANGE_SAFEBOX_PERMISSIONS_FOR_USER(AuditParams.SAFE_PERMS_CHANGE_PARAMS),
    REMOVE_SAFEBOX_PERMISSIONS_FOR_USER(AuditParams.SAFE_PERMS_PARAMS),
    AUDITOR_ACCESS_BOX_PERMISSIONS(AuditParams.SAFE_BOX_PARAMS),
    AUDITOR_ACCESS_USER_PERMISSIONS_REPORT(AuditParams.SAFE_USER_PARAMS),
    AUDITOR_USER_ACCESS_RECORDS_REPORT(AuditParams.SAFE_USER_PARAMS),

    /**
     * These take an empty list and are logged without values, so message() called with no values
     * returns the bare key, for example "m:audit.init.access.code".
     */
    INIT_ACCESS_CODE(Collections.emptyList()),
    CHANGE_ACCESS_CODE(Collections.emptyList()),
    RESET_ACCESS_CODE(Collections.emptyList()),
    ACTIVATE_SAFE_ADMIN(AuditParams.SAFE_USER_PARAMS),

    WHITE_ENVELOPE_ACTIVATE(AuditParams.WHITE_USER_PARAMS),
    /**
     * Recover and open take the admins list; activate, reactivate and both deletions take the
     * white user list; close takes the plain user list.
     */
    WHITE_ENVELOPE_RECOVER(AuditParams.WHITE_ADMINS_PARAMS),
    WHITE_ENVELOPE_REACTIVATE(AuditParams.WHITE_USER_PARAMS),
    WHITE_ENVELOPE_OPEN(AuditParams.WHITE_ADMINS_PARAMS),
    WHITE_ENVELOPE_CLOSE(AuditParams.SAFE_USER_PARAMS),
    WHITE_ENVELOPE_DELETED(AuditParams.WHITE_USER_PARAMS),
    WHITE_ENVELOPE_AUTOMATICALLY_DELETED_NO_KEYS_LEFT(AuditParams.WHITE_USER_PARAMS),
    WHITE_ADMINS_ADD(AuditParams.WHITE_ADMIN_PARAMS),
    MOVE_ACCOUNT_TO_WHITE_ENVELOPE(AuditParams.WHITE_MOVE_PARAMS);

    /**
     * One of the AuditParams lists, returned directly by paramNames().
     */
    private final List<String> paramNames;

    AuditEventSafe(List<String> paramNames) {
        this.paramNames = paramNames;
    }

    @Override
    public AuditSource src() {
        return AuditSource.SAFE;
    }

    @Override
    public List<String> paramNames() {
        return paramNames;
    }
}
