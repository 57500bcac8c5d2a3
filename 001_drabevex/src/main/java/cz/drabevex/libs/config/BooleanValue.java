/*
 * Configuration value type that accepts true or false in any case, with blanks around it. It
 * stores the value as lowercase "true" or "false".
 */
package cz.drabevex.libs.config;

/**
 * true or false.
 */
public class BooleanValue extends ValueType {

	public BooleanValue(String key, Boolean defaultValue) {
		super(key, defaultValue == null ? null : defaultValue.toString());
	}

	public BooleanValue(String key, BooleanValue src) {
		super(key, src);
	}

	@Override
	protected String parseValue(String val) throws ConfigValueFormatException {
		String v = val.trim();
		if ("true".equalsIgnoreCase(v)) {
			return "true";
		} else if ("false".equalsIgnoreCase(v) || v.isEmpty()) {
			return "false";
		}
		// Any other text, such as "yes" or "1", is refused, and the exception names the key.
		throw new ConfigValueFormatException(getKey(), "Invalid boolean value '" + val + "' of '" + getKey() + "'!");
	}

	@Override
	public String getTypeName() {
		return "Boolean";
	}

	@Override
	public ValueType copy(String newKey) {
		return new BooleanValue(newKey, this);
	}
}
