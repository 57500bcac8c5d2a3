package cz.drabevex.libs.util;

import cz.drabevex.libs.config.ConfigValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Null-safe tests and conversions of plain values (strings, flags, numbers and record ids).
 */
public final class ValueUtil {

	private ValueUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static boolean isEqual(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static boolean isNotEqual(Object a, Object b) {
		return !isEqual(a, b);
	}

	public static boolean isTrue(Boolean b) {
		return Boolean.TRUE.equals(b);
	}

	/** Only an explicit false; null is neither true nor false. */
	public static boolean isFalse(Boolean b) {
		return Boolean.FALSE.equals(b);
	}

	public static boolean isNotTrue(Boolean b) {
		return !isTrue(b);
	}

	/** null counts as zero (a record not stored yet). */
	public static boolean isZero(Number n) {
		return n == null || n.longValue() == 0;
	}

	public static boolean isNotZero(Number n) {
		return !isZero(n);
	}

	/** A stored record id is a positive number. */
	public static boolean isValidID(Number id) {
		return id != null && id.longValue() > 0;
	}

	public static boolean isNotValidID(Number id) {
		return !isValidID(id);
	}

	public static int toInt(Number n, int def) {
		return n == null ? def : n.intValue();
	}

	public static String trimToEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	public static String trimToNull(String s) {
		String t = trimToEmpty(s);
		return t.isEmpty() ? null : t;
	}

	/**
	 * Escapes the backslash (the delimiter of DOMAIN\NAME) and the escape character '%' so that
	 * the result holds no backslash; unescape gives the value back.
	 */
	public static String escape(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c == '%') sb.append("%25");
			else if (c == '\\') sb.append("%5C");
			else sb.append(c);
		}
		return sb.toString();
	}

	public static String unescape(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				String code = s.substring(i + 1, i + 3);
				if (code.equals("25")) { sb.append('%'); i += 2; continue; }
				if (code.equalsIgnoreCase("5C")) { sb.append('\\'); i += 2; continue; }
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The current values of the given configuration values by key, in order; unset values are left
	 * out.
	 */
	public static Map<String, String> valuesToProperties(List<ConfigValue> values) {
		Map<String, String> props = new LinkedHashMap<>();
		for (ConfigValue v : values) {
			String value = v.getSection().get(v.getKey());
			if (value != null) {
				props.put(v.getKey(), value);
			}
		}
		return props;
	}
}
