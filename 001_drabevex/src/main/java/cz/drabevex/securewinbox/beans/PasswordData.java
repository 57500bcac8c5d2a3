package cz.drabevex.securewinbox.beans;

import java.util.Date;

/**
 * One password of a record's history: its id, when it was set and by whom.
 */
public class PasswordData {

    private final Integer id;
    private final Date created;
    private final String username;

    public PasswordData(Integer id, Date created, String username) {
        this.id = id;
        this.created = created;
        this.username = username;
    }

    public Integer getId() {
        return id;
    }

    public Date getCreated() {
        return created;
    }

    public String getUsername() {
        return username;
    }
}
