/*
 * Immutable bitmask of per-object permissions with four distinct bits: share 1, read 2, modify 4
 * and grant 8. Create, delete, thrash, recover and move all alias the modify bit. Instances come
 * from the constructor, from get, which hands back shared constants for common masks, or from
 * parse, which reads a letter string. plus and minus return new instances and leave acl unchanged.
 * print turns a mask back into letters, so any aliased right shows up as M.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.libs.util.ValueUtil;

public class ObjectPermissions {
	
	public static final long NO_PERMS = 0x00000000;
	
	public static final long SHARE_PERM = 0x0001;
	public static final long READ_PERM = 0x0002;
	public static final long MODIFY_PERM = 0x0004;
	public static final long GRANT_PERM = 0x0008;
	/**
	 * These constants alias the modify bit, so canCreate, canDelete and canThrash give exactly the
	 * same answer as canModify.
	 */
	public static final long CREATE_PERM = MODIFY_PERM;
	public static final long DELETE_PERM = MODIFY_PERM;
	public static final long THRASH_PERM = MODIFY_PERM;
	public static final long RECOVER_PERM = MODIFY_PERM;
	public static final long MOVE_PERM = MODIFY_PERM;
	
	public static final char STR_READ = 'R';
	public static final char STR_CREATE = 'C';
	public static final char STR_DELETE = 'D';
	public static final char STR_MODIFY = 'M';
	public static final char STR_SHARE = 'S';
	public static final char STR_GRANT = 'A';
	public static final char STR_THRASH = 'T';
	
	/**
	 * Evaluates to 6 (read 2 | modify 4), because create and delete share the modify bit.
	 */
	public static final long CRUD_PERMS = READ_PERM | CREATE_PERM | DELETE_PERM;
	
	public static final long FULL_PERMS = SHARE_PERM | READ_PERM | MODIFY_PERM | GRANT_PERM;
	
	public static final ObjectPermissions NONE = new ObjectPermissions(NO_PERMS);
	public static final ObjectPermissions READ = new ObjectPermissions(READ_PERM);
	public static final ObjectPermissions CRUD = new ObjectPermissions(CRUD_PERMS);
	public static final ObjectPermissions FULL = new ObjectPermissions(FULL_PERMS);

	private final long acl;
	
	
	public ObjectPermissions(long acl) {
		this.acl = acl;
	}
	
	
	public long getAcl() {
		return this.acl;
	}

	
	/**
	 * True only if every bit of perms is set; has(NO_PERMS) is always true because the masked
	 * result is 0.
	 */
	public boolean has(long perms) {
		return (this.acl & perms) == perms;
	}
	
	/**
	 * The negation of has: true if at least one requested bit is missing.
	 */
	public boolean hasNot(long perms) {
		return (this.acl & perms) != perms;
	}
	
	/**
	 * Reports whether perms holds a bit that this mask lacks, forcing the modify bit into this
	 * side so it is never counted. For example, this = READ (2) and perms = 6 gives 6 & ~6 = 0, so
	 * false; perms = GRANT (8) gives 8, so true.
	 */
	public boolean hasMore(ObjectPermissions perms) {
		long oacl = perms.getAcl();
		long l = (this.acl | CREATE_PERM);
		long r = ~l;		
		long all = oacl & r;
		return all > 0;
	}	
	
	
	public ObjectPermissions plus(long perms) {
		long nacl = this.acl | perms;
		return new ObjectPermissions(nacl);
	}

	
	public ObjectPermissions minus(long perms) {
		// Clears each bit of perms; bits that were not already set stay clear.
		long nacl = this.acl &  ~perms;
		return new ObjectPermissions(nacl);
	}	

	
	public boolean hasAny() {
		return this.acl != 0;
	}
	
	
	public boolean hasNone() {
		return this.acl == 0;
	}	
	
	
	public boolean canShare() {
		return has(SHARE_PERM);
	}
	
	
	public boolean canRead() {
		return has(READ_PERM);
	}

	
	public boolean canModify() {
		return has(MODIFY_PERM);
	}


	public boolean canCreate() {
		return has(CREATE_PERM);
	}

	
	public boolean canDelete() {
		return has(DELETE_PERM);
	}
	
	public boolean canGrant() {
		return has(GRANT_PERM);
	}
	
	
	public boolean canThrash() {
		return has(THRASH_PERM);
	}

	
	public boolean cannotShare() {
		return hasNot(SHARE_PERM);
	}
	
	
	public boolean cannotRead() {
		return hasNot(READ_PERM);
	}

	
	public boolean cannotModify() {
		return hasNot(MODIFY_PERM);
	}


	public boolean cannotCreate() {
		return hasNot(CREATE_PERM);
	}

	
	public boolean cannotDelete() {
		return hasNot(DELETE_PERM);
	}
	
	public boolean cannotGrant() {
		return hasNot(GRANT_PERM);
	}	
	
	public boolean cannotThrash() {
		return hasNot(THRASH_PERM);
	}	
	
	
	public ObjectPermissions plusShare() {
		return plus(SHARE_PERM);
	}
	
	public ObjectPermissions plusRead() {
		return plus(READ_PERM);
	}
	
	public ObjectPermissions plusModify() {
		return plus(MODIFY_PERM);
	}
	
	public ObjectPermissions plusCreate() {
		return plus(CREATE_PERM);
	}
	
	public ObjectPermissions plusDelete() {
		return plus(DELETE_PERM);
	}




	public ObjectPermissions plusGrant() {
		return plus(GRANT_PERM);
	}
	
	public ObjectPermissions plusThrash() {
		return plus(THRASH_PERM);
	}	
	
	
	public ObjectPermissions minusShare() {
		return minus(SHARE_PERM);
	}
	
	public ObjectPermissions minusRead() {
		return minus(READ_PERM);
	}
	
	public ObjectPermissions minusModify() {
		return minus(MODIFY_PERM);
	}
	
	public ObjectPermissions minusCreate() {
		return minus(CREATE_PERM);
	}
	
	public ObjectPermissions minusDelete() {
		return minus(DELETE_PERM);
	}
	
	
	public ObjectPermissions minusGrant() {
		return minus(GRANT_PERM);
	}	
	
	public ObjectPermissions minusThrash() {
		return minus(THRASH_PERM);
	}	
	
	
	/**
	 * Returns the shared NONE, FULL or READ instance for masks 0, 15 and 2, and a new instance for
	 * every other value, including 6, which equals CRUD.
	 */
	public static ObjectPermissions get(long acl) {
		ObjectPermissions retvl;

		if (acl == NO_PERMS) {
			retvl = NONE;
		} else if (acl == FULL_PERMS) {
			retvl = FULL;
		} else if (acl == READ_PERM) {
			retvl = READ;
		} else {
			retvl = new ObjectPermissions(acl);
		}
		
		return retvl;
	}
	
	
	public static ObjectPermissions parse(String aclStr) {
		long acl;
		char ch;
		
		// Blank input yields the shared NONE rather than a new empty instance.
		if (ValueUtil.isBlank(aclStr)) {
			return NONE;
		}
		
		acl = NO_PERMS;
		
		for (int i = 0; i < aclStr.length(); i++) {
			ch = aclStr.charAt(i);
			// Letters are case-sensitive and unknown characters are skipped. C, D, M and T all set
			// bit 4, so "RC" parses to 6.
			switch(ch) {
				case STR_CREATE:
					acl |= ObjectPermissions.CREATE_PERM;
					break;
					
				case STR_READ:
					acl |= ObjectPermissions.READ_PERM;
					break;
					
				case STR_DELETE:
					acl |= ObjectPermissions.DELETE_PERM;
					break;
					
				case STR_MODIFY:
					acl |= ObjectPermissions.MODIFY_PERM;
					break;
					
				case STR_SHARE:
					acl |= ObjectPermissions.SHARE_PERM;
					break;
					
				case STR_GRANT:
					acl |= ObjectPermissions.GRANT_PERM;
					break;
					
				case STR_THRASH:
					acl |= ObjectPermissions.THRASH_PERM;
					break;
										
				default:
					break;
			}
		}
		
		return new ObjectPermissions(acl);
	}
	
	
	/**
	 * Emits letters in the fixed order S, R, M, A. FULL prints as "SRMA", and a mask parsed from
	 * "RC" prints as "RM".
	 */
	public String print() {
		StringBuilder buffer;
		
		buffer = new StringBuilder(6);
		
		if (canShare()) {
			buffer.append(STR_SHARE);
		}
		
		if (canRead()) {
			buffer.append(STR_READ);
		}

		if (canCreate()) {
		}
		
		if (canModify()) {
			buffer.append(STR_MODIFY);
		}	
		
		if (canDelete()) {
		}
		
		if (canGrant()) {
			buffer.append(STR_GRANT);
		}		
		
		return buffer.toString();
	}
	
	
}
