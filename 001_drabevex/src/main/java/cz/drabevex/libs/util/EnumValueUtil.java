package cz.drabevex.libs.util;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Values of enumerations whose items are stored objects (domains, users, user tags): the stored
 * value is the object's numeric id. A chosen item may come as the object itself, in JSON
 * ({"id":3,"name":"Sales"}), which stands for its id.
 */
public final class EnumValueUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private EnumValueUtil() {
	}

	/**
	 * The value as it is stored: the "id" of an object in JSON, else the value trimmed.
	 */
	public static String parseEnumValue(String val) {
		if (val == null) return null;
		String v = val.trim();
		if (v.startsWith("{")) {
			try {
				Object id = MAPPER.readValue(v, Map.class).get("id");
				return id == null ? null : id.toString();
			} catch (IOException e) {
				return v;
			}
		}
		return v;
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
