package cz.drabevex.libs.util;

/**
 * Values of enumerations whose items are stored objects (domains, users, user tags): the stored
 * value is the object's numeric id.
 */
public final class EnumValueUtil {

	private EnumValueUtil() {
	}

	/**
	 * The value as it is stored: trimmed.
	 */
	public static String parseEnumValue(String val) {
		return val == null ? null : val.trim();
	}

	/**
	 * The id held by the value; null when the value is empty or not a number.
	 */
	public static Integer parseEnumId(String val) {
		String v = parseEnumValue(val);
		if (v == null || v.isEmpty()) return null;
		try {
			return Integer.valueOf(v);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
