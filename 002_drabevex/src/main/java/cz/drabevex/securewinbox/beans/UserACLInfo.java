/*
 * Pairs a User with three permission masks: effective, parent-level effective and box-level. Each
 * ACL getter returns ObjectPermissions.NONE when its field is unset or null, so callers can use
 * has or can methods on the result without null checks.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

public class UserACLInfo {

	private User user;
	
	private ObjectPermissions effectiveACL;

	private ObjectPermissions parentLevelEffectiveACL;
	
	private ObjectPermissions boxLevelACL;
	

	/**
	 * Unlike the ACL getters, this returns null when no user was set.
	 */
	public User getUser() {
		return user;
	}


	public void setUser(User user) {
		this.user = user;
	}


	public ObjectPermissions getEffectiveACL() {
		if (this.effectiveACL == null) {
			return ObjectPermissions.NONE;
		}
		
		return effectiveACL;
	}


	public void setEffectiveACL(ObjectPermissions effectiveACL) {
		this.effectiveACL = effectiveACL;
	}


	public ObjectPermissions getBoxLevelACL() {
		if (this.boxLevelACL == null) {
			return ObjectPermissions.NONE;
		}
		return boxLevelACL;
	}


	public void setBoxLevelACL(ObjectPermissions boxLevelACL) {
		this.boxLevelACL = boxLevelACL;
	}

	
	/**
	 * Passing null is allowed; the getter then reports NONE.
	 */
	public void setParentLevelEffectiveACL(ObjectPermissions parentLevelEffectiveACL) {
		this.parentLevelEffectiveACL = parentLevelEffectiveACL;
	}


	public ObjectPermissions getParentLevelEffectiveACL() {
		if (this.parentLevelEffectiveACL == null) {
			return ObjectPermissions.NONE;
		}
		
		return parentLevelEffectiveACL;
	}
}
