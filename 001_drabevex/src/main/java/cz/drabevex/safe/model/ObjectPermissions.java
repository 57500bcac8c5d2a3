/*
 * Immutable permission bit set in which READ, MODIFY and MODIFY_ACL are separate bits (2, 4 and
 * 8), and FULL_PERMISSIONS is their union, 14. Each check masks a single bit. Each plus method
 * returns a new instance with one more bit set, so new ObjectPermissions(2).plusModify() holds 6.
 */
package cz.drabevex.safe.model;

public class ObjectPermissions {

	public static long NONE = 0, READ = 2, MODIFY = 4, MODIFY_ACL = 8, FULL_PERMISSIONS = READ | MODIFY | MODIFY_ACL;

	private final long acl;

	public ObjectPermissions(long acl) {
		this.acl = acl;
	}

	public boolean canRead() {
		if ((acl & READ) == READ) {
			return true;
		}
		return false;
	}

	public boolean canModify() {
		if ((acl & MODIFY) == MODIFY) {
			return true;
		}
		return false;
	}

	public boolean canModifyACL() {
		if ((acl & MODIFY_ACL) == MODIFY_ACL) {
			return true;
		}
		return false;
	}

	public long getAcl() {
		return this.acl;
	}

	public ObjectPermissions plusRead() {
		return new ObjectPermissions(acl | READ);
	}

	public ObjectPermissions plusModify() {
		return new ObjectPermissions(acl | MODIFY);
	}

	public ObjectPermissions plusModifyACL() {
		return new ObjectPermissions(acl | MODIFY_ACL);
	}
}
