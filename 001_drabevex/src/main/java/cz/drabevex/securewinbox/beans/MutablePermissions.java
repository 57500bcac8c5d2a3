/*
 * Accumulates permission bits in place by OR-ing rights into one long, then snapshots them as an
 * immutable ObjectPermissions. For example, plusRead then plusModifyACL on a fresh instance gives
 * 0x2 | 0x8 = 0xA.
 */
package cz.drabevex.securewinbox.beans;

public class MutablePermissions {

  private long acl;

  public MutablePermissions() {
    this(ObjectPermissions.NONE);
  }

  public MutablePermissions(long acl) {
    this.acl = acl;
  }

  public long getAcl() {
    return acl;
  }

  public ObjectPermissions toObjectPermissions() {
    return new ObjectPermissions(acl);
  }

  /**
   * Bits are only ever added here; OR-ing an already set bit changes nothing.
   */
  public void plus(long rights) {
    this.acl |= rights;
  }

  public void plusRead() {
    plus(ObjectPermissions.READ);
  }

  public void plusModify() {
    plus(ObjectPermissions.MODIFY);
  }

  public void plusCreate() {
    plus(ObjectPermissions.CREATE);
  }

  public void plusDelete() {
    plus(ObjectPermissions.DELETE);
  }

  public void plusModifyACL() {
    plus(ObjectPermissions.MODIFY_ACL);
  }

}
