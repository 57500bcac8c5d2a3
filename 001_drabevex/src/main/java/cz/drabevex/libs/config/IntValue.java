/*
 * Stores a whole number as text, normalized by parsing it as a long.
 */
package cz.drabevex.libs.config;

/**
 * A whole number.
 */
public class IntValue extends ValueType {

	public IntValue(String key, Integer defaultValue) {
		super(key, defaultValue == null ? null : defaultValue.toString());
	}

	public IntValue(String key, IntValue src) {
		super(key, src);
	}

	@Override
	protected String parseValue(String val) throws ConfigValueFormatException {
		// Blank input becomes an empty string rather than an error.
		String v = val.trim();
		if (v.isEmpty()) {
			return v;
		}
		try {
			// The round trip through long stores " 042 " as "42" and "+7" as "7"; numbers beyond
			// the long range fail with a format error.
			return Long.toString(Long.parseLong(v));
		} catch (NumberFormatException e) {
			throw new ConfigValueFormatException(getKey(), "Invalid number '" + val + "' of '" + getKey() + "'!");
		}
	}

	@Override
	public String getTypeName() {
		return "Integer";
	}

	@Override
	public ValueType copy(String newKey) {
		return new IntValue(newKey, this);
	}
}
