package cz.drabevex.securewinbox.utils;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.config.enums.FullNamePriority;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

/**
 * Helpers for users: the displayed name after the name priority settings.
 */
public final class UserUtil {

	/**
	 * Which name priority settings apply: the full name or the reduced one (for lists).
	 */
	public enum FullNameVariant {
		FULL, REDUCED
	}

	private UserUtil() {
	}

	/**
	 * The first non-blank name from the two configured sources of the variant; the username when
	 * both are blank.
	 */
	public static String makeFullName(User user, FullNameVariant variant, Config config) {
		String[] keys = variant == FullNameVariant.REDUCED
				? new String[] { "userReducedNamePriority1", "userReducedNamePriority2" }
				: new String[] { "userFullNamePriority1", "userFullNamePriority2" };
		for (String key : keys) {
			FullNamePriority priority = config.getEnum(key, FullNamePriority.class);
			String name = priority != null ? name(user, priority) : null;
			if (ValueUtil.isNotBlank(name)) {
				return name;
			}
		}
		return user.getUsername();
	}

	/**
	 * The name as {@link #makeFullName(User, FullNameVariant, Config)} with the domain name in
	 * parentheses.
	 */
	public static String makeFullName(User user, ReadOnlyDomain domain, FullNameVariant variant, Config config) {
		return makeFullName(user, variant, config) + " (" + domain.getName() + ")";
	}

	/**
	 * A user that holds only its id, for queries that need no more.
	 */
	public static User emptyUser(Integer userId) {
		User user = new User();
		user.setId(userId);
		return user;
	}

	private static String name(User user, FullNamePriority priority) {
		switch (priority) {
		case DISPLAY_NAME:
			return user.getDisplayName();
		case SHORT_DISPLAY_NAME:
			return user.getShortDisplayName();
		case COMPOSED_LAST_NAME_FIRST_NAME:
			String last = ValueUtil.isNotBlank(user.getLastName()) ? user.getLastName().trim() : "";
			String first = ValueUtil.isNotBlank(user.getFirstName()) ? user.getFirstName().trim() : "";
			return (last + " " + first).trim();
		default:
			return null;
		}
	}
}
