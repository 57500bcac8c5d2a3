/*
 * Checks that the value under key equals, case-sensitively, the name() of one of the enum's
 * constants, and adds a localized error otherwise.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

/**
 * The value must name a constant of an enum.
 */
public class EnumValidator implements ConfigValidator {

	private final String key;
	private final Class<? extends Enum<?>> enumClass;

	public EnumValidator(String key, Class<? extends Enum<?>> enumClass) {
		this.key = key;
		this.enumClass = enumClass;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		// A null value matches no name, so it fails as well.
		String val = values.getString(key, Multivalue.DEFAULT_SEPARATOR);
		for (Enum<?> e : enumClass.getEnumConstants()) {
			if (e.name().equals(val)) {
				return true;
			}
		}
		msg.addError(key, "Invalid value '" + val + "'!").t("cfg.err.invalidvalue", val);
		return false;
	}
}
