package cz.drabevex.securewinbox.events;

import cz.drabevex.securewinbox.beans.UserAndDomain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.services.EventService;

/**
 * Event types about users.
 */
public final class UserEvent {

    /** data: the deleted user */
    public static final String DELETED = "user.deleted";
    /** data: the moved user with the target domain */
    public static final String MOVED = "user.moved";
    /** data: the user id */
    public static final String USERTAGS_CHANGED = "user.usertags.changed";
    /** data: the user */
    public static final String INHERITED_ASSIGNED = "user.inherited.assigned";
    /** data: the user */
    public static final String INHERITED_UNASSIGNED = "user.inherited.unassigned";
    /** data: the user */
    public static final String ACCESSCODE_RESET = "user.accesscode.reset";

    private UserEvent() {
    }

    public static void register(EventService events) {
        events.addEventType(DELETED, User.class);
        events.addEventType(MOVED, UserAndDomain.class);
        events.addEventType(USERTAGS_CHANGED, Integer.class);
        events.addEventType(INHERITED_ASSIGNED, User.class);
        events.addEventType(INHERITED_UNASSIGNED, User.class);
        events.addEventType(ACCESSCODE_RESET, User.class);
    }
}
