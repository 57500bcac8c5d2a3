/*
 * Mutable holder that pairs a user with three permission values: the effective value, the
 * effective value at parent level, and the value set on the box itself. Each value stays 0 until
 * its setter is called.
 */
package cz.drabevex.safe.model;

public class UserACLInfo {
	private User user;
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
