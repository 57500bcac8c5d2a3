/*
 * Catalogue of user administration events whose constants differ only by name: each reports the
 * USER_MANAGEMENT source and shares SAFE_USER_PARAMS, so the stored key and the message key both
 * come from the constant name through the interface defaults.
 */
package cz.drabevex.logging;

import java.util.List;

/**
 * User management events. The one value is the display name of the user concerned.
 */
public enum AuditEventAdministration implements AuditEventGeneral {
    /**
     * Role changes come in ADD/REMOVE pairs; renaming a constant changes both its stored ACTION
     * key and its message key.
     */
    CREATE_USER,
    DELETE_USER,
    ADMINISTRATOR_USER_ROLE_ADD,
    ADMINISTRATOR_USER_ROLE_REMOVE,
    AUDITOR_USER_ROLE_ADD,
    AUDITOR_USER_ROLE_REMOVE,
    SECUREANYBOX_USER_ROLE_ADD,
    SECUREANYBOX_USER_ROLE_REMOVE,
    SECUREANYBOX_ADMIN_USER_ROLE_ADD,
    SECUREANYBOX_ADMIN_USER_ROLE_REMOVE,
    USER_MANAGER_USER_ROLE_ADD,
    USER_MANAGER_USER_ROLE_REMOVE,
    SECURITY_OFFICER_USER_ROLE_ADD,
    SECURITY_OFFICER_USER_ROLE_REMOVE,
    SAFEBOXES_USER_ROLE_ADD,
    SAFEBOXES_USER_ROLE_REMOVE,
    SAFEBOXES_MANAGER_ROLE_ADD,
    SAFEBOXES_MANAGER_ROLE_REMOVE,
    SECURITY_POLICY_ADMIN_ROLE_ADD,
    SECURITY_POLICY_ADMIN_ROLE_REMOVE,
    INHERITED_PERMISSION_ADD,
    INHERITED_PERMISSION_REMOVE;

    @Override
    public AuditSource src() {
        return AuditSource.USER_MANAGEMENT;
    }

    @Override
    public List<String> paramNames() {
        return AuditParams.SAFE_USER_PARAMS;
    }
}
