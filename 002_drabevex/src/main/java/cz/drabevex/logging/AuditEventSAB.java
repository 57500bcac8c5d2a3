/*
 * Catalogue of station agent and ticket events, each carrying its own source and parameter list,
 * and optionally a stored key that differs from the constant name. Registration events take the
 * registration list, and each ticket refusal takes the list naming the user, station or platform
 * that was refused.
 */
package cz.drabevex.logging;

import java.util.List;

/**
 * Station (SAB agent) and ticket events, as catalogued by AuditEvent.
 */
public enum AuditEventSAB implements AuditEventGeneral {
    /**
     * Shares the key "GET_PASSWORD" with the safe event of that name; src tells them apart.
     */
    GET_STATION_PASSWORD("GET_PASSWORD", AuditSource.SAB, AuditParams.STATION_PARAMS),
    STATION_REGISTERED(AuditSource.SAB, AuditParams.STATION_REG_PARAMS),
    DELETE_STATION(AuditSource.SAB, AuditParams.STATION_PARAMS),
    INVALID_REGISTRATION_DIGEST(AuditSource.SAB, AuditParams.STATION_REG_PARAMS),
    STATION_ALREADY_CONFIGURED(AuditSource.SAB, AuditParams.STATION_REG_PARAMS),

    USE_STATION_TICKET(AuditSource.TICKET, AuditParams.TICKET_PARAMS),
    REQUESTED_DATE_IS_OUT_OF_TICKET_RANGE(AuditSource.TICKET, AuditParams.TICKET_PARAMS),
    REQUESTED_USER_IS_DENIED(AuditSource.TICKET, AuditParams.TICKET_USER_PARAMS),
    REQUESTED_STATION_IS_DENIED(AuditSource.TICKET, AuditParams.TICKET_STATION_PARAMS),
    REQUESTED_PLATFORM_IS_DENIED(AuditSource.TICKET, AuditParams.TICKET_PLATFORM_PARAMS),
    INVALID_TICKET(AuditSource.TICKET, AuditParams.TICKET_PARAMS);

    private final String key;
    private final AuditSource src;
    private final List<String> paramNames;

    /**
     * A null key means the constant name is used as the key; see key().
     */
    AuditEventSAB(String key, AuditSource src, List<String> paramNames) {
        this.key = key;
        this.src = src;
        this.paramNames = paramNames;
    }

    AuditEventSAB(AuditSource src, List<String> paramNames) {
        this(null, src, paramNames);
    }

    @Override
    public String key() {
        // Only GET_STATION_PASSWORD sets a key, so it is stored as GET_PASSWORD, while message()
        // still builds from name() and gives "m:audit.get.station.password".
        return key != null ? key : name();
    }

    @Override
    public AuditSource src() {
        return src;
    }

    @Override
    public List<String> paramNames() {
        return paramNames;
    }
}
