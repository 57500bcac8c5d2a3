package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of validators: a subclass names the keys it checks in setKeys() and does the check in
 * doValidate().
 */
public abstract class ConfigValidatorBase implements ConfigValidator {

	private List<String> keys;

	protected void setKeys() {
	}

	protected void addKey(String key) {
		keys.add(key);
	}

	public List<String> getKeys() {
		if (keys == null) {
			keys = new ArrayList<>();
			setKeys();
		}
		return Collections.unmodifiableList(keys);
	}

	public boolean doValidate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		return true;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		getKeys();
		return doValidate(config, section, values, msg);
	}
}
