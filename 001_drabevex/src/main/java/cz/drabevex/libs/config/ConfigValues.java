/*
 * Holds the values handed to a section and turns them into the text form stored in the properties:
 * lists are joined by the field's separator, maps are written as JSON, and char arrays become
 * strings. With a section given, each key's field supplies its separator and its type check; with
 * no section the default separator applies and get() checks nothing. getBoolean and getInt go
 * through require(), so an absent value raises a missing error and unreadable text a format error,
 * while getOptional never throws. toObjects reads JSON into objects, and toString hides the values
 * of secret and encrypted fields and of the password key.
 */
package cz.drabevex.libs.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Values handed to a section (from a form or an upgrade) before they are validated and set.
 * A value may be text, a number, a boolean, a list or a JSON object.
 */
public class ConfigValues {

	/**
	 * Unknown properties are ignored, so JSON with extra fields still maps onto the target class.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final Config config;
	private final ConfigSection section;
	private final Map<String, Object> values;
	private boolean stored;

	public ConfigValues(Config config, Map<String, Object> values) {
		this(config, null, values);
	}

	public ConfigValues(Config config, ConfigSection section, Map<String, Object> values) {
		this.config = config;
		this.section = section;
		// The caller's map is copied, so a processor calling set() changes only these values; a
		// null map gives an empty one.
		this.values = values != null ? new LinkedHashMap<>(values) : new LinkedHashMap<>();
	}

	public Config getConfig() {
		return config;
	}

	/** The stored values, checked at start and apply: a check that connects to a server passes them. */
	public boolean isStored() {
		return stored;
	}

	ConfigValues stored() {
		stored = true;
		return this;
	}

	public boolean contains(String key) {
		return values.containsKey(key);
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}

	public Map<String, Object> getValues() {
		// Returns the live map, so changes made through it change these values.
		return values;
	}

	/**
	 * The text of a value, null when it is not given. A value of a field of the section that its
	 * type does not accept is a format error.
	 */
	public String get(String key) throws ConfigValueFormatException, ConfigValueMissingException {
		ConfigValue cv = section != null ? section.getValue(key) : null;
		String s = getString(key, cv != null ? cv.getSeparator() : Multivalue.DEFAULT_SEPARATOR);
		// Multivalue and encrypted fields are not checked here; checkValue's result is discarded
		// and s is returned as given.
		if (s != null && cv != null && !cv.isMultivalue() && !(cv.getType() instanceof EncryptedValue)) {
			cv.getType().checkValue(s);
		}
		return s;
	}

	private String require(String key) throws ConfigValueFormatException, ConfigValueMissingException {
		String s = get(key);
		if (s == null) {
			throw new ConfigValueMissingException(key);
		}
		return s;
	}

	public String getOptional(String key, String defaultValue) {
		String s = getString(key, separator(key));
		return s != null ? s : defaultValue;
	}

	public boolean getBoolean(String key) throws ConfigValueFormatException, ConfigValueMissingException {
		// Trimmed and compared ignoring case: " True " gives true, while "yes" is a format error.
		String s = trim(require(key));
		if ("true".equalsIgnoreCase(s)) {
			return true;
		} else if ("false".equalsIgnoreCase(s)) {
			return false;
		}
		throw new ConfigValueFormatException(key, "Invalid boolean value '" + s + "' of '" + key + "'!");
	}

	public int getInt(String key) throws ConfigValueFormatException, ConfigValueMissingException {
		String s = trim(require(key));
		// A blank value such as "  " counts as missing rather than as a format error; "12a" or
		// "3000000000", which overflows int, is a format error.
		if (s.isEmpty()) {
			throw new ConfigValueMissingException(key);
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new ConfigValueFormatException(key, "Invalid number '" + s + "' of '" + key + "'!");
		}
	}

	public <T> List<T> getObjects(String key, Class<T> cls) throws ConfigValueFormatException {
		Object v = values.get(key);
		List<Object> items = new ArrayList<>();
		// A collection gives one item per element and a single map gives one item; any other value
		// is split as text, e.g. "{...};{...}" with separator ';' gives two items.
		if (v instanceof Collection) {
			items.addAll((Collection<?>) v);
		} else if (v instanceof Map) {
			items.add(v);
		} else if (v != null) {
			items.addAll(Multivalue.parse(v.toString(), separator(key)));
		}
		return toObjects(key, items, cls);
	}

	/** The text form of a value, as it is stored: lists joined by separator, objects as JSON. */
	String getString(String key, char separator) {
		return toText(values.get(key), separator);
	}

	private char separator(String key) {
		ConfigValue cv = section != null ? section.getValue(key) : null;
		return cv != null ? cv.getSeparator() : Multivalue.DEFAULT_SEPARATOR;
	}

	private static String toText(Object v, char separator) {
		if (v == null) {
			return null;
		} else if (v instanceof Collection) {
			List<String> items = new ArrayList<>();
			for (Object o : (Collection<?>) v) {
				// Recursive, so a list of maps becomes JSON texts joined by the separator.
				items.add(toText(o, separator));
			}
			return Multivalue.make(items, separator);
		} else if (v instanceof Map) {
			try {
				return MAPPER.writeValueAsString(v);
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		} else if (v instanceof char[]) {
			return new String((char[]) v);
		}
		return v.toString();
	}

	static <T> List<T> toObjects(String key, List<?> items, Class<T> cls) throws ConfigValueFormatException {
		List<T> ret = new ArrayList<>();
		if (items == null) {
			return ret;
		}
		for (Object item : items) {
			// Null and blank items are skipped, so an empty text gives an empty list rather than
			// an error.
			if (item == null || (item instanceof String && ((String) item).trim().isEmpty())) {
				continue;
			}
			try {
				// Strings are parsed as JSON; maps and other objects from a form are converted
				// directly, and either failure becomes a format error naming the key.
				if (item instanceof String) {
					ret.add(MAPPER.readValue((String) item, cls));
				} else {
					ret.add(MAPPER.convertValue(item, cls));
				}
			} catch (IOException | IllegalArgumentException e) {
				throw new ConfigValueFormatException(key, "Invalid value '" + item + "' of '" + key + "'!");
			}
		}
		return ret;
	}

	static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** The values with those of secret fields left out. */
	@Override
	public String toString() {
		Map<String, Object> shown = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			ConfigValue cv = section != null ? section.getValue(e.getKey()) : null;
			// && binds tighter than ||, so the encryption password key is hidden even when the
			// section has no field of that name.
			boolean secret = cv != null && (cv.isSecret() || cv.getType() instanceof EncryptedValue)
					|| (section != null && e.getKey().equals(section.getEncryptionPasswordKey()));
			shown.put(e.getKey(), secret ? "***" : e.getValue());
		}
		return shown.toString();
	}
}
