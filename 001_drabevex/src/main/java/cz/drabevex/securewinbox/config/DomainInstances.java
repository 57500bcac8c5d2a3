/*
 * Exposes domain names as an enumerated value source: DomainService supplies the value list and
 * membership checks, the default is fixed to "System", and values pass through unlocalized.
 */
package cz.drabevex.securewinbox.config;

import cz.drabevex.libs.config.EnumSource;
import cz.drabevex.securewinbox.services.DomainService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Ciselnik jmen domen
 */
public class DomainInstances implements EnumSource {
	
	/**
	 * This field is injected, so an instance must come from the Spring context before getValues or
	 * hasValue is called.
	 */
	@Autowired
	private DomainService domainService;
		
	@Override
	public String getDefaultValue() {
		return "System";
	}

	@Override
	public String getLocalizedValue(String srcKey, String value) {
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
