/*
 * Supplies agent configuration names, read from the injected SecureConfig, as the allowed choices
 * of a config enumeration; there is no default, and each value is shown as is, without
 * localization.
 */
package cz.drabevex.securewinbox.config.enums;

import cz.drabevex.libs.config.EnumSource;
import cz.drabevex.securewinbox.api.SecureConfig;

import org.springframework.beans.factory.annotation.Autowired;

public class AgentConfigInstances implements EnumSource {

	@Autowired
	private SecureConfig secureConfig;

	@Override
	public String getDefaultValue() {
		return null;
	}

	@Override
	public String getLocalizedValue(String key, String value) {
		return value;
	}

	@Override
	public String[] getValues() {
		// Queried afresh on every call, so the list follows the configurations SecureConfig holds
		// at that moment.
		return secureConfig.getAllAgentConfigNames().toArray(new String[0]);
	}

	@Override
	public boolean hasDefaultValue() {
		return false;
	}

	@Override
	public boolean hasValue(String name) {
		return secureConfig.getAllAgentConfigNames().contains(name);
	}
}
