package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

import java.util.Objects;

/**
 * Runs a validator only while the value of key equals the given value (null: the value is not
 * set).
 */
public class ConfigConditionValidator implements ConfigValidator {

	private final String key;
	private final Object value;
	private final ConfigValidator validator;

	public ConfigConditionValidator(String key, Object value, ConfigValidator validator) {
		this.key = key;
		this.value = value;
		this.validator = validator;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		Object val = values.getValue(key);
		if (val instanceof String && ((String) val).isEmpty()) {
			val = null;
		}
		boolean holds = value == null ? val == null : val != null && Objects.equals(value.toString(), val.toString());
		return !holds || validator.validate(config, section, values, msg);
	}
}
