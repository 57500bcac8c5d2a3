/*
 * Represents an immutable set of access rights as bit flags in one int, with named single bits,
 * composite masks and shared instances for common values. Bit tests come in instance and static
 * forms, and plus and minus build new values through get, so common results come back as shared
 * constants. parse and print convert to and from a letter code, and toString adds the two security
 * letters. compareTo ranks sets by grant, then by read plus modify, then numerically.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.libs.util.ValueUtil;

public class Permissions implements Comparable<Permissions> {

	public static final int NO_PERMS = 0;
	public static final int SHARE_PERM   = 1;
	public static final int READ_PERM    = (1 << 1);
	public static final int MODIFY_PERM  = (1 << 2);
	public static final int GRANT_PERM   = (1 << 3);
	public static final int CREATE_PERM  = (1 << 4);
	public static final int DELETE_PERM  = (1 << 5);
	/**
	 * Restore uses the same bit as delete, so granting one always grants the other.
	 */
	public static final int RESTORE_PERM = DELETE_PERM;
	public static final int THRASH_PERM  = (1 << 6);
	public static final int MOVE_PERM    = (1 << 7);

	public static final int SEC_READ_PERM   = (1 << 8);
	public static final int SEC_MODIFY_PERM = (1 << 9);
	public static final int CREATE_PRIVATE_PERM = (1 << 10);

	public static final char STR_CREATE  = 'C';
	public static final char STR_PRIVATE = 'P';
	public static final char STR_READ    = 'R';
	public static final char STR_MODIFY  = 'M';
	public static final char STR_DELETE  = 'D';
	public static final char STR_SHARE   = 'I';
	public static final char STR_GRANT   = 'A';
	public static final char STR_THRASH  = 'T';
	public static final char STR_MOVE    = 'V';
	public static final char STR_SEC_READ   = 'X';
	public static final char STR_SEC_WRITE  = 'W';

	/**
	 * Worked values: CRUD is 2+4+16+32+256+512 = 822, FULL adds 8+64+128 for 1022, and SUPER adds
	 * 1+1024 for 2047.
	 */
	public static final int CRUD_PERMS = CREATE_PERM | READ_PERM | MODIFY_PERM | DELETE_PERM | SEC_READ_PERM | SEC_MODIFY_PERM;
	public static final int FULL_PERMS = CRUD_PERMS | MOVE_PERM | THRASH_PERM | GRANT_PERM;
	public static final int SUPER_PERMS = FULL_PERMS | SHARE_PERM | CREATE_PRIVATE_PERM;
	/**
	 * SUPER without share, move, trash and delete: 2047-1-128-64-32 = 1822, leaving create, read,
	 * modify, grant, both security bits and create private.
	 */
	public static final int SAFE_ACCESS_PERMS = SUPER_PERMS & ~(SHARE_PERM | MOVE_PERM | THRASH_PERM | DELETE_PERM);

	/**
	 * get returns these instances for exact matches, but parse and the default branch of get
	 * create new ones, so compare with equals, not ==.
	 */
	public static final Permissions NONE   = new Permissions(NO_PERMS);
	public static final Permissions READ   = new Permissions(READ_PERM);
	public static final Permissions MODIFY = new Permissions(MODIFY_PERM);
	public static final Permissions CREATE = new Permissions(CREATE_PERM);
	public static final Permissions DELETE = new Permissions(DELETE_PERM);
	public static final Permissions SHARE  = new Permissions(SHARE_PERM);
	public static final Permissions GRANT  = new Permissions(GRANT_PERM);
	public static final Permissions RESTORE = DELETE;
	public static final Permissions CREATE_PRIVATE = new Permissions(CREATE_PRIVATE_PERM);
	public static final Permissions THRASH = new Permissions(THRASH_PERM);
	public static final Permissions MOVE   = new Permissions(MOVE_PERM);
	public static final Permissions SEC_READ   = new Permissions(SEC_READ_PERM);
	public static final Permissions SEC_MODIFY = new Permissions(SEC_MODIFY_PERM);

	/**
	 * Static fields initialise in order and get refers to constants declared below, so a plus here
	 * must not produce a value that get maps to a later constant; READ plus MODIFY is 6, which
	 * falls to get's default branch.
	 */
	public static final Permissions READ_AND_MODIFY  = READ.plus(MODIFY);
	public static final Permissions READ_AND_CREATE = READ.plus(CREATE);

	public static final Permissions SAFE_ACCESS = new Permissions(SAFE_ACCESS_PERMS);
	public static final Permissions CRUD   = new Permissions(CRUD_PERMS);
	public static final Permissions FULL   = new Permissions(FULL_PERMS);
	public static final Permissions SUPER  = new Permissions(SUPER_PERMS);

	/**
	 * CRUD already holds both security bits, so the result is 822 and get returns the CRUD
	 * instance itself.
	 */
	public static final Permissions WHITEBOX_PERMS = CRUD.plus(SEC_READ_PERM | SEC_MODIFY_PERM);

	private final int acl;

	public Permissions(int acl) {
		this.acl = acl;
	}

	public int getAcl() {
		return acl;
	}

	/**
	 * True only if every bit of the mask is set; a mask of 0 always gives true. Example: acl 6
	 * with mask 2|16 gives false.
	 */
	public boolean has(int bit) {
		return (acl & bit) == bit;
	}

	/**
	 * True if at least one bit of the mask is set; a mask of 0 always gives false.
	 */
	public boolean hasAny(int bit) {
		return (acl & bit) != NO_PERMS;
	}

	/**
	 * Exact negation of has: true as soon as one bit of the mask is missing.
	 */
	public boolean hasNot(int bit) {
		return (acl & bit) != bit;
	}

	public static boolean has(int acl, int value) {
		return (acl & value) == value;
	}

	public static boolean hasAny(int acl, int value) {
		return (acl & value) != NO_PERMS;
	}

	public static boolean hasNot(int acl, int value) {
		return (acl & value) != value;
	}

	/**
	 * Leaves this instance unchanged and returns the union; get maps known values to shared
	 * constants.
	 */
	public Permissions plus(int rights) {
		return get(this.acl | rights);
	}

	public Permissions plus(Permissions perms) {
		return plus(perms.acl);
	}

	/**
	 * Clears the given bits; bits not set in this value are ignored.
	 */
	public Permissions minus(int rights) {
		return get(this.acl & ~rights);
	}

	public Permissions minus(Permissions perms) {
		return minus(perms.acl);
	}

	public boolean hasAny() {
		return this.acl != NO_PERMS;
	}

	public boolean hasNone() {
		return this.acl == NO_PERMS;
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

	public boolean canCreatePrivate() {
		return has(CREATE_PRIVATE_PERM);
	}

	public boolean canDelete() {
		return has(DELETE_PERM);
	}

	public boolean canGrant() {
		return this.has(GRANT_PERM);
	}

	public boolean canThrash() {
		return this.has(THRASH_PERM);
	}

	public boolean canMove() {
		return this.has(MOVE_PERM);
	}

	/**
	 * Needs only one bit of SAFE_ACCESS_PERMS, so a set holding just share (1) or just delete (32)
	 * gives false.
	 */
	public boolean canAccessSafe() {
		return this.hasAny(SAFE_ACCESS_PERMS);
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

	public boolean cannotCreatePrivate() {
		return hasNot(CREATE_PRIVATE_PERM);
	}

	public boolean cannotDelete() {
		return hasNot(DELETE_PERM);
	}

	public boolean cannotMove() {
		return hasNot(MOVE_PERM);
	}

	public boolean cannotGrant() {
		return hasNot(GRANT_PERM);
	}

	public boolean cannotThrash() {
		return hasNot(THRASH_PERM);
	}

	public boolean cannotAccessSafe() {
		return !this.canAccessSafe();
	}

	public static boolean canShare(int acl) {
		return has(acl, SHARE_PERM);
	}

	public static boolean canRead(int acl) {
		return has(acl, READ_PERM);
	}

	public static boolean cannotShare(int acl) {
		return hasNot(acl, SHARE_PERM);
	}

	public static boolean cannotRead(int acl) {
		return hasNot(acl, READ_PERM);
	}

	/**
	 * The result is 0 only for identical bits. Otherwise it is 1 when this grants and other does
	 * not, or when this reads and modifies and other lacks either, and -1 for the reverse. Else
	 * the bits without trash, move, security and private compare in reverse numeric order, then
	 * all bits. Example: READ vs CREATE gives 1, because 16 is more than 2.
	 */
	@Override
	public int compareTo(Permissions other) {
		int result;
		if (this.acl == other.acl) {
			result = 0;

		} else if (this.canGrant() && other.cannotGrant()) {
			result = 1;

		} else if (this.cannotGrant() && other.canGrant()) {
			result = -1;

		} else if (this.canRead() && this.canModify() && (other.cannotModify() || other.cannotRead())) {
			result = 1;

		} else if (other.canRead() && other.canModify() && (this.cannotModify() || this.cannotRead())) {
			result = -1;

		} else {
			int ignored = THRASH_PERM | MOVE_PERM | SEC_READ_PERM | SEC_MODIFY_PERM | CREATE_PRIVATE_PERM;
			// Arguments are passed as other, then this, to reverse the order.
			result = Integer.compare(other.minus(ignored).acl, this.minus(ignored).acl);
			if (result == 0) {
				result = Integer.compare(other.acl, this.acl);
			}
		}

		return result;
	}

	@Override
	public boolean equals(Object other) {
		// Equality and hashCode both depend only on the bit value, so instances from get, parse or
		// the constructor with the same bits are interchangeable in sets and maps.
		return (other instanceof Permissions) && (this.acl == ((Permissions) other).acl);
	}

	@Override
	public int hashCode() {
		return Integer.hashCode(acl);
	}

	/**
	 * Only the listed values map to shared constants. Others, including the lone security bits 256
	 * and 512, get a new instance each call.
	 */
	public static Permissions get(int acl) {

		Permissions result;

		switch (acl) {
			case NO_PERMS: result = NONE; break;
			case SHARE_PERM: result = SHARE; break;
			case READ_PERM: result = READ; break;
			case MODIFY_PERM: result = MODIFY; break;
			case GRANT_PERM: result = GRANT; break;
			case CREATE_PRIVATE_PERM: result = CREATE_PRIVATE; break;
			case CREATE_PERM: result = CREATE; break;
			case DELETE_PERM: result = DELETE; break;
			case THRASH_PERM: result = THRASH; break;
			case MOVE_PERM: result = MOVE; break;

			case CRUD_PERMS: result = CRUD; break;
			case FULL_PERMS: result = FULL; break;
			case (SAFE_ACCESS_PERMS): result = SAFE_ACCESS; break;
			case SUPER_PERMS: result = SUPER; break;

			default: result = new Permissions(acl);
		}
		return result;
	}

	/**
	 * A blank string gives NONE. Letters are case-sensitive and unknown characters are skipped. R
	 * and M also set their security bits, and D also sets trash and move, so "RD" gives
	 * 2|256|32|64|128 = 482. The result is always a new instance.
	 */
	public static Permissions parse(String str) {

		if (ValueUtil.isBlank(str)) {
			return NONE;
		}

		int acl = 0;

		for (int i = 0; i < str.length(); i++) {

			switch (str.charAt(i)) {
				case STR_CREATE:      acl |= CREATE_PERM; break;
				case STR_PRIVATE:     acl |= CREATE_PRIVATE_PERM; break;
				case STR_READ:        acl |= READ_PERM | SEC_READ_PERM; break;
				case STR_MODIFY:      acl |= MODIFY_PERM | SEC_MODIFY_PERM; break;
				case STR_DELETE:      acl |= DELETE_PERM | RESTORE_PERM | THRASH_PERM | MOVE_PERM; break;
				case STR_SHARE:       acl |= SHARE_PERM; break;
				case STR_GRANT:       acl |= GRANT_PERM; break;
				case STR_MOVE:        acl |= MOVE_PERM; break;
				case STR_THRASH:      acl |= THRASH_PERM; break;
				case STR_SEC_READ:    acl |= SEC_READ_PERM; break;
				case STR_SEC_WRITE:   acl |= SEC_MODIFY_PERM; break;
				default: break;
			}
		}

		return new Permissions(acl);
	}

	/**
	 * Letters come out in a fixed order, share first, and the security bits are left out. print
	 * and parse do not round-trip: parse("D").print() is "DTV", and parse("R") carries bit 256
	 * that print drops.
	 */
	public String print() {

		final StringBuilder buffer = new StringBuilder(6);

		if (canShare()) {
			buffer.append(STR_SHARE);
		}
		if (canRead()) {
			buffer.append(STR_READ);
		}
		if (canCreate()) {
			buffer.append(STR_CREATE);
		}
		if (canModify()) {
			buffer.append(STR_MODIFY);
		}
		if (canDelete()) {
			buffer.append(STR_DELETE);
		}
		if (canGrant()) {
			buffer.append(STR_GRANT);
		}
		if (canThrash()) {
			buffer.append(STR_THRASH);
		}
		if (canMove()) {
			buffer.append(STR_MOVE);
		}
		if (canCreatePrivate()) {
			buffer.append(STR_PRIVATE);
		}
		return buffer.toString();
	}

	/**
	 * Adds X and W after print, so FULL prints as "RCMDATVXW".
	 */
	@Override
	public String toString() {

		final StringBuilder buffer = new StringBuilder(2);

		if (has(SEC_READ_PERM)) {
			buffer.append(STR_SEC_READ);
		}
		if (has(SEC_MODIFY_PERM)) {
			buffer.append(STR_SEC_WRITE);
		}
		return this.print() + buffer.toString();
	}
}
