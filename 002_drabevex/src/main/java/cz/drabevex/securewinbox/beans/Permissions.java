package cz.drabevex.securewinbox.beans;

import cz.drabevex.libs.util.ValueUtil;

/**
 * Object for utility operations with ACLs and user rights.
 */
public class Permissions implements Comparable<Permissions> {
    // ATTENTION: when adding a new basic permission (has its own int value) update also the constants such as CRUD_PERMS, FULL_PERMS, ALL_PERMS, etc.!!!

    /* User rights holded by users as their ACLs (rights to use the service and access to objects). */
    public static final int NO_PERMS = 0;
    /**
     * Each basic right owns its own bit, from 1 (SHARE) up to 2048 (APPLY_TEMPLATES), so masks
     * combine with | and test with &; RESTORE_PERM is the one name that reuses another right's
     * bit.
     */
    public static final int SHARE_PERM = 1 << 0;
    public static final int READ_PERM = 1 << 1;
    public static final int MODIFY_PERM = 1 << 2;
    public static final int GRANT_PERM = 1 << 3;
    public static final int CREATE_PERM = 1 << 4;
    public static final int DELETE_PERM = 1 << 5;
    /**
     * Restoring shares bit 32 with deleting, so has(RESTORE_PERM) and has(DELETE_PERM) give the
     * same answer for any mask.
     */
    public static final int RESTORE_PERM = DELETE_PERM;
    public static final int REMOVE_PERM = 1 << 6;
    public static final int MOVE_PERM = 1 << 7;
    public static final int SEC_READ_PERM = 1 << 8;
    public static final int SEC_MODIFY_PERM = 1 << 9;
    public static final int CREATE_PRIVATE_PERM = 1 << 10;
    public static final int APPLY_TEMPLATES_PERM = 1 << 11;

    /**
     * Single-letter codes read by parse and written by print and toString; parse maps some letters
     * to several bits, and it skips any other character.
     */
    public static final char STR_CREATE = 'C';
    public static final char STR_PRIVATE = 'P';
    public static final char STR_READ = 'R';
    public static final char STR_MODIFY = 'M';
    public static final char STR_DELETE = 'D';
    public static final char STR_SHARE = 'I';
    public static final char STR_GRANT = 'A';
    public static final char STR_APPLY_TMPL = 'T';
    public static final char STR_REMOVE = 'E';
    public static final char STR_MOVE = 'V';
    public static final char STR_SEC_READ = 'X';
    public static final char STR_SEC_WRITE = 'W';

    // special predicates
    public static final int CRUD_PERMS = CREATE_PERM | READ_PERM | MODIFY_PERM | DELETE_PERM | SEC_READ_PERM | SEC_MODIFY_PERM;
    /**
     * Worked values: CRUD_PERMS is 822, FULL_PERMS adds grant, remove and move for 1022,
     * SUPER_PERMS adds private creation and sharing for 2047, and ALL_PERMS adds template
     * application for 4095, which sets all twelve defined bits.
     */
    public static final int FULL_PERMS = CRUD_PERMS | GRANT_PERM | REMOVE_PERM | MOVE_PERM;
    public static final int SUPER_PERMS = FULL_PERMS | CREATE_PRIVATE_PERM | SHARE_PERM;
    public static final int ALL_PERMS = SUPER_PERMS | APPLY_TEMPLATES_PERM;
    /**
     * SAFE_ACCESS_PERMS (1822) is tested with hasAny, so holding any one of its bits, for example
     * only CREATE_PRIVATE, counts as safe access.
     */
    public static final int SAFE_ACCESS_PERMS = READ_PERM | MODIFY_PERM | GRANT_PERM | CREATE_PERM | SEC_READ_PERM | SEC_MODIFY_PERM | CREATE_PRIVATE_PERM;

    // single privileges (special predicates)
    public static final Permissions BROWSE = new Permissions(READ_PERM | SEC_READ_PERM);
    public static final Permissions NONE = new Permissions(NO_PERMS);
    public static final Permissions READ = new Permissions(READ_PERM);
    public static final Permissions MODIFY = new Permissions(MODIFY_PERM);
    public static final Permissions CREATE = new Permissions(CREATE_PERM);
    public static final Permissions DELETE = new Permissions(DELETE_PERM);
    public static final Permissions SHARE = new Permissions(SHARE_PERM);
    public static final Permissions GRANT = new Permissions(GRANT_PERM);
    public static final Permissions RESTORE = DELETE; // restore from trash, same privilege as deleting
    public static final Permissions CREATE_PRIVATE = new Permissions(CREATE_PRIVATE_PERM); // permission to create private records and secureboxes
    public static final Permissions REMOVE = new Permissions(REMOVE_PERM);
    public static final Permissions MOVE = new Permissions(MOVE_PERM); // permission to move records/sboxes
    public static final Permissions APPLY_TEMPLATES = new Permissions(APPLY_TEMPLATES_PERM); // assigning permission templates to secureboxes

