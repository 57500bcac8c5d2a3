/*
 * Presents users as enum-like choices. Each value is a user ID in string form, listed from the
 * current user's domain. Its localized text is that user's reduced full name, and a value is valid
 * when the parsed ID exists.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.config.EnumSource;
import cz.drabevex.libs.util.EnumValueUtil;
import cz.drabevex.securewinbox.utils.UserUtil;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

import javax.annotation.Resource;

/**
 * User instances localization
 */
public class UserInstances implements EnumSource {

	@Resource
	private UserService userService;


	@Override
	public String getDefaultValue() {
		return null;
	}

	@Override
	public String getLocalizedValue(String srcKey, String value) {
		Integer userId = EnumValueUtil.parseEnumId(value);
		return userService.makeFullName(userId, UserUtil.FullNameVariant.REDUCED);
	}

	@Override
	public String[] getValues() {
		// A user must be bound to this thread, because a null currentUser() fails here.
		return userService
			.list(UserContext.currentUser().getDomain(), "", false)
			.stream()
			.map(User::getId)
			.map(Object::toString)
			.toArray(String[]::new);
	}

	@Override
	public boolean hasDefaultValue() {
		return false;
	}

	@Override
	public boolean hasValue(String value) {
		Integer userId = EnumValueUtil.parseEnumId(value);
		return userService.exists(userId);
	}

}
