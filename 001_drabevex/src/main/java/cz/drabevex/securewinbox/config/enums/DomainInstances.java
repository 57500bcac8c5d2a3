/*
 * Supplies domain names from the injected DomainService as the allowed choices of a config
 * enumeration, with "System" as the default; hasValue asks the service directly rather than
 * scanning the listed names.
 */
package cz.drabevex.securewinbox.config.enums;

import cz.drabevex.libs.config.EnumSource;
import cz.drabevex.securewinbox.services.DomainService;

import org.springframework.beans.factory.annotation.Autowired;

public class DomainInstances implements EnumSource {

	@Autowired
	private DomainService domainService;

	@Override
	public String getDefaultValue() {
		return "System";
	}

	@Override
	public String getLocalizedValue(String key, String value) {
		return value;
	}

	@Override
	public String[] getValues() {
		return domainService.listDomains();
	}

	@Override
	public boolean hasDefaultValue() {
		return true;
	}

	@Override
	public boolean hasValue(String domainName) {
		return domainService.exists(domainName);
	}
}
