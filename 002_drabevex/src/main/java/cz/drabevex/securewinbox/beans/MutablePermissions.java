/*
 * Growable permission mask: callers accumulate rights by OR-ing bits with the plus methods, then
 * take an immutable ObjectPermissions snapshot through toObjectPermissions.
 */
package cz.drabevex.securewinbox.beans;

public class MutablePermissions {
	private long acl;
	
	public MutablePermissions() {
		this(0);
	}
	
	public MutablePermissions(long acl) {
		this.acl = acl;
	}
	
	public ObjectPermissions toObjectPermissions() {
		return new ObjectPermissions(acl);
	}
	
	public void setAcl(long acl) {
		this.acl = acl;
	}
	
	public long getAcl() {
		return this.acl;
	}

	public boolean hasAny() {
		return this.acl != ObjectPermissions.NO_PERMS;
	}
	
	public boolean hasNone() {
		return this.acl == ObjectPermissions.NO_PERMS;
	}	

	/**
	 * Only adds bits; only setAcl can remove one. plusCreate and plusDelete set the same bit as
	 * plusModify.
	 */
	public void plus(long rights) {
		this.acl = this.acl | rights;
	}

	public void plusRead() {
		plus(ObjectPermissions.READ_PERM);
	}

	public void plusModify() {
		plus(ObjectPermissions.MODIFY_PERM);
	}

	public void plusCreate() {
		plus(ObjectPermissions.CREATE_PERM);
	}	
	
	public void plusDelete() {
		plus(ObjectPermissions.DELETE_PERM);
	}

	public void plusGrant() {
		plus(ObjectPermissions.GRANT_PERM);
	}
}
