package cz.drabevex.logging;

import java.util.List;

/**
 * Sign-in events. The one value is the user's domain UID.
 */
public enum AuditEventAuth implements AuditEventGeneral {
    USER_LOGIN_BAN,
    USER_LOGIN_UNBAN,
    ACCESS_CODE_BAN,
    ACCESS_CODE_UNBAN;

    @Override
    public AuditSource src() {
        return AuditSource.AUTH;
    }

    @Override
    public List<String> paramNames() {
        return AuditParams.SAFE_USER_PARAMS;
    }
}
