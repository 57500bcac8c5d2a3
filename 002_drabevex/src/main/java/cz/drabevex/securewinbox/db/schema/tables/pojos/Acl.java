/*
 * Holds one record pairing a box id with a user id, three integer rights values and created and
 * modified timestamps, all as plain mutable fields with getters and setters. Callers build it
 * empty, from all seven values, or as a copy of another Acl, and nothing here checks any value or
 * derives one from another.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;
import java.sql.Timestamp;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Acl implements Serializable {

	// Changing this value makes previously serialized Acl instances fail to deserialize with
	// InvalidClassException.
	private static final long serialVersionUID = 1432238646L;

	private Integer   boxId;
	private Integer   userId;
	private Integer   rights;
	private Integer   inheritedRights;
	// Stored exactly as given; it is not recomputed when rights or inheritedRights change.
	private Integer   effectiveRights;
	private Timestamp created;
	private Timestamp modified;

	public Acl() {}

	// Shallow copy: both objects share the same Timestamp instances, so mutating one object's
	// created date shows in the other, and a null argument throws NullPointerException.
	public Acl(Acl value) {
		this.boxId = value.boxId;
		this.userId = value.userId;
		this.rights = value.rights;
		this.inheritedRights = value.inheritedRights;
		this.effectiveRights = value.effectiveRights;
		this.created = value.created;
		this.modified = value.modified;
	}

	public Acl(Integer boxId, Integer userId, Integer rights, Integer inheritedRights, Integer effectiveRights, Timestamp created, Timestamp modified) {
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
