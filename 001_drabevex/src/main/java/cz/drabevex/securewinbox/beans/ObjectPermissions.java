/*
 * Wraps an immutable long bitmask of object rights. has checks whether every bit of its argument
 * is set, and each plus variant returns a new instance with extra bits OR-ed in, leaving this one
 * unchanged.
 */
package cz.drabevex.securewinbox.beans;

public class ObjectPermissions {

  public static final long NONE = 0;
  public static final long READ = 0x2;
  public static final long MODIFY = 0x4;
  public static final long MODIFY_ACL = 0x8;
  // Aliases of MODIFY
  public static final long CREATE = 0x4;
  public static final long DELETE = 0x4;
  /**
   * Evaluates to 0x2 | 0x4 | 0x8 = 0xE.
   */
  public static final long FULL_PERMISSIONS = READ | MODIFY | MODIFY_ACL;

  private final long acl;

  public ObjectPermissions(long acl) {
    this.acl = acl;
  }

  public long getAcl() {
    return acl;
  }

  public boolean has(long perms) {
    // Requires all requested bits: with acl 0x6, has(0x6) is true but has(0xA) is false, and
    // has(NONE) is always true.
    return (acl & perms) == perms;
  }

  public ObjectPermissions plus(long rights) {
    return new ObjectPermissions(acl | rights);
  }

  public boolean canRead() {
    return has(READ);
  }

  public boolean canModify() {
    return has(MODIFY);
  }

  public boolean canCreate() {
    return has(CREATE);
  }

  public boolean canDelete() {
    return has(DELETE);
  }

  public boolean canModifyACL() {
    return has(MODIFY_ACL);
  }

  public ObjectPermissions plusRead() {
    return plus(READ);
  }

  public ObjectPermissions plusModify() {
    return plus(MODIFY);
  }

  public ObjectPermissions plusCreate() {
    return plus(CREATE);
  }

  public ObjectPermissions plusDelete() {
    return plus(DELETE);
  }

  public ObjectPermissions plusModifyACL() {
    return plus(MODIFY_ACL);
  }

}
