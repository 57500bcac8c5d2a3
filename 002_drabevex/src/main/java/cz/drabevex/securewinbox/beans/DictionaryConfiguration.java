/*
 * Describes one dictionary entry by name, path and the ranked, custom, enabled and valid switches.
 * The class can serialize itself to JSON and find the first entry in a list that matches a name
 * and three of those switches.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.libs.config.json.JsonUtils;

import java.util.List;

public class DictionaryConfiguration {
	String name;
	String path;
	boolean ranked;
	boolean custom;
	boolean enabled;
	boolean valid;

	public DictionaryConfiguration() {

	}

	/**
	 * Takes wrapper Booleans but stores primitives, so passing null for any of them throws a
	 * NullPointerException when unboxing.
	 */
	public DictionaryConfiguration(String name, String path, Boolean ranked, Boolean custom, Boolean enabled,
			Boolean valid) {
		this.name = name;
		this.path = path;
		this.ranked = ranked;
		this.custom = custom;
		this.enabled = enabled;
		this.valid = valid;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public boolean getRanked() {
		return ranked;
	}

	public boolean getCustom() {
		return custom;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public boolean getValid() {
		return valid;
	}

	public String toJSON() {
		return JsonUtils.toString(this);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setRanked(boolean ranked) {
		this.ranked = ranked;
	}

	public void setCustom(boolean custom) {
		this.custom = custom;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Returns the first matching entry in list order, or null when none matches.
	 */
	public static DictionaryConfiguration find(List<DictionaryConfiguration> configs, String name, boolean ranked,
			boolean custom, boolean valid) {
		return configs.stream().filter(ds -> match(ds, name, ranked, custom, valid)).findFirst().orElse(null);
	}

	/**
	 * The enabled switch is ignored, so disabled entries still match. A null name on the config
	 * throws a NullPointerException.
	 */
	public static boolean match(DictionaryConfiguration config, String name, boolean ranked, boolean custom,
			boolean valid) {
		return config.getName().equals(name) && config.getRanked() == ranked && config.getCustom() == custom
				&& config.getValid() == valid;
	}
}
