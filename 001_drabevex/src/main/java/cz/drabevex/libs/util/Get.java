package cz.drabevex.libs.util;

import cz.drabevex.libs.config.ConfigValueException;

import java.util.Map;

/**
 * Typed reading of posted form values (a parsed JSON object). A missing or unreadable value is
 * reported as a ConfigValueException on its key.
 */
public final class Get {

	private static final String MISSING = "m:cfg.err.valuemissing";

	private Get() {
	}

	public static String string(Map<String, Object> values, String key) throws ConfigValueException {
		Object v = values.get(key);
		if (v == null) {
			throw new ConfigValueException(key, "Missing value of '" + key + "'!", MISSING);
		}
		return v.toString();
	}

	/** Like string, and an empty or blank value counts as missing. */
	public static String nonEmptyString(Map<String, Object> values, String key) throws ConfigValueException {
		String s = string(values, key);
		if (s.trim().isEmpty()) {
			throw new ConfigValueException(key, "Missing value of '" + key + "'!", MISSING);
		}
		return s;
	}

	/** true for Boolean.TRUE or the text "true" (any case); a missing value is false. */
	public static boolean bool(Map<String, Object> values, String key) {
		Object v = values.get(key);
		return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString().trim());
	}

	public static int integer(Map<String, Object> values, String key) throws ConfigValueException {
		Object v = values.get(key);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		String s = nonEmptyString(values, key).trim();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new ConfigValueException(key, "Value of '" + key + "' is not a number: " + s);
		}
	}
}
