package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

/**
 * A configuration (or a form): named sections of typed values kept as a .properties file. Values
 * of plain sections are stored under their bare keys, values of instances made from a section
 * template under "template_instance_key", with the instance names listed in "template_instances".
 */
public class Config {

	static final String DEFAULT_RESOURCE_PREFIX = "cfg.";
	private static final String INSTANCES_SUFFIX = "_instances";

	private final String resourcePrefix;
	private final Map<String, ConfigSection> sections = new LinkedHashMap<>();
	private final Map<String, ConfigSection> templates = new LinkedHashMap<>();
	private final Map<String, ConfigSection> keyIndex = new HashMap<>();
	private final Properties props = new Properties();
	private Properties origProps = new Properties();
	private final Set<String> modifiedSections = new LinkedHashSet<>();
	private boolean modified;
	private ResourceBundle messages;

	public Config() {
		this(DEFAULT_RESOURCE_PREFIX);
	}

	public Config(String resourcePrefix) {
		this.resourcePrefix = resourcePrefix;
	}

	public String getResourcePrefix() {
		return resourcePrefix;
	}

	public void setMessages(ResourceBundle messages) {
		this.messages = messages;
	}

	public ResourceBundle getMessages() {
		return messages;
	}

	// ---- sections

	public ConfigSection newSection(String key) {
		return newSection(key, null, null);
	}

	public ConfigSection newSection(String key, String title, String description) {
		ConfigSection cs = new ConfigSection(key, this, null, null, false, title, description);
		sections.put(key, cs);
		return cs;
	}

	public ConfigSection newSectionTemplate(String key) {
		ConfigSection cs = new ConfigSection(key, this, null, null, true, null, null);
		templates.put(key, cs);
		sections.put(key, cs);
		return cs;
	}

	/** A new instance of the template, named instanceID, with default values. */
	public ConfigSection newSectionFromTemplate(String templateKey, String instanceID) {
		ConfigSection template = templates.get(templateKey);
		if (template == null) {
			throw new IllegalArgumentException("Unknown section template '" + templateKey + "'!");
		}
		ConfigSection cs = template.newInstance(instanceID);
		sections.put(cs.getKey(), cs);
		storeInstanceList(templateKey);
		modified(cs);
		return cs;
	}

	public void removeSection(String sectionId) throws ConfigInvalidException {
		ConfigSection cs = sections.get(sectionId);
		if (cs == null || cs.getSrcTemplate() == null) {
			throw new ConfigInvalidException("Section '" + sectionId + "' is not a section instance!");
		}
		cs.clearValues();
		sections.remove(sectionId);
		storeInstanceList(cs.getSrcTemplate().getKey());
		modified(cs);
	}

	public ConfigSection getSection(String sectionId) {
		return sections.get(sectionId);
	}

	public List<ConfigSection> getSections() {
		return new ArrayList<>(sections.values());
	}

	public List<ConfigSection> getInstances(String templateKey) {
		List<ConfigSection> ret = new ArrayList<>();
		for (ConfigSection cs : sections.values()) {
			if (cs.getSrcTemplate() != null && cs.getSrcTemplate().getKey().equals(templateKey)) {
				ret.add(cs);
			}
		}
		return ret;
	}

	public ConfigSection getInstance(String templateKey, String instanceID) {
		for (ConfigSection cs : getInstances(templateKey)) {
			if (cs.getInstanceID().equals(instanceID)) {
				return cs;
			}
		}
		return null;
	}

	/** Whether an instance of the template holds value under key. */
	public boolean hasInstanceWith(String templateKey, String key, String value) {
		for (ConfigSection cs : getInstances(templateKey)) {
			if (value != null && value.equals(cs.get(key))) {
				return true;
			}
		}
		return false;
	}

	void register(String key, ConfigSection cs) {
		keyIndex.put(key, cs);
	}

	private void storeInstanceList(String templateKey) {
		List<String> ids = new ArrayList<>();
		for (ConfigSection cs : getInstances(templateKey)) {
			ids.add(cs.getInstanceID());
		}
		if (ids.isEmpty()) {
			props.remove(templateKey + INSTANCES_SUFFIX);
		} else {
			props.setProperty(templateKey + INSTANCES_SUFFIX, Multivalue.make(ids, ','));
		}
	}

	void modified(ConfigSection cs) {
		modified = true;
		modifiedSections.add(cs.getSrcTemplate() != null ? cs.getSrcTemplate().getKey() : cs.getKey());
	}

	/** Fills every value not set yet with its default. */
	public void init() {
		for (ConfigSection cs : sections.values()) {
			if (!cs.isTemplate()) {
				for (ConfigValue v : cs.getValues()) {
					String val = cs.get(v.getKey());
					if (val != null) {
						props.setProperty(cs.getPrefix() + v.getKey(), val);
					}
				}
			}
		}
	}

	/** Drops all values and section instances; the sections keep their defaults. */
	public void clear() {
		for (ConfigSection cs : new ArrayList<>(sections.values())) {
			cs.clearValues();
			if (cs.getSrcTemplate() != null) {
				sections.remove(cs.getKey());
			}
		}
		props.clear();
		origProps = new Properties();
		modifiedSections.clear();
	}

