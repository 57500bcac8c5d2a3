/*
 * Computes a user's set of roles from its boolean role flags and offers null-safe checks of each
 * flag. A flag counts only when it is Boolean.TRUE, so null and FALSE behave alike.
 */
package cz.drabevex.securewinbox.server.security;

import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

import java.util.EnumSet;
import java.util.Set;

/**
 * The roles of a user, taken from the user's role flags. Every user holds USER; the session and
 * the ACL rules know the roles by name.
 */
public enum SwbRole {

	USER,
	SWB_USER,
	SWB_ADMIN,
	CFG_ADMIN,
	USER_MANAGER,
	SAFEBOX_ADMIN,
	WHITE_ADMIN,
	WHITE_USER;

	public static Set<SwbRole> rolesForUser(User user) {
		// Starts from USER, so even a null user gets the set {USER}. The EnumSet is mutable and
		// the caller owns it.
		Set<SwbRole> roles = EnumSet.of(USER);
		if (isSwbUser(user)) roles.add(SWB_USER);
		if (isSwbAdmin(user)) roles.add(SWB_ADMIN);
		if (isCfgAdmin(user)) roles.add(CFG_ADMIN);
		if (isUserAdmin(user)) roles.add(USER_MANAGER);
		if (isSafeAdmin(user)) roles.add(SAFEBOX_ADMIN);
		if (isWhiteAdmin(user)) roles.add(WHITE_ADMIN);
		if (isWhiteUser(user)) roles.add(WHITE_USER);
		return roles;
	}

	/**
	 * Each is* check returns false for a null user or for a flag that is null or false.
	 */
	public static boolean isSwbUser(User user) {
		return user != null && Boolean.TRUE.equals(user.getSwbUser());
	}

	public static boolean isSwbAdmin(User user) {
		return user != null && Boolean.TRUE.equals(user.getSwbAdmin());
	}

	public static boolean isCfgAdmin(User user) {
		return user != null && Boolean.TRUE.equals(user.getCfgAdmin());
	}

	public static boolean isUserAdmin(User user) {
		return user != null && Boolean.TRUE.equals(user.getRoleUsermgr());
	}

	public static boolean isSafeAdmin(User user) {
		return user != null && Boolean.TRUE.equals(user.getSafeboxAdmin());
	}

	/**
	 * The safebox user and manager, security policy admin and auditor checks have no role in this
	 * enum, so rolesForUser does not include them.
	 */
	public static boolean isSafeUser(User user) {
		return user != null && Boolean.TRUE.equals(user.getSafeboxUser());
	}

	public static boolean isSafeManager(User user) {
		return user != null && Boolean.TRUE.equals(user.getSafeboxManager());
	}

	public static boolean isWhiteAdmin(User user) {
		return user != null && Boolean.TRUE.equals(user.getWhiteAdmin());
	}

	public static boolean isWhiteUser(User user) {
		return user != null && Boolean.TRUE.equals(user.getWhiteUser());
	}

	public static boolean isSecpolAdmin(User user) {
		return user != null && Boolean.TRUE.equals(user.getSecpolAdmin());
	}

	public static boolean isAuditor(User user) {
		return user != null && Boolean.TRUE.equals(user.getAuditor());
	}
}
