/*
 * Holds one row of a box identifier, a user identifier, three integer rights values and two
 * timestamps as a plain mutable, serializable bean with no logic of its own. Callers fill it
 * through the seven-argument constructor or the setters and read it back through the getters, and
 * the copy constructor duplicates another instance field by field.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;
import java.sql.Timestamp;

@SuppressWarnings({ "all", "warnings" })
public class Acl implements Serializable {

    // Fixed identifier checked by Java serialization; changing this value makes instances
    // serialized earlier fail to deserialize.
    private static final long serialVersionUID = 1026473274L;

    private Integer   boxId;
    private Integer   userId;
    // The three rights fields are stored independently, and nothing in the class derives
    // effectiveRights from the other two, so each holds whatever was last assigned.
    private Integer   rights;
    private Integer   inheritedRights;
    private Integer   effectiveRights;
    private Timestamp created;
    private Timestamp modified;

    public Acl() {}

    // Shallow copy: the created and modified Timestamp objects are shared with value, so an
    // in-place change such as setTime through one instance is seen by the other, and a null value
    // throws NullPointerException.
    public Acl(Acl value) {
        this.boxId = value.boxId;
        this.userId = value.userId;
        this.rights = value.rights;
        this.inheritedRights = value.inheritedRights;
        this.effectiveRights = value.effectiveRights;
        this.created = value.created;
        this.modified = value.modified;
    }

    public Acl(
        Integer   boxId,
        Integer   userId,
        Integer   rights,
        Integer   inheritedRights,
        Integer   effectiveRights,
        Timestamp created,
        Timestamp modified
    ) {
        this.boxId = boxId;
        this.userId = userId;
        this.rights = rights;
        this.inheritedRights = inheritedRights;
        this.effectiveRights = effectiveRights;
        this.created = created;
        this.modified = modified;
    }

    public Integer getBoxId() {
        return this.boxId;
    }

    public void setBoxId(Integer boxId) {
        this.boxId = boxId;
    }

    public Integer getUserId() {
        return this.userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getRights() {
        return this.rights;
    }

    public void setRights(Integer rights) {
        this.rights = rights;
    }

    public Integer getInheritedRights() {
        return this.inheritedRights;
    }

    public void setInheritedRights(Integer inheritedRights) {
        this.inheritedRights = inheritedRights;
    }

    public Integer getEffectiveRights() {
        return this.effectiveRights;
    }

    public void setEffectiveRights(Integer effectiveRights) {
        this.effectiveRights = effectiveRights;
    }

    public Timestamp getCreated() {
        return this.created;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }

    public Timestamp getModified() {
        return this.modified;
    }

    public void setModified(Timestamp modified) {
        this.modified = modified;
    }
}
