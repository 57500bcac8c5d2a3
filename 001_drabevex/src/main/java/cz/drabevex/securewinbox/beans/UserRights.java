/*
 * Pairs a user with the assigned, inherited and effective permissions from one ACL row. The
 * constructor turns each non-null ACL value into a Permissions through get, while the user-only
 * constructor leaves all three unset for the setters. Every getter returns NONE in place of null,
 * so callers never see a null set.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

public class UserRights {

	private User user;
	private Permissions rights;
	private Permissions inheritedRights;
	private Permissions effectiveRights;

	public UserRights(User user, Acl acl) {
		this.user = user;
		// A null column stays null here and is read back as NONE by the getter.
		rights = (acl.getRights() != null)? Permissions.get(acl.getRights().intValue()) : null;
		inheritedRights = (acl.getInheritedRights() != null)? Permissions.get(acl.getInheritedRights().intValue()) : null;
		effectiveRights = (acl.getEffectiveRights() != null)? Permissions.get(acl.getEffectiveRights().intValue()) : null;
	}

	/**
	 * All three rights stay null and read as NONE until a setter is called.
	 */
	public UserRights(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Setting null later also makes this return NONE.
	 */
	public Permissions getRights() {
		if (rights == null) {
			return Permissions.NONE;
		}
		return rights;
	}

	public void setRights(Permissions rights) {
		this.rights = rights;
	}

	public Permissions getInheritedRights() {
		if (inheritedRights == null) {
			return Permissions.NONE;
		}
		return inheritedRights;
	}

	public void setInheritedRights(Permissions inheritedRights) {
		this.inheritedRights = inheritedRights;
	}

	public Permissions getEffectiveRights() {
		if (effectiveRights == null) {
			return Permissions.NONE;
		}
		return effectiveRights;
	}

	public void setEffectiveRights(Permissions effectiveRights) {
		this.effectiveRights = effectiveRights;

	}
}