	// ---- values

	public ConfigValue getValue(String key) {
		ConfigSection cs = keyIndex.get(key);
		return cs != null ? cs.getValue(key) : null;
	}

	public String get(String key) {
		ConfigSection cs = keyIndex.get(key);
		return cs != null ? cs.get(key) : null;
	}

	public String get(String key, char[] password) throws GeneralSecurityException {
		ConfigSection cs = keyIndex.get(key);
		return cs != null ? cs.get(key, password) : null;
	}

	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(ConfigValues.trim(get(key)));
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return getOptionalBoolean(key, defaultValue);
	}

	public boolean getOptionalBoolean(String key, boolean defaultValue) {
		String s = ConfigValues.trim(get(key));
		return s == null || s.isEmpty() ? defaultValue : Boolean.parseBoolean(s);
	}

	public int getInt(String key) {
		String s = ConfigValues.trim(get(key));
		if (s == null || s.isEmpty()) {
			throw new IllegalStateException("Missing value of '" + key + "'!");
		}
		return Integer.parseInt(s);
	}

	/** The number, or null when the value is empty; a value that is no number is refused. */
	public Integer getIntValue(String key) throws ConfigValueException {
		String s = ConfigValues.trim(get(key));
		try {
			return s == null || s.isEmpty() ? null : Integer.valueOf(s);
		} catch (NumberFormatException e) {
			throw new ConfigValueException(key, "Invalid number '" + s + "' of '" + key + "'!");
		}
	}

	public Long getLong(String key) {
		String s = ConfigValues.trim(get(key));
		return s == null || s.isEmpty() ? null : Long.valueOf(s);
	}

	public <E extends Enum<E>> E getEnum(String key, Class<E> enumClass) {
		String s = ConfigValues.trim(get(key));
		return s == null || s.isEmpty() ? null : Enum.valueOf(enumClass, s);
	}

	/** The value as a constant of the default's enum; the default when it is not set. */
	public <E extends Enum<E>> E getEnum(String key, E defaultValue) {
		E e = getEnum(key, defaultValue.getDeclaringClass());
		return e != null ? e : defaultValue;
	}

	public List<String> getValues(String key) {
		ConfigSection cs = keyIndex.get(key);
		return cs != null ? cs.getValues(key) : Collections.emptyList();
	}

	/** The values of a multivalue as a set that ignores case. */
	public Set<String> getValueSet(String key) {
		Set<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		set.addAll(getValues(key));
		return set;
	}

	/** The values of a multivalue as a set that tells case apart. */
	public Set<String> getCaseExactValueSet(String key) {
		return new LinkedHashSet<>(getValues(key));
	}

	/**
	 * The values of all encrypted fields decrypted with password, by their keys in the
	 * properties; a value that does not decrypt with it is left out.
	 */
	public Map<String, String> getValues(char[] password) {
		Map<String, String> ret = new LinkedHashMap<>();
		for (ConfigSection cs : sections.values()) {
			if (cs.isTemplate()) {
				continue;
			}
			for (ConfigValue v : cs.getValues()) {
				if (v.getType() instanceof EncryptedValue) {
					try {
						ret.put(cs.getPrefix() + v.getKey(), cs.get(v.getKey(), password));
					} catch (GeneralSecurityException e) {
						// not readable with this password
					}
				}
			}
		}
		return ret;
	}

	public void set(String key, String value) throws ConfigValueException {
		ConfigSection cs = keyIndex.get(key);
		if (cs == null) {
			throw new ConfigValueException(key, "Unknown configuration key '" + key + "'!");
		}
		cs.set(key, value);
	}

	/** Sets a value given as a number, a boolean or other object, by its text. */
	public void set(String key, Object value) throws ConfigValueException {
		set(key, value == null ? null : value.toString());
	}

	public void set(String key, String value, char[] password) throws ConfigValueException {
		ConfigSection cs = keyIndex.get(key);
		if (cs == null) {
			throw new ConfigValueException(key, "Unknown configuration key '" + key + "'!");
		}
		cs.set(key, value, password);
	}

	/**
	 * Sets the values of a section. Values given for a section template make a new instance,
	 * named by the value under the template's instance ID key.
	 */
	public void set(String sectionId, ConfigValues values, Messages msg) throws ConfigValueException {
		ConfigSection cs = sections.get(sectionId);
		if (cs == null) {
			throw new ConfigValueException(sectionId, "Unknown configuration section '" + sectionId + "'!");
		}
		if (cs.isTemplate()) {
			String id = values.get(cs.getInstanceIDKey());
			ConfigSection existing = getInstance(sectionId, id);
			cs = existing != null ? existing : newSectionFromTemplate(sectionId, id);
		}
		cs.set(values, msg);
	}

	public boolean validate(String sectionId, ConfigValues values, Messages msg) {
		ConfigSection cs = sections.get(sectionId);
		if (cs == null) {
			msg.addError("Unknown configuration section '" + sectionId + "'!");
			return false;
		}
		return cs.validate(this, values, msg);
	}

	/** Validates the stored values of every section; checks that connect to a server are left to saving a section. */
	public boolean validate() {
		return validate(new Messages());
	}

	public boolean validate(Messages msg) {
		boolean valid = true;
		for (ConfigSection cs : sections.values()) {
			// A section encrypted with a section password is checked only when its values are
			// given in plain text together with that password.
			if (cs.isTemplate() || cs.getEncryptionPasswordKey() != null) {
				continue;
			}
			Map<String, Object> vals = new LinkedHashMap<>();
			for (ConfigValue v : cs.getValues()) {
				String s = cs.get(v.getKey());
				if (s != null) {
					vals.put(v.getKey(), s);
				}
			}
			valid &= cs.validate(this, new ConfigValues(this, cs, vals).stored(), msg);
		}
		return valid;
	}

	/** The password given with the values of a section that has encrypted fields, else null. */
	public char[] getEncryptionPassword(String sectionId, ConfigValues values, Messages msg) {
		ConfigSection cs = sections.get(sectionId);
		if (cs == null || cs.getEncryptionPasswordKey() == null || !values.contains(cs.getEncryptionPasswordKey())) {
			return null;
		}
		return cs.encryptionPassword(values);
	}

	/** Re-encrypts every encrypted value with a new password. */
	public void setPassword(char[] oldPassword, char[] newPassword) throws GeneralSecurityException, ConfigValueException {
		for (ConfigSection cs : sections.values()) {
			if (!cs.isTemplate()) {
				cs.changePassword(oldPassword, newPassword);
			}
		}
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
		if (!modified) {
			modifiedSections.clear();
		}
	}

	public Set<String> getModifiedSections() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(modifiedSections));
	}

	// ---- properties

	public Properties getConfigProperties() {
		return props;
	}

	/** The properties as they were last loaded, keys not known to this configuration included. */
	public Properties getOriginalConfigProperties() {
		return origProps;
	}

	/**
	 * Loads values: each known value is read (missing ones get their defaults) and checked, and
	 * an instance is made for each name listed under "template_instances".
	 */
	public void load(Properties properties) throws ConfigValueException {
		clear();
		origProps = new Properties();
		origProps.putAll(properties);
		for (ConfigSection template : templates.values()) {
			for (String id : Multivalue.parse(properties.getProperty(template.getKey() + INSTANCES_SUFFIX), ',')) {
				if (!id.isEmpty() && getInstance(template.getKey(), id) == null) {
					ConfigSection cs = template.newInstance(id);
					sections.put(cs.getKey(), cs);
				}
			}
			storeInstanceList(template.getKey());
		}
		// The values are taken over as given first, so that a configuration that fails the checks
		// below still shows what the file holds (its configVersion above all).
		for (ConfigSection cs : sections.values()) {
			if (!cs.isTemplate()) {
				cs.readRaw(properties);
			}
		}
		for (ConfigSection cs : sections.values()) {
			if (!cs.isTemplate()) {
				cs.readFrom(properties);
			}
		}
		modified = false;
	}

	/** Loads the file if it exists; returns whether it did. */
	public boolean load(String path) throws ConfigValueException, IOException {
		File f = new File(path);
		if (!f.isFile()) {
			return false;
		}
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		load(p);
		return true;
	}

	/** The values of all sections, as the properties file holds them. */
	public Properties makeProperties() {
		Properties out = new Properties();
		for (ConfigSection cs : sections.values()) {
			if (!cs.isTemplate()) {
				cs.writeTo(out);
			}
		}
		for (String t : templates.keySet()) {
			String ids = props.getProperty(t + INSTANCES_SUFFIX);
			if (ids != null) {
				out.setProperty(t + INSTANCES_SUFFIX, ids);
			}
		}
		return out;
	}

	/** Writes the values to a properties file (UTF-8), section by section. */
	public void save(String path) {
		Properties out = makeProperties();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			for (String t : templates.keySet()) {
				writeLine(w, t + INSTANCES_SUFFIX, out);
			}
			for (ConfigSection cs : sections.values()) {
				if (cs.isTemplate()) {
					continue;
				}
				w.write("# " + cs.getKey() + "\n");
				for (ConfigValue v : cs.getValues()) {
					writeLine(w, cs.getPrefix() + v.getKey(), out);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write configuration to " + path, e);
		}
	}

	private static void writeLine(Writer w, String key, Properties out) throws IOException {
		String val = out.getProperty(key);
		if (val != null) {
			w.write(escape(key, true) + "=" + escape(val, false) + "\n");
		}
	}

	private static String escape(String s, boolean isKey) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\f': sb.append("\\f"); break;
			case '=': case ':': case '#': case '!':
				sb.append('\\').append(c);
				break;
			case ' ':
				sb.append(isKey || i == 0 ? "\\ " : " ");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The instance IDs of the template's instances, in section order. */
	public List<String> getInstanceIDs(String templateKey) {
		List<String> ret = new ArrayList<>();
		for (ConfigSection cs : getInstances(templateKey)) {
			ret.add(cs.getInstanceID());
		}
		return ret;
	}
}
