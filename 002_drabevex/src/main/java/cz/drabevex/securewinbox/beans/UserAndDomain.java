package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

/**
 * A user together with a domain, e.g. the domain the user was moved to.
 */
public class UserAndDomain {

    private final User user;
    private final Domain domain;

    public UserAndDomain(User user, Domain domain) {
        this.user = user;
        this.domain = domain;
    }

    public User getUser() {
        return user;
    }

    public Domain getDomain() {
        return domain;
    }
}
