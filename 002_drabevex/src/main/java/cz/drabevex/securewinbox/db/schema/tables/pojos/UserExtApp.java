/*
 * Pairs a user id with an extAppId as a mutable bean, with no-argument, copy and all-argument
 * constructors and a getter and setter for each.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;

public class UserExtApp implements Serializable {

    private static final long serialVersionUID = -1640316145L;

    private Integer           userId;
    private Integer           extAppId;

    public UserExtApp() {}

    /**
     * A null value throws NullPointerException on the first field read.
     */
    public UserExtApp(UserExtApp value) {
        this.userId = value.userId;
        this.extAppId = value.extAppId;
    }

    /**
     * Both parameters are Integers, so passing them swapped compiles and stores each under the
     * other field.
     */
    public UserExtApp(Integer userId, Integer extAppId) {
        this.userId = userId;
        this.extAppId = extAppId;
    }

    public Integer getUserId() {
        return this.userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getExtAppId() {
        return this.extAppId;
    }

    public void setExtAppId(Integer extAppId) {
        this.extAppId = extAppId;
    }
}
