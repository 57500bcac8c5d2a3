/*
 * Offers usertags as the values of a configurable enum. Each value is a usertag id as text, and
 * lookups parse it back with EnumValueUtil and ask UsertagService.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.config.EnumSource;
import cz.drabevex.libs.util.EnumValueUtil;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Usertag;

import java.util.List;

import javax.annotation.Resource;

/**
 * Enum source for listing usertags (values are usertag ids, shown as "domain/name").
 */
public class UsertagInstances implements EnumSource {

	/**
	 * Injected by the container, and every lookup below uses it.
	 */
	@Resource
	private UsertagService usertagService;

	@Override
	public String getDefaultValue() {
		// There is no default: this gives null and hasDefaultValue gives false.
		return null;
	}

	@Override
	public String getLocalizedValue(String srcKey, String value) {
		Integer usertagId = EnumValueUtil.parseEnumId(value);
		return usertagService.getFullName(usertagId, false);
	}

	@Override
	public String[] getValues() {
		List<Usertag> tags = usertagService.list();
		String[] values = new String[tags.size()];
		// Values keep the order of usertagService.list().
		for (int i = 0; i < values.length; i++) {
			values[i] = tags.get(i).getId().toString();
		}
		return values;
	}

	@Override
	public boolean hasDefaultValue() {
		return false;
	}

	@Override
	public boolean hasValue(String value) {
		Integer usertagId = EnumValueUtil.parseEnumId(value);
		return usertagService.exists(usertagId);
	}
}
