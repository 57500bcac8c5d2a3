/*
 * Describes one field of a configuration section: its key, its value type, an optional schema and
 * object class for JSON objects, and the flags and editor hints a form uses to show it. The
 * field's current value is not kept here but in the section named by the section field, which
 * ConfigSection.add sets and which ConfigSection.newInstance sets on each copy. copy() gives every
 * template instance its own type object and its own display-condition lists, so changes made on
 * one instance do not reach the template or other instances.
 */
package cz.drabevex.libs.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One field of a section: its type and how the form shows it. The setters return the value, so
 * that a field is declared in one statement.
 */
public class ConfigValue {

	private final String key;
	private final ValueType type;
	/**
	 * Only the package-private constructor, used by ConfigSection.add(key, schema, objectClass),
	 * sets schema and objectClass; the public constructor leaves both null.
	 */
	private final ConfigSection schema;
	private final Class<?> objectClass;
	/** The section this value was added to, which holds its current value. */
	ConfigSection section;
	private String label;
	private String description;
	private String example;
	private String note;
	private boolean required;
	private boolean optional;
	private boolean hidden;
	private boolean secret;
	private boolean readOnly;
	private boolean multivalue;
	private boolean enumList;
	private boolean disableOnHide;
	/**
	 * ConfigSection and ConfigValues use this character to split and join the text of a multivalue
	 * field.
	 */
	private char separator = Multivalue.DEFAULT_SEPARATOR;
	private String editorType;
	private String editorAttrs;
	private String editorClass;
	private String fieldClass;
	private String itemClass;
	/**
	 * Maps the key of a controlling field to the values it may take; a LinkedHashMap keeps the
	 * keys in the order they were added.
	 */
	private final Map<String, List<String>> displayConditions = new LinkedHashMap<>();
	private final Map<String, Object> attributes = new LinkedHashMap<>();

	public ConfigValue(String key, ValueType type) {
		this(key, type, null, null);
	}

	ConfigValue(String key, ValueType type, ConfigSection schema, Class<?> objectClass) {
		this.key = key;
		this.type = type;
		this.schema = schema;
		this.objectClass = objectClass;
	}

	/** A copy under the same key for an instance made from a section template. */
	ConfigValue copy() {
		// type.copy(key) gives the instance its own type, whose setValue state the template and
		// other instances do not share; schema and objectClass are handed on as the same
		// references.
		ConfigValue v = new ConfigValue(key, type.copy(key), schema, objectClass);
		v.label = label;
		v.description = description;
		v.example = example;
		v.note = note;
		v.required = required;
		v.optional = optional;
		v.hidden = hidden;
		v.secret = secret;
		v.readOnly = readOnly;
		v.multivalue = multivalue;
		v.enumList = enumList;
		v.disableOnHide = disableOnHide;
		v.separator = separator;
		v.editorType = editorType;
		v.editorAttrs = editorAttrs;
		v.editorClass = editorClass;
		v.fieldClass = fieldClass;
		v.itemClass = itemClass;
		// Each list is copied, so displayIf on the copy does not extend the template's list for
		// the same key.
		for (Map.Entry<String, List<String>> e : displayConditions.entrySet()) {
			v.displayConditions.put(e.getKey(), new ArrayList<>(e.getValue()));
		}
		// A shallow copy: the map is new, but the attribute objects are the same ones the template
		// holds.
		v.attributes.putAll(attributes);
		return v;
	}

	public String getKey() {
		return key;
	}

	public ValueType getType() {
		return type;
	}

	/** The schema of the objects this value holds (JSON objects), or null. */
	public ConfigSection getSchema() {
		return schema;
	}

	public ConfigSection getSection() {
		return section;
	}

	public Class<?> getObjectClass() {
		return objectClass;
	}

	/**
	 * Apart from hidden, which setDisplayed clears, no flag can be reset once set;
	 * ConfigSection.readFrom demands a value only when required is set and optional is not.
	 */
	public ConfigValue setRequired() {
		required = true;
		return this;
	}

