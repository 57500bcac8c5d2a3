package cz.drabevex.securewinbox.events;

import cz.drabevex.securewinbox.services.EventService;

/**
 * Event types about domains.
 */
public final class DomainEvent {

    /** A domain was saved; data: the domain id. */
    public static final String SAVED = "domain.saved";

    private DomainEvent() {
    }

    public static void register(EventService events) {
        events.addEventType(SAVED, Integer.class);
    }
}
