/*
 * Stores one record pairing a box identifier and a user identifier with two flags, a last-visit
 * timestamp and a visit count, as a mutable serializable bean. The getters and setters only return
 * and assign fields, and nothing here increments visitCount or updates lastVisit, so those values
 * change only through setVisitCount, setLastVisit or a constructor.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;
import java.sql.Timestamp;

@SuppressWarnings({ "all", "warnings" })
public class BoxMeta implements Serializable {

    private static final long serialVersionUID = 756434818L;

    private Integer   boxId;
    private Integer   userId;
    private Boolean   accessed;
    private Timestamp lastVisit;
    // Integer count with no bounds check: computing getVisitCount() + 1 throws
    // NullPointerException when the field is null, and past Integer.MAX_VALUE the result wraps to
    // a negative number.
    private Integer   visitCount;
    private Boolean   watched;

    public BoxMeta() {}

    // lastVisit is shared by reference with value, so an in-place change to that Timestamp shows
    // in both objects.
    public BoxMeta(BoxMeta value) {
        this.boxId = value.boxId;
        this.userId = value.userId;
        this.accessed = value.accessed;
        this.lastVisit = value.lastVisit;
        this.visitCount = value.visitCount;
        this.watched = value.watched;
    }

    public BoxMeta(
        Integer   boxId,
        Integer   userId,
        Boolean   accessed,
        Timestamp lastVisit,
        Integer   visitCount,
        Boolean   watched
    ) {
        this.boxId = boxId;
        this.userId = userId;
        this.accessed = accessed;
        this.lastVisit = lastVisit;
        this.visitCount = visitCount;
        this.watched = watched;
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

    public Boolean getAccessed() {
        return this.accessed;
    }

    public void setAccessed(Boolean accessed) {
        this.accessed = accessed;
    }

    public Timestamp getLastVisit() {
        return this.lastVisit;
    }

    public void setLastVisit(Timestamp lastVisit) {
        this.lastVisit = lastVisit;
    }

    public Integer getVisitCount() {
        return this.visitCount;
    }

    public void setVisitCount(Integer visitCount) {
        this.visitCount = visitCount;
    }

    public Boolean getWatched() {
        return this.watched;
    }

    public void setWatched(Boolean watched) {
        this.watched = watched;
    }
}
