package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A section of the configuration: its fields, their validators and their values. A plain section
 * keeps its values under the bare keys; an instance made from a section template keeps them under
 * "template_instance_key". A section made on its own (new ConfigSection(key)) is the schema of
 * the objects held by one field.
 */
public class ConfigSection {

	private final String key;
	private final Config config;
	private final ConfigSection srcTemplate;
	private final String instanceID;
	private final boolean template;
	private final String title;
	private final String description;
	private final Properties ownValues = new Properties();
	private final Map<String, ConfigValue> values = new LinkedHashMap<>();
	private final List<ConfigFieldSet> fieldSets = new ArrayList<>();
	private final List<ConfigValidator> validators = new ArrayList<>();
	private final List<ConfigValuesProcessor> beforeSetCallbacks = new ArrayList<>();
	private final List<ConfigValuesProcessor> beforeValidateCallbacks = new ArrayList<>();
	private String instanceIDKey;
	private String encryptionPasswordKey;
	private boolean nestedResourceKeys;
	private boolean exitValidationAfterFirstError;

	public ConfigSection(String key) {
		this(key, null, null, null, false, null, null);
	}

	ConfigSection(String key, Config config, ConfigSection srcTemplate, String instanceID, boolean template, String title, String description) {
		this.key = key;
		this.config = config;
		this.srcTemplate = srcTemplate;
		this.instanceID = instanceID;
		this.template = template;
		this.title = title;
		this.description = description;
	}