	public boolean isRequired() {
		return required;
	}

	public ConfigValue setOptional() {
		optional = true;
		return this;
	}

	public boolean isOptional() {
		return optional;
	}

	public ConfigValue setHidden() {
		hidden = true;
		return this;
	}

	public ConfigValue setDisplayed() {
		hidden = false;
		return this;
	}

	public boolean isHidden() {
		return hidden;
	}

	public ConfigValue setSecret() {
		secret = true;
		return this;
	}

	public boolean isSecret() {
		return secret;
	}

	public ConfigValue setReadOnly() {
		readOnly = true;
		return this;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public ConfigValue setMultivalue() {
		multivalue = true;
		return this;
	}

	public boolean isMultivalue() {
		return multivalue;
	}

	/**
	 * Setting enumList also sets multivalue, so the stored text of an enum list is split by the
	 * separator.
	 */
	public ConfigValue setEnumList() {
		enumList = true;
		multivalue = true;
		return this;
	}

	public boolean isEnumList() {
		return enumList;
	}

	public ConfigValue setSeparator(char separator) {
		this.separator = separator;
		return this;
	}

	public ConfigValue setMultiValueSeparator(char separator) {
		return setSeparator(separator);
	}

	public char getSeparator() {
		return separator;
	}

	public ConfigValue setDisableOnHide(boolean disableOnHide) {
		this.disableOnHide = disableOnHide;
		return this;
	}

	public boolean isDisableOnHide() {
		return disableOnHide;
	}

	public ConfigValue setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public ConfigValue setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public ConfigValue setExample(String example) {
		this.example = example;
		return this;
	}

	public String getExample() {
		return example;
	}

	public ConfigValue setNote(String note) {
		this.note = note;
		return this;
	}

	public String getNote() {
		return note;
	}

	public ConfigValue setEditorType(String editorType) {
		this.editorType = editorType;
		return this;
	}

	public String getEditorType() {
		return editorType;
	}

	public ConfigValue setEditorAttrs(String editorAttrs) {
		this.editorAttrs = editorAttrs;
		return this;
	}

	public String getEditorAttrs() {
		return editorAttrs;
	}

	public ConfigValue setEditorClass(String editorClass) {
		this.editorClass = editorClass;
		return this;
	}

	public String getEditorClass() {
		return editorClass;
	}

	public ConfigValue setFieldClass(String fieldClass) {
		this.fieldClass = fieldClass;
		return this;
	}

	public String getFieldClass() {
		return fieldClass;
	}

	public ConfigValue setItemClass(String itemClass) {
		this.itemClass = itemClass;
		return this;
	}

	public String getItemClass() {
		return itemClass;
	}

	/** Any further attribute handed to the form editor. */
	public ConfigValue set(String name, Object value) {
		attributes.put(name, value);
		return this;
	}

	/** Whether the attribute name is set to true. */
	public boolean is(String name) {
		Object v = attributes.get(name);
		// Example: Boolean.TRUE gives true, the string "TRUE" gives true through parseBoolean, the
		// Integer 1 gives "1" and thus false, and an absent name gives false.
		return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
	}

	public Map<String, Object> getAttributes() {
		return Collections.unmodifiableMap(attributes);
	}

	/**
	 * Shows the field only while the value of key is one of values. Several calls must all hold.
	 */
	public ConfigValue displayIf(String key, String... values) {
		// Calls for the same key merge into one list: displayIf("mode", "a") followed by
		// displayIf("mode", "b") leaves mode mapped to [a, b].
		displayConditions.computeIfAbsent(key, k -> new ArrayList<>()).addAll(Arrays.asList(values));
		return this;
	}

	public Map<String, List<String>> getDisplayConditions() {
		// Unmodifiable view, so later displayIf calls show up in a map returned earlier.
		return Collections.unmodifiableMap(displayConditions);
	}
}
