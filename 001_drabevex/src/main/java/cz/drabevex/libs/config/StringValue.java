/*
 * Plain text with no checks beyond ValueType's; copy keeps the default under the new key.
 */
package cz.drabevex.libs.config;

/**
 * A plain text value.
 */
public class StringValue extends ValueType {

	public StringValue(String key, String defaultValue) {
		super(key, defaultValue);
	}

	public StringValue(String key, StringValue src) {
		super(key, src);
	}

	@Override
	public ValueType copy(String newKey) {
		return new StringValue(newKey, this);
	}
}
