/*
 * Pairs a `User` with three permission sets taken from an `Acl` row: assigned, inherited and
 * effective. Each set is converted once through `Permissions.getOrNull` and may stay null. Every
 * rights getter turns null into `Permissions.NONE`, so readers such as report rows can call
 * `print` on the result without checking for null.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

public class UserPermissions {
	private User user;
	private Permissions rights;
	private Permissions inheritedRights;
	private Permissions effectiveRights;

	/**
	 * `acl` must be non-null. Each of the three rights columns is converted independently, so one
	 * missing value does not affect the others.
	 */
	public UserPermissions(User user, Acl acl) {
		this.user = user;
		this.rights = Permissions.getOrNull(acl.getRights());
		this.inheritedRights = Permissions.getOrNull(acl.getInheritedRights());
		this.effectiveRights = Permissions.getOrNull(acl.getEffectiveRights());
	}

	/**
	 * Leaves all three rights null, so every rights getter reports `Permissions.NONE` until a
	 * setter fills it in.
	 */
	public UserPermissions(User user) {
		this.user = user;
	}

	/**
	 * Gets User
	 * 
	 * @return user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * Sets User
	 * 
	 * @param user
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Gets Rights
	 * 
	 * @return rights
	 */
	public Permissions getRights() {
		// Passing null to `setRights` also brings back the `NONE` result here. The inherited and
		// effective getters below follow the same rule.
		if (rights == null) {
			return Permissions.NONE;
		}
		return rights;
	}

	/**
	 * Sets Rights
	 * 
	 * @param rights
	 */
	public void setRights(Permissions rights) {
		this.rights = rights;
	}

	/**
	 * Gets InheritedRights
	 * 
	 * @return inheritedRights
	 */
	public Permissions getInheritedRights() {
		if (inheritedRights == null) {
			return Permissions.NONE;
		}
		return inheritedRights;
	}

	/**
	 * Sets InheritedRights
	 * 
	 * @param inheritedRights
	 */
	public void setInheritedRights(Permissions inheritedRights) {
		this.inheritedRights = inheritedRights;
	}

	/**
	 * Gets EffectiveRights
	 * 
	 * @return effectiveRights
	 */
	public Permissions getEffectiveRights() {
		if (effectiveRights == null) {
			return Permissions.NONE;
		}
		return effectiveRights;
	}

	/**
	 * Sets EffectiveRights
	 * 
	 * @param effectiveRights
	 */
	public void setEffectiveRights(Permissions effectiveRights) {
		this.effectiveRights = effectiveRights;
	}

}
