/*
 * Lists the instance IDs of a template section as choices. It reads config on every call, so the
 * list follows instances added or removed later. With hasDefault the first instance becomes the
 * default, and values are shown as they are.
 */
package cz.drabevex.libs.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The instances of a section template as a choice list, by instance name.
 */
public class SectionInstances implements EnumSource {

	private final Config config;
	private final String templateKey;
	private final boolean hasDefault;

	public SectionInstances(Config config, String templateKey, boolean hasDefault) {
		this.config = config;
		this.templateKey = templateKey;
		this.hasDefault = hasDefault;
	}

	@Override
	public String[] getValues() {
		List<String> ids = new ArrayList<>();
		for (ConfigSection cs : config.getInstances(templateKey)) {
			ids.add(cs.getInstanceID());
		}
		return ids.toArray(new String[0]);
	}

	@Override
	public boolean hasValue(String value) {
		return config.getInstance(templateKey, value) != null;
	}

	@Override
	public boolean hasDefaultValue() {
		// Builds the full ID list just to test that it is not empty. With no instances there is no
		// default, even when hasDefault is set.
		return hasDefault && getValues().length > 0;
	}

	@Override
	public String getDefaultValue() {
		String[] values = getValues();
		return hasDefault && values.length > 0 ? values[0] : null;
	}

	@Override
	public String getLocalizedValue(String srcKey, String value) {
		return value;
	}
}