	/** A new instance of this template named instanceID. */
	ConfigSection newInstance(String instanceID) {
		ConfigSection cs = new ConfigSection(key + "_" + instanceID, config, this, instanceID, false, title, description);
		for (ConfigValue v : values.values()) {
			ConfigValue copy = v.copy();
			copy.section = cs;
			cs.values.put(v.getKey(), copy);
		}
		for (ConfigFieldSet fs : fieldSets) {
			cs.fieldSets.add(fs.copy());
		}
		cs.validators.addAll(validators);
		cs.beforeSetCallbacks.addAll(beforeSetCallbacks);
		cs.beforeValidateCallbacks.addAll(beforeValidateCallbacks);
		cs.instanceIDKey = instanceIDKey;
		cs.encryptionPasswordKey = encryptionPasswordKey;
		cs.nestedResourceKeys = nestedResourceKeys;
		cs.exitValidationAfterFirstError = exitValidationAfterFirstError;
		return cs;
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public boolean isTemplate() {
		return template;
	}

	public ConfigSection getSrcTemplate() {
		return srcTemplate;
	}

	public String getInstanceID() {
		return instanceID;
	}

	public void setInstanceIDKey(String instanceIDKey) {
		this.instanceIDKey = instanceIDKey;
	}

	public String getInstanceIDKey() {
		return instanceIDKey;
	}

	public void setEncryptionPasswordKey(String encryptionPasswordKey) {
		this.encryptionPasswordKey = encryptionPasswordKey;
	}

	public String getEncryptionPasswordKey() {
		return encryptionPasswordKey;
	}

	public void setNestedResourceKeys(boolean nestedResourceKeys) {
		this.nestedResourceKeys = nestedResourceKeys;
	}

	public String getResourcePrefix() {
		String prefix = config != null ? config.getResourcePrefix() : Config.DEFAULT_RESOURCE_PREFIX;
		return nestedResourceKeys ? prefix + key + "." : prefix;
	}

	public void setExitValidationAfterFirstError(boolean exit) {
		this.exitValidationAfterFirstError = exit;
	}

	/** The prefix of this section's keys in the properties. */
	public String getPrefix() {
		return srcTemplate != null ? key + "_" : "";
	}

	// ---- schema

	public ConfigValue add(ConfigValue value) {
		value.section = this;
		values.put(value.getKey(), value);
		if (config != null && srcTemplate == null && !template) {
			config.register(value.getKey(), this);
		}
		return value;
	}

	public ConfigValue add(String key) {
		return add(new ConfigValue(key, new StringValue(key, (String) null)));
	}

	public ConfigValue add(String key, String defaultValue) {
		return add(new ConfigValue(key, new StringValue(key, defaultValue)));
	}

	public ConfigValue add(String key, int defaultValue) {
		return add(new ConfigValue(key, new IntValue(key, defaultValue)));
	}

	public ConfigValue add(String key, boolean defaultValue) {
		return add(new ConfigValue(key, new BooleanValue(key, defaultValue)));
	}

	public <E extends Enum<E>> ConfigValue add(String key, E defaultValue) {
		return add(new ConfigValue(key, new EnumValue(key, null, defaultValue.getDeclaringClass(), defaultValue, null)));
	}

	public <E extends Enum<E>> ConfigValue add(String key, E defaultValue, Collection<E> allowed) {
		return add(new ConfigValue(key, new EnumValue(key, null, defaultValue.getDeclaringClass(), defaultValue, allowed)));
	}

	public <E extends Enum<E>> ConfigValue add(String key, Class<E> enumClass) {
		return add(new ConfigValue(key, new EnumValue(key, null, enumClass, null, null)));
	}

	public <E extends Enum<E>> ConfigValue add(String key, Class<E> enumClass, E defaultValue) {
		return add(new ConfigValue(key, new EnumValue(key, null, enumClass, defaultValue, null)));
	}

	public <E extends Enum<E>> ConfigValue add(String key, String typeName, E defaultValue) {
		return add(new ConfigValue(key, new EnumValue(key, typeName, defaultValue.getDeclaringClass(), defaultValue, null)));
	}

	public <E extends Enum<E>> ConfigValue add(String key, String typeName, Class<E> enumClass) {
		return add(new ConfigValue(key, new EnumValue(key, typeName, enumClass, null, null)));
	}

	/** An encrypted value whose default is encrypted with the given password. */
	public ConfigValue add(String key, String defaultValue, char[] password) {
		return add(new ConfigValue(key, new EncryptedValue(key, defaultValue, password)));
	}

	public ConfigValue add(String key, ValueType type) {
		return add(new ConfigValue(key, type.getKey().equals(key) ? type : type.copy(key)));
	}

	public ConfigValue add(String key, EnumSource source) {
		return add(new ConfigValue(key, new EnumValue(key, source)));
	}

	public ConfigValue add(String key, FileProvider provider) {
		return add(new ConfigValue(key, new FileValue(key, provider)));
	}

	/** A value holding JSON objects shaped by schema and read as objectClass. */
	public ConfigValue add(String key, ConfigSection schema, Class<?> objectClass) {
		return add(new ConfigValue(key, new StringValue(key, (String) null), schema, objectClass));
	}

	public ConfigValue addEncrypted(String key, String defaultValue) {
		return add(new ConfigValue(key, new EncryptedValue(key, defaultValue, new char[0])));
	}

	public ConfigFieldSet addFieldSet(String label) {
		ConfigFieldSet fs = new ConfigFieldSet(label, values.size());
		fieldSets.add(fs);
		return fs;
	}

	public List<ConfigFieldSet> getFieldSets() {
		return fieldSets;
	}

	public void addValidator(ConfigValidator validator) {
		validators.add(validator);
	}

	public List<ConfigValidator> getValidators() {
		return Collections.unmodifiableList(validators);
	}

	public void addBeforeSetCallback(ConfigValuesProcessor processor) {
		beforeSetCallbacks.add(processor);
	}

	public void addBeforeValidateCallback(ConfigValuesProcessor processor) {
		beforeValidateCallbacks.add(processor);
	}

	public List<ConfigValue> getValues() {
		return new ArrayList<>(values.values());
	}

	public ConfigValue getValue(String key) {
		return values.get(key);
	}

	public boolean hasValue(String key) {
		return values.containsKey(key);
	}

	// ---- values

	private Properties store() {
		return config != null ? config.getConfigProperties() : ownValues;
	}

	/** The stored string of a value: as set or loaded, else its default. */
	public String get(String key) {
		ConfigValue v = values.get(key);
		if (v == null) {
			return null;
		}
		Properties p = store();
		String raw = p.getProperty(getPrefix() + key);
		if (raw == null) {
			try {
				raw = v.getType().parseValue(this, p, getPrefix(), false);
			} catch (ConfigValueMissingException e) {
				raw = null;
			}
			if (raw != null && v.getType() instanceof EncryptedValue) {
				// keep the encrypted default so that it reads the same each time
				p.setProperty(getPrefix() + key, raw);
			}
		}
		return raw;
	}

	/** The value of an encrypted field, decrypted with password. */
	public String get(String key, char[] password) throws GeneralSecurityException {
		String raw = get(key);
		ConfigValue v = values.get(key);
		if (v != null && v.getType() instanceof EncryptedValue) {
			return ((EncryptedValue) v.getType()).decrypt(raw, password);
		}
		return raw;
	}

	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(ConfigValues.trim(get(key)));
	}

