package cz.drabevex.libs.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A titled group of fields of a section: the fields added after it up to the next field set.
 */
public class ConfigFieldSet {

	private final String label;
	private final int start;
	private String description;
	private String type;
	private final Map<String, List<String>> displayConditions = new LinkedHashMap<>();

	ConfigFieldSet(String label, int start) {
		this.label = label;
		this.start = start;
	}

	public String getLabel() {
		return label;
	}

	/** Index of the first field of the set among the section's values. */
	public int getStart() {
		return start;
	}

	public ConfigFieldSet setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public ConfigFieldSet setType(String type) {
		this.type = type;
		return this;
	}

	public String getType() {
		return type;
	}

	public ConfigFieldSet displayIf(String key, String... values) {
		displayConditions.computeIfAbsent(key, k -> new ArrayList<>()).addAll(Arrays.asList(values));
		return this;
	}

	public Map<String, List<String>> getDisplayConditions() {
		return displayConditions;
	}

	ConfigFieldSet copy() {
		ConfigFieldSet fs = new ConfigFieldSet(label, start);
		fs.description = description;
		fs.type = type;
		displayConditions.forEach((k, v) -> fs.displayConditions.put(k, new ArrayList<>(v)));
		return fs;
	}
}
