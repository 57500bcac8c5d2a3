package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

import java.util.Arrays;
import java.util.List;

/**
 * Runs a validator only while a condition on another value holds: with values given, the value
 * of key must be one of them; without, it must be set and not "false". negate() turns the
 * condition round.
 */
public class ConditionalValidator implements ConfigValidator {

	private final String key;
	private final List<String> values;
	private final ConfigValidator validator;
	private boolean negate;

	public ConditionalValidator(String key, ConfigValidator validator) {
		this.key = key;
		this.values = null;
		this.validator = validator;
	}

	public ConditionalValidator(String key, String value, ConfigValidator validator) {
		this.key = key;
		this.values = Arrays.asList(value);
		this.validator = validator;
	}

	public ConditionalValidator negate() {
		negate = !negate;
		return this;
	}

	protected boolean conditionHolds(ConfigSection section, ConfigValues vals) {
		String val = vals.contains(key) ? vals.getString(key, Multivalue.DEFAULT_SEPARATOR) : section.get(key);
		boolean holds;
		if (values == null) {
			holds = val != null && !val.trim().isEmpty() && !"false".equalsIgnoreCase(val.trim());
		} else {
			holds = values.contains(val == null ? "" : val);
		}
		return holds != negate;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		if (!conditionHolds(section, values)) {
			return true;
		}
		return validator.validate(config, section, values, msg);
	}
}
