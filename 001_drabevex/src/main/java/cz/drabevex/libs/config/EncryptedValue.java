/*
 * Holds a configuration value stored as ciphertext made by ConfigCrypto. When the property is
 * absent and a default exists, parseValue encrypts the plain default with the default password
 * before storing it, so a default-filled value has the same form as a stored one. encrypt and
 * decrypt pass straight through to ConfigCrypto with a password the caller gives.
 */
package cz.drabevex.libs.config;

import java.security.GeneralSecurityException;
import java.util.Properties;

/**
 * A text value kept encrypted with the configuration password. Its default is encrypted with the
 * default (empty unless given) password when the value is first filled.
 */
public class EncryptedValue extends ValueType {

	private final char[] defaultPassword;

	public EncryptedValue(String key) {
		this(key, "", new char[0]);
	}

	public EncryptedValue(String key, String defaultValue, char[] defaultPassword) {
		super(key, defaultValue);
		// A null password becomes an empty array. The clone keeps later changes to the caller's
		// array from reaching this value.
		this.defaultPassword = defaultPassword == null ? new char[0] : defaultPassword.clone();
	}

	public EncryptedValue(String key, EncryptedValue src) {
		super(key, src);
		this.defaultPassword = src.defaultPassword;
	}

	@Override
	public String parseValue(ConfigSection cs, Properties config, String prefix, boolean required) throws ConfigValueMissingException {
		String val = config.getProperty(prefix + getKey());
		if (val == null) {
			if (hasDefaultValue()) {
				// The default is encrypted on every parse that falls back to it. Any
				// GeneralSecurityException is rethrown as IllegalStateException by encryptDefault.
				val = encryptDefault(getDefaultValue());
			} else if (required) {
				throw new ConfigValueMissingException(getKey());
			}
		}
		setValue(val);
		return val;
	}

	private String encryptDefault(String plain) {
		try {
			return ConfigCrypto.encrypt(plain, defaultPassword);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot encrypt default value of '" + getKey() + "'", e);
		}
	}

	public String encrypt(String plain, char[] password) throws GeneralSecurityException {
		return ConfigCrypto.encrypt(plain, password);
	}

	public String decrypt(String stored, char[] password) throws GeneralSecurityException {
		return ConfigCrypto.decrypt(stored, password);
	}

	@Override
	public String getTypeName() {
		return "Encrypted";
	}

	@Override
	public ValueType copy(String newKey) {
		return new EncryptedValue(newKey, this);
	}
}