	public int getInt(String key) {
		String s = ConfigValues.trim(get(key));
		return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	public Long getLong(String key) {
		String s = ConfigValues.trim(get(key));
		return s == null || s.isEmpty() ? null : Long.valueOf(s);
	}

	public List<String> getValues(String key) {
		ConfigValue v = values.get(key);
		if (v == null) {
			return null;
		}
		return Multivalue.parse(get(key), v.getSeparator());
	}

	/** The stored values were checked when the section was loaded, so a format error here is a bug. */
	public <T> List<T> getObjects(String key, Class<T> cls) {
		try {
			return ConfigValues.toObjects(key, getValues(key), cls);
		} catch (ConfigValueFormatException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Sets one value given in its stored (for encrypted fields: encrypted) form. */
	public void set(String key, String value) throws ConfigValueException {
		ConfigValue v = values.get(key);
		if (v == null) {
			throw new ConfigValueException(key, "Unknown configuration key '" + key + "'!");
		}
		Properties p = store();
		if (value == null) {
			p.remove(getPrefix() + key);
			v.getType().setValue(null);
		} else {
			String val = v.getType() instanceof EncryptedValue ? value : v.getType().checkValue(value);
			p.setProperty(getPrefix() + key, val);
			v.getType().setValue(val);
		}
		if (config != null) {
			config.modified(this);
		}
	}

	/** Sets one encrypted value, encrypting it with password. */
	public void set(String key, String value, char[] password) throws ConfigValueException {
		ConfigValue v = values.get(key);
		if (v != null && v.getType() instanceof EncryptedValue) {
			try {
				value = ((EncryptedValue) v.getType()).encrypt(value, password);
			} catch (GeneralSecurityException e) {
				throw new ConfigValueException(key, "Cannot encrypt value: " + e.getMessage());
			}
		}
		set(key, value);
	}

	/**
	 * Sets the values given (after the before-set callbacks ran). Values of encrypted fields are
	 * encrypted with the password given under the section's encryption password key, so are the
	 * defaults of encrypted fields not given and not stored yet.
	 */
	public void set(ConfigValues newValues, Messages msg) throws ConfigValueException {
		for (ConfigValuesProcessor p : beforeSetCallbacks) {
			p.process(newValues, msg);
		}
		char[] password = encryptionPassword(newValues);
		for (ConfigValue v : values.values()) {
			boolean given = newValues.contains(v.getKey());
			if (!given && !(v.getType() instanceof EncryptedValue && store().getProperty(getPrefix() + v.getKey()) == null)) {
				continue;
			}
			String val = given ? newValues.getString(v.getKey(), v.getSeparator()) : v.getType().getDefaultValue();
			if (v.getType() instanceof EncryptedValue) {
				set(v.getKey(), val, password);
			} else {
				set(v.getKey(), val);
			}
		}
	}

	char[] encryptionPassword(ConfigValues vals) {
		if (encryptionPasswordKey == null || !vals.contains(encryptionPasswordKey)) {
			return new char[0];
		}
		String pwd = vals.getString(encryptionPasswordKey, Multivalue.DEFAULT_SEPARATOR);
		return pwd == null ? new char[0] : pwd.toCharArray();
	}

	/**
	 * Checks values to be set into this section, each value not given taken as stored: the
	 * before-validate callbacks, the format of each value, then the validators in their order.
	 */
	public boolean validate(Config cfg, ConfigValues vals, Messages msg) {
		// A value not given keeps its stored one (set() leaves it), so the validators see that one.
		for (ConfigValue v : values.values()) {
			if (!vals.contains(v.getKey()) && !(v.getType() instanceof EncryptedValue) && get(v.getKey()) != null) {
				vals.set(v.getKey(), get(v.getKey()));
			}
		}
		for (ConfigValuesProcessor p : beforeValidateCallbacks) {
			p.process(vals, msg);
		}
		boolean valid = true;
		for (ConfigValue v : values.values()) {
			if (!vals.contains(v.getKey()) || v.getType() instanceof EncryptedValue) {
				continue;
			}
			try {
				String s = vals.getString(v.getKey(), v.getSeparator());
				if (v.isMultivalue() && v.getSchema() == null) {
					for (String item : Multivalue.parse(s, v.getSeparator())) {
						v.getType().checkValue(item);
					}
				} else {
					v.getType().checkValue(s);
				}
				if (v.getType() instanceof FileValue && s != null && !s.isEmpty()
						&& !((FileValue) v.getType()).getProvider().exists(this, s)) {
					msg.addError(v.getKey(), "File '" + s + "' not found!").t("cfg.err.filenotfound", s);
					valid = false;
				}
			} catch (ConfigValueFormatException e) {
				msg.addError(v.getKey(), e.getMessage()).t(e.getLocalizedMessage());
				valid = false;
			}
		}
		if (!valid && exitValidationAfterFirstError) {
			return false;
		}
		for (ConfigValidator validator : validators) {
			if (!validator.validate(cfg, this, vals, msg)) {
				valid = false;
				if (exitValidationAfterFirstError) {
					break;
				}
			}
		}
		return valid && !msg.contains(Message.Severity.ERROR);
	}

	/** The stored values of this section, as the properties file holds them. */
	void writeTo(Properties out) {
		for (ConfigValue v : values.values()) {
			String val = get(v.getKey());
			if (val != null) {
				out.setProperty(getPrefix() + v.getKey(), val);
			}
		}
	}

	/** Takes over this section's values from props as they are, without any check. */
	void readRaw(Properties props) {
		Properties p = store();
		for (ConfigValue v : values.values()) {
			String val = props.getProperty(getPrefix() + v.getKey());
			if (val != null) {
				p.setProperty(getPrefix() + v.getKey(), val);
			}
		}
	}

	/** Reads this section's values from props into the configuration. */
	void readFrom(Properties props) throws ConfigValueException {
		Properties p = store();
		for (ConfigValue v : values.values()) {
			String val = v.getType().parseValue(this, props, getPrefix(), v.isRequired() && !v.isOptional());
			if (val == null) {
				p.remove(getPrefix() + v.getKey());
				continue;
			}
			if (!(v.getType() instanceof EncryptedValue)) {
				if (v.isMultivalue()) {
					for (String item : Multivalue.parse(val, v.getSeparator())) {
						v.getType().checkValue(item);
					}
				} else {
					val = v.getType().checkValue(val);
				}
			}
			p.setProperty(getPrefix() + v.getKey(), val);
			v.getType().setValue(val);
		}
	}

	void clearValues() {
		Properties p = store();
		for (ConfigValue v : values.values()) {
			p.remove(getPrefix() + v.getKey());
			v.getType().setValue(null);
		}
	}

	/** Re-encrypts the encrypted values of this section with a new password. */
	void changePassword(char[] oldPassword, char[] newPassword) throws GeneralSecurityException, ConfigValueException {
		for (ConfigValue v : values.values()) {
			if (v.getType() instanceof EncryptedValue) {
				EncryptedValue ev = (EncryptedValue) v.getType();
				set(v.getKey(), ev.encrypt(ev.decrypt(get(v.getKey()), oldPassword), newPassword));
			}
		}
	}

}
