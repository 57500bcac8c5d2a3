package cz.drabevex.securewinbox.api;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

/**
 * A part of the program that reports problems of its state to a user. Results are written into
 * the passed Messages, not returned.
 */
public interface StatusProvider {

    /**
     * @param target which module the diagnosis is for
     * @param user   the user the messages are for
     * @param msg    messages the results are added to
     */
    void diagnose(String target, User user, Messages msg);
}
