/*
 * Links a user id to a usertag id with a manual flag and a created Timestamp. It is a mutable bean
 * with three constructors and a getter and setter per field.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;
import java.sql.Timestamp;

public class UserUsertag implements Serializable {

    private static final long serialVersionUID = -2102644960L;

    private Integer           userId;
    private Integer           usertagId;
    /**
     * The manual flag is a boxed Boolean with three states, and null is distinct from false.
     * Testing it directly in an if unboxes it and throws NullPointerException when it is null.
     */
    private Boolean           manual;
    private Timestamp         created;

    public UserUsertag() {}

    /**
     * Makes a shallow copy, so the created Timestamp object is shared with value; a null value
     * throws NullPointerException.
     */
    public UserUsertag(UserUsertag value) {
        this.userId = value.userId;
        this.usertagId = value.usertagId;
        this.manual = value.manual;
        this.created = value.created;
    }

    /**
     * Both ids are Integers next to each other, so swapping userId and usertagId compiles and
     * stores silently.
     */
    public UserUsertag(Integer userId, Integer usertagId, Boolean manual, Timestamp created) {
        this.userId = userId;
        this.usertagId = usertagId;
        this.manual = manual;
        this.created = created;
    }

    public Integer getUserId() {
        return this.userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getUsertagId() {
        return this.usertagId;
    }

    public void setUsertagId(Integer usertagId) {
        this.usertagId = usertagId;
    }

    public Boolean getManual() {
        return this.manual;
    }

    public void setManual(Boolean manual) {
        this.manual = manual;
    }

    public Timestamp getCreated() {
        return this.created;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }
}
