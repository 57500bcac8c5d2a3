/*
 * Holds three Integer rights values for one box id and usertag id, plus created and modified
 * Timestamps, as a mutable bean. Each rights value is stored as given: effectiveRights is not
 * computed from the other two, and no setter updates modified.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;
import java.sql.Timestamp;

public class PermissionTemplate implements Serializable {

    private static final long serialVersionUID = -789672013L;

    private Integer           boxId;
    private Integer           usertagId;
    /**
     * Each rights field is a boxed Integer that may be null. Using a null one in arithmetic or a
     * bitwise expression unboxes it and throws NullPointerException.
     */
    private Integer           rights;
    private Integer           inheritedRights;
    private Integer           effectiveRights;
    /**
     * Both Timestamps are mutable and held by reference, so changing the object returned by a
     * getter changes this instance too.
     */
    private Timestamp         created;
    private Timestamp         modified;

    public PermissionTemplate() {}

    /**
     * Makes a shallow copy, so the new instance shares both Timestamp objects with value; a null
     * value throws NullPointerException.
     */
    public PermissionTemplate(PermissionTemplate value) {
        this.boxId = value.boxId;
        this.usertagId = value.usertagId;
        this.rights = value.rights;
        this.inheritedRights = value.inheritedRights;
        this.effectiveRights = value.effectiveRights;
        this.created = value.created;
        this.modified = value.modified;
    }

    /**
     * The parameters are positional. boxId and usertagId are adjacent Integers, as are the three
     * rights values, so passing any of them out of order compiles and stores silently.
     */
    public PermissionTemplate(Integer boxId, Integer usertagId, Integer rights, Integer inheritedRights, Integer effectiveRights, Timestamp created, Timestamp modified) {
        this.boxId = boxId;
        this.usertagId = usertagId;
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

    public Integer getUsertagId() {
        return this.usertagId;
    }

    public void setUsertagId(Integer usertagId) {
        this.usertagId = usertagId;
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
