/*
 * Holds one ordering entry for a user id: a box id, its parent box id and an Integer order. It is
 * a mutable bean with getters, setters and three constructors.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;

public class UserBoxPref implements Serializable {

    private static final long serialVersionUID = -2120551037L;

    private Integer           userId;
    private Integer           parentBoxId;
    private Integer           boxId;
    /**
     * The order value is stored as given and never checked against other entries, so the class
     * itself allows duplicate, negative or null positions.
     */
    private Integer           order;

    public UserBoxPref() {}

    public UserBoxPref(UserBoxPref value) {
        this.userId = value.userId;
        this.parentBoxId = value.parentBoxId;
        this.boxId = value.boxId;
        this.order = value.order;
    }

    /**
     * All four parameters are Integers, so reordering arguments, for example parentBoxId and
     * boxId, compiles and is stored silently.
     */
    public UserBoxPref(Integer userId, Integer parentBoxId, Integer boxId, Integer order) {
        this.userId = userId;
        this.parentBoxId = parentBoxId;
        this.boxId = boxId;
        this.order = order;
    }

    public Integer getUserId() {
        return this.userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getParentBoxId() {
        return this.parentBoxId;
    }

    public void setParentBoxId(Integer parentBoxId) {
        this.parentBoxId = parentBoxId;
    }

    public Integer getBoxId() {
        return this.boxId;
    }

    public void setBoxId(Integer boxId) {
        this.boxId = boxId;
    }

    public Integer getOrder() {
        return this.order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }
}
