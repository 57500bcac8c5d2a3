/*
 * Holds one per-user record for a box, keyed by box id and user id, with an accessed flag, last
 * visit time, visit count and two watch flags, all in mutable fields set through constructors or
 * setters. Nothing here increments visitCount or moves lastVisit; any update is a read, change and
 * set done by the caller.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;
import java.sql.Timestamp;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class BoxMeta implements Serializable {

	private static final long serialVersionUID = 1452934992L;

	private Integer   boxId;
	private Integer   userId;
	private Boolean   accessed;
	private Timestamp lastVisit;
	// Boxed, so it may be null; adding one to a null count throws NullPointerException on
	// unboxing.
	private Integer   visitCount;
	// Box has fields with the same names; nothing in either class keeps the two in step.
	private Boolean   watched;
	private Boolean   watchedAccesses;

	public BoxMeta() {}

	// Shallow copy: lastVisit is the same Timestamp object in both instances; a null source throws
	// NullPointerException.
	public BoxMeta(BoxMeta value) {
		this.boxId = value.boxId;
		this.userId = value.userId;
		this.accessed = value.accessed;
		this.lastVisit = value.lastVisit;
		this.visitCount = value.visitCount;
		this.watched = value.watched;
		this.watchedAccesses = value.watchedAccesses;
	}

	public BoxMeta(Integer boxId, Integer userId, Boolean accessed, Timestamp lastVisit, Integer visitCount, Boolean watched, Boolean watchedAccesses) {
		this.boxId = boxId;
		this.userId = userId;
		this.accessed = accessed;
		this.lastVisit = lastVisit;
		this.visitCount = visitCount;
		this.watched = watched;
		this.watchedAccesses = watchedAccesses;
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

	public Boolean getWatchedAccesses() {
		return this.watchedAccesses;
	}

	public void setWatchedAccesses(Boolean watchedAccesses) {
		this.watchedAccesses = watchedAccesses;
	}
}
