/*
 * Presents DomainService's domains as enum values, parsing each value string with
 * EnumValueUtil.parseEnumId into a domain id for name and existence lookups; the default is the
 * system domain id as a string.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.config.EnumSource;
import cz.drabevex.libs.util.EnumValueUtil;

import javax.annotation.Resource;

/**
 * Enum source for listing domains.
 */
public class DomainInstances implements EnumSource {

	/**
	 * Every method dereferences this field, so calls made before injection fail with
	 * NullPointerException.
	 */
	@Resource
	private DomainService domainService;
	
	@Override
	public String getDefaultValue() {
		return domainService.getSystemDomainId().toString();
	}

	@Override
	public String getLocalizedValue(String srcKey, String value) {
		
		Integer domainId = EnumValueUtil.parseEnumId(value);
		return domainService.getDomainName(domainId);
		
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
	public boolean hasValue(String value) {
		
		Integer domainId = EnumValueUtil.parseEnumId(value);
		return domainService.exists(domainId);
		
	}

}