    public static final Permissions SEC_READ = new Permissions(SEC_READ_PERM);
    public static final Permissions SEC_MODIFY = new Permissions(SEC_MODIFY_PERM);

    // Composite values
    public static final Permissions READ_AND_MODIFY = READ.plus(MODIFY);
    public static final Permissions READ_AND_CREATE = READ.plus(CREATE);

    public static final Permissions SAFE_ACCESS = new Permissions(SAFE_ACCESS_PERMS);
    public static final Permissions CRUD = new Permissions(CRUD_PERMS);
    public static final Permissions FULL = new Permissions(FULL_PERMS);
    public static final Permissions SUPER = new Permissions(SUPER_PERMS);
    public static final Permissions ALL = new Permissions(ALL_PERMS);

    /**
     * Adds bits CRUD already holds, so the mask stays 822 and get returns the CRUD instance
     * itself.
     */
    public static final Permissions WHITEBOX_PERMS = CRUD.plus(SEC_READ_PERM | SEC_MODIFY_PERM);

    /**
     * Never changes after construction, which is what lets get hand the same constant to many
     * callers.
     */
    private final int acl;

    /**
     * Accepts any int, including bits outside the defined rights; get reuses a constant instead of
     * calling this for the masks it lists.
     */
    public Permissions(final int acl) {
        this.acl = acl;
    }

    /*===========  Rights checking  ===========*/

    public int getAcl() {
        return this.acl;
    }

    public boolean has(final int perms) {
        return has(this.acl, perms);
    }

    public boolean hasAny(final int perms) {
        return hasAny(this.acl, perms);
    }

    public boolean hasNot(final int perms) {
        return hasNot(this.acl, perms);
    }

    /**
     * True only when every requested bit is set, and always true for perms of 0. Example: acl 6
     * (READ|MODIFY) with perms 2 gives 6&2=2, true; with perms 10 gives 2, false.
     */
    public static boolean has(final int acl, final int perms) {
        return (acl & perms) == perms;
    }

    /**
     * True when at least one bit overlaps; perms of 0 always gives false.
     */
    public static boolean hasAny(final int acl, final int perms) {
        return (acl & perms) != 0;
    }

    /**
     * Exact negation of has: true as soon as any requested bit is missing, so hasNot(6, 10) is
     * true although READ is present.
     */
    public static boolean hasNot(final int acl, final int perms) {
        return (acl & perms) != perms;
    }

    /*===========  Rights operations  ===========*/

    public Permissions plus(final int rights) {
        // Sets the given bits and returns the result through get. Example:
        // READ.plus(SEC_READ_PERM) gives 258, which get does not list, so it is a new instance
        // equal to BROWSE.
        return get(this.acl | rights);
    }

    public Permissions plus(final Permissions perms) {
        return plus(perms.acl);
    }

    public Permissions minus(final int rights) {
        // Clears the given bits and ignores those that are not present. Example:
        // CRUD.minus(SEC_READ_PERM | SEC_MODIFY_PERM) gives 822-768=54.
        return get(this.acl & ~rights);
    }

    public Permissions minus(final Permissions perms) {
        return minus(perms.acl);
    }

    /*===========  Specific rights checking  ===========*/

