package cz.drabevex.libs.config;

import java.util.Properties;

/**
 * The type of one configuration value: how it is read from the properties, checked and what its
 * default is. Values are kept as the strings written in the properties file.
 */
public abstract class ValueType {

	private final String key;
	private final String defaultValue;
	private String value;

	protected ValueType(String key) {
		this(key, (String) null);
	}

	protected ValueType(String key, String defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	protected ValueType(String key, ValueType src) {
		this.key = key;
		this.defaultValue = src.defaultValue;
	}

	public String getKey() {
		return key;
	}

	/** The same type under another key, used when a section template is instantiated. */
	public abstract ValueType copy(String newKey);

	public boolean hasDefaultValue() {
		return defaultValue != null;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	/** The value last read or set through this type (the stored string form). */
	public Object getValue() {
		return value;
	}

	protected void setValue(String value) {
		this.value = value;
	}

	/**
	 * Reads this value from the properties under prefix + key. A missing value gives the default;
	 * without a default it is an error only when required.
	 */
	public String parseValue(ConfigSection cs, Properties config, String prefix, boolean required) throws ConfigValueMissingException {
		String val = config.getProperty(prefix + key);
		if (val == null) {
			if (hasDefaultValue()) {
				val = getDefaultValue();
			} else if (required) {
				throw new ConfigValueMissingException(key);
			}
		}
		value = val;
		return val;
	}

	/**
	 * Checks a value given as text and returns its stored form.
	 */
	protected String parseValue(String val) throws ConfigValueFormatException {
		return val;
	}

	public String checkValue(String val) throws ConfigValueFormatException {
		if (val == null) {
			return null;
		}
		return parseValue(val);
	}

	/** The name of the editor the web form shows for this type. */
	public String getTypeName() {
		return "String";
	}

	protected static boolean isEmpty(String val) {
		return val == null || val.isEmpty();
	}
}
