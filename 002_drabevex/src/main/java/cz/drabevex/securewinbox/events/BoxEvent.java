package cz.drabevex.securewinbox.events;

import cz.drabevex.securewinbox.services.EventService;

/**
 * Event types about boxes.
 */
public final class BoxEvent {

    /** Permissions of a user to a box changed; data: {@link PermissionsChanged}. */
    public static final String PERMISSIONS_CHANGED = "box.permissions.changed";
    /** Permission templates of a box changed; data: the box id. */
    public static final String TEMPLATES_CHANGED = "box.templates.changed";

    private BoxEvent() {
    }

    public static void register(EventService events) {
        events.addEventType(PERMISSIONS_CHANGED, PermissionsChanged.class);
        events.addEventType(TEMPLATES_CHANGED, Integer.class);
    }
}