    public boolean hasAny() {
        // Unlike hasAny(int), asks only whether any bit at all is set, including bits outside the
        // defined rights.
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

    public boolean canCreatePrivate() {
        return has(CREATE_PRIVATE_PERM);
    }

    public boolean canDelete() {
        return has(DELETE_PERM);
    }

    public boolean canGrant() {
        return has(GRANT_PERM);
    }

    public boolean canRemove() {
        return has(REMOVE_PERM);
    }

    public boolean canMove() {
        return has(MOVE_PERM);
    }

    /**
     * Needs just one bit of SAFE_ACCESS_PERMS; SHARE, DELETE, REMOVE, MOVE and APPLY_TEMPLATES
     * alone do not give safe access.
     */
    public boolean canAccessSafe() {
        return hasAny(SAFE_ACCESS_PERMS);
    }

    /**
     * Applying permission templates to secureboxes.
     */
    public boolean canApplyPermissionTemplates() {
        return has(APPLY_TEMPLATES_PERM);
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

    public boolean cannotRemove() {
        return hasNot(REMOVE_PERM);
    }

    /**
     * Negates canAccessSafe instead of calling hasNot, because hasNot would already be true when
     * any single safe-access bit is missing.
     */
    public boolean cannotAccessSafe() {
        return !canAccessSafe();
    }

    /**
     * Static variants test a raw mask without building an instance.
     */
    public static boolean canShare(final int perms) {
        return has(perms, SHARE_PERM);
    }

    public static boolean canRead(final int perms) {
        return has(perms, READ_PERM);
    }

    public static boolean cannotShare(final int perms) {
        return hasNot(perms, SHARE_PERM);
    }

    public static boolean cannotRead(final int perms) {
        return hasNot(perms, READ_PERM);
    }

    /*===========  Other operations  ===========*/

    /**
     * Metoda určující řazení přístupových práv (ACL).
     * <p>
     * Contract: x.compareTo(y)==0 <=> x.equals(y)
     * <p>
     * Pokud chceme přidat další podporovaná práva, je potřeba upravit tento komparátor
     */
    @Override
    public int compareTo(final Permissions other) {
        // Ranks in tiers: identical masks are equal, a mask with GRANT ranks above one without it,
        // then a mask with both READ and MODIFY ranks above one lacking either, and otherwise the
        // remaining bits decide. Only identical masks reach 0, because the last fallback compares
        // the full masks, and those differ whenever acl differs; this is what keeps the equals
        // contract.
        int result;
        if (this.acl == other.acl) {
            result = 0;
        } else if (canGrant() && other.cannotGrant()) {
            result = 1;
        } else if (cannotGrant() && other.canGrant()) {
            result = -1;
        } else if (canRead() && canModify() && (other.cannotModify() || other.cannotRead())) {
            result = 1;
        } else if (other.canRead() && other.canModify() && (cannotModify() || cannotRead())) {
            result = -1;
        } else {
            // Ručně vytáhnu jen ty práva, u kterých v porovnávání záleží => nejsou to REMOVE, MOVE, SEC_READ, SEC_MODIFY ani CREATE_PRIVATE
            int filteredRights = REMOVE_PERM | MOVE_PERM | SEC_READ_PERM | SEC_MODIFY_PERM | CREATE_PRIVATE_PERM;
            // Example: this = READ (2), other = CREATE (16). The remaining bits compare as 16
            // against 2, so the result is 1.
            result = Integer.compare(other.minus(filteredRights).acl, this.minus(filteredRights).acl);
            // A tie on the significant bits falls back to the full masks, again with other first.
            // Example: this = READ|MOVE (130) and other = READ (2) both reduce to 2, then
            // compare(2, 130) gives -1.
            if (result == 0) {
                result = Integer.compare(other.acl, this.acl);
            }
        }
        return result;
    }

    /*===========  Object overrides and utilities  ===========*/

    @Override
    public boolean equals(final Object other) {
        // Compares masks only, so a shared constant and a fresh instance from the constructor or
        // from parse are equal.
        return other instanceof Permissions && this.acl == ((Permissions) other).acl;
    }

    @Override
    public int hashCode() {
        // Uses only the mask, matching equals.
        return Integer.hashCode(this.acl);
    }

    /*===========  Static helpers  ===========*/

    public static Permissions getOr(final Integer perms, final Permissions defaultVal) {
        // A null Integer returns defaultVal unchanged, and that default may itself be null, as in
        // getOrNull; a non-null value is unboxed and passed to get.
        if (perms != null) {
            return get(perms);
        }
        return defaultVal;
    }

    public static Permissions getOrNone(final Integer perms) {
        return getOr(perms, NONE);
    }

    public static Permissions getOrNull(final Integer perms) {
        return getOr(perms, null);
    }

    /**
     * Maps null to NONE and any other value through get, as getOrNone does.
     */
    public static Permissions getOptional(final Integer perms) {
        if (perms != null) {
            return get(perms);
        }
        return NONE;
    }

    /* ===== Factories ===== */

    /**
     * Creates an instance with the specified permission mask.
     * Prefer to use the specific constants where possible. (e.g. {@link #FULL}, {@link #CRUD}, ...)
     */
    public static Permissions get(final int perms) {
        // Returns the shared constant for the fourteen masks listed below and a new instance
        // otherwise. Masks such as SEC_READ, SEC_MODIFY, APPLY_TEMPLATES, BROWSE and ALL are not
        // listed, so get(4095) builds an object that is equal to ALL but not identical to it.
        Permissions result;
        switch (perms) {
            case NO_PERMS:
                result = NONE;
                break;
            case READ_PERM:
                result = READ;
                break;
            case MODIFY_PERM:
                result = MODIFY;
                break;
            case CREATE_PERM:
                result = CREATE;
                break;
            case DELETE_PERM:
                result = DELETE;
                break;
            case MOVE_PERM:
                result = MOVE;
                break;
            case SHARE_PERM:
                result = SHARE;
                break;
            case GRANT_PERM:
                result = GRANT;
                break;
            case REMOVE_PERM:
                result = REMOVE;
                break;
            case CREATE_PRIVATE_PERM:
                result = CREATE_PRIVATE;
                break;
            case CRUD_PERMS:
                result = CRUD;
                break;
            case FULL_PERMS:
                result = FULL;
                break;
            case SUPER_PERMS:
                result = SUPER;
                break;
            case SAFE_ACCESS_PERMS:
                result = SAFE_ACCESS;
                break;
            default:
                result = new Permissions(perms);
        }
        return result;
    }

    /*===========  Parsing  ===========*/

    /**
     * Převede textovou podobu na ACL.
     */
    public static Permissions parse(final String perms) {
        // Blank text gives the shared NONE. Otherwise letters are OR-ed in, so their order and
        // repeats do not matter, and any other character, lower-case letters included, is skipped.
        if (ValueUtil.isBlank(perms)) {
            return NONE;
        }
        int acl = 0;
        Permissions result;
        for (int i = 0; i < perms.length(); i++) {
            final char ch = perms.charAt(i);
            switch (ch) {
                case STR_READ:
                    // R and M also set their SEC_ counterparts, and D also sets REMOVE and MOVE.
                    // Example: "RD" gives 2+256+32+64+128 = 482.
                    acl |= READ_PERM | SEC_READ_PERM;
                    break;
                case STR_CREATE:
                    acl |= CREATE_PERM;
                    break;
                case STR_PRIVATE:
                    acl |= CREATE_PRIVATE_PERM;
                    break;
                case STR_APPLY_TMPL:
                    acl |= APPLY_TEMPLATES_PERM;
                    break;
                case STR_MODIFY:
                    acl |= MODIFY_PERM | SEC_MODIFY_PERM;
                    break;
                case STR_DELETE:
                    acl |= DELETE_PERM | REMOVE_PERM | MOVE_PERM;
                    break;
                case STR_SHARE:
                    acl |= SHARE_PERM;
                    break;
                case STR_GRANT:
                    acl |= GRANT_PERM;
                    break;
                case STR_SEC_WRITE:
                    acl |= SEC_MODIFY_PERM;
                    break;
                case STR_SEC_READ:
                    acl |= SEC_READ_PERM;
                    break;
                case STR_REMOVE:
                    acl |= REMOVE_PERM;
                    break;
                case STR_MOVE:
                    acl |= MOVE_PERM;
                    break;
            }
        }
        // Built with the constructor rather than get, so the result is a new instance even when a
        // constant with the same mask exists.
        result = new Permissions(acl);
        return result;
    }

    /**
     * Print all privileges except the encryption related ones.
     */
    public String print() {
        // Emits letters in the fixed order I R C M D A E V P T, whatever order they were parsed
        // in, and leaves out the SEC_ bits. Example: 482 prints "RDEV". Because parse("R") also
        // sets SEC_READ, mask 2 prints "R", and parsing that gives 258.
        final StringBuilder buffer = new StringBuilder(6);
        if (this.canShare()) {
            buffer.append(STR_SHARE);
        }
        if (this.canRead()) {
            buffer.append(STR_READ);
        }
        if (this.canCreate()) {
            buffer.append(STR_CREATE);
        }
        if (this.canModify()) {
            buffer.append(STR_MODIFY);
        }
        if (this.canDelete()) {
            buffer.append(STR_DELETE);
        }
        if (this.canGrant()) {
            buffer.append(STR_GRANT);
        }
        if (this.canRemove()) {
            buffer.append(STR_REMOVE);
        }
        if (this.canMove()) {
            buffer.append(STR_MOVE);
        }
        if (this.canCreatePrivate()) {
            buffer.append(STR_PRIVATE);
        }
        if (this.canApplyPermissionTemplates()) {
            buffer.append(STR_APPLY_TMPL);
        }
        return buffer.toString();
    }

    /**
     * Print privileges to the string, followed by the encryption related privileges, if any exist.
     */
    @Override
    public String toString() {
        // Appends X and W after the letters from print, so 482 renders as "RDEVX", and parsing
        // that text gives 482 again.
        final StringBuilder buffer = new StringBuilder(2);
        if (this.has(SEC_READ_PERM)) {
            buffer.append(STR_SEC_READ);
        }
        if (this.has(SEC_MODIFY_PERM)) {
            buffer.append(STR_SEC_WRITE);
        }
        return this.print() + buffer.toString();
    }
}
