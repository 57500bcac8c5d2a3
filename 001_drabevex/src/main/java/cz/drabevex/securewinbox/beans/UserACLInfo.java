/*
 * Mutable holder pairing a User with three permission bitmasks in the ObjectPermissions bit
 * layout. Each field is filled only through its setter, and nothing here derives one value from
 * another.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

public class UserACLInfo {

  private User user;

  /**
   * Each long reads as 0, equal to ObjectPermissions.NONE, until its setter runs, and user stays
   * null until set.
   */
  private long effectiveACL;

  private long parentLevelEffectiveACL;

  private long boxLevelACL;

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  public long getEffectiveACL() {
    return effectiveACL;
  }

  public void setEffectiveACL(long effectiveACL) {
    this.effectiveACL = effectiveACL;
  }

  public long getBoxLevelACL() {
    return boxLevelACL;
  }

  public void setBoxLevelACL(long boxLevelACL) {
    this.boxLevelACL = boxLevelACL;
  }

  public void setParentLevelEffectiveACL(long parentLevelEffectiveACL) {
    this.parentLevelEffectiveACL = parentLevelEffectiveACL;
  }

  public long getParentLevelEffectiveACL() {
    return parentLevelEffectiveACL;
  }

}
