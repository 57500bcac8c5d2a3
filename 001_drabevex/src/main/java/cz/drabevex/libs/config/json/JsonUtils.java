/*
 * Provides JSON helpers built on one shared Jackson ObjectMapper: UTC ISO 8601 dates with
 * milliseconds, lenient parsing into maps or beans, a small builder for ad hoc objects, and
 * writers for configuration forms. writeFormDefinition walks a section through writeSectionFields,
 * which recurses into field schemas and emits field sets, field metadata, choices and current
 * values. writeValues emits values only. Both send each value through writeValue, which picks
 * null, array, boolean or string output. Secret and encrypted values are blanked, except that
 * writeFormDefinition decrypts encrypted ones when it is given a password.
 */
package cz.drabevex.libs.config.json;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigFieldSet;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.EncryptedValue;
import cz.drabevex.libs.config.EnumValue;
import cz.drabevex.libs.config.Multivalue;

import java.io.IOException;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON helpers: dates in ISO 8601 UTC with milliseconds, small objects built in code, and
 * configuration forms (definition and values) written for the web forms.
 */
public final class JsonUtils {

	/**
	 * The literal 'Z' is correct only because dateFormat() fixes the time zone to UTC.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	/**
	 * The mapper is shared, while dateFormat() builds a fresh SimpleDateFormat on each call
	 * because that class is not thread-safe.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonUtils() {
	}

	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	/** null for null or empty text or text that is no such date. */
	public static Date parseDate(String str) {
		if (str == null || str.isEmpty()) {
			return null;
		}
		try {
			// parse(String) stops at the end of a matching prefix, so extra text after the Z is
			// ignored rather than rejected.
			return dateFormat().parse(str);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String formatDate(Date date) {
		return date == null ? null : dateFormat().format(date);
	}

	public static String toString(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			// A serialization failure falls back to toString(), so a JsonProcessingException never
			// reaches the caller.
			return String.valueOf(o);
		}
	}

	public static JsonGenerator createGenerator(Writer out) throws IOException {
		return MAPPER.getFactory().createGenerator(out);
	}

	public static Map<String, Object> parseObjectValue(String json) throws IOException {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		// Reading into a LinkedHashMap keeps the key order of the JSON text. Blank text gives null
		// and malformed text throws IOException.
		return MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() { });
	}

	/**
	 * Reads a JSON object into a bean of the given class; null for null or empty text.
	 * Keys the class lacks are skipped; text that is no such object throws IllegalArgumentException.
	 */
	public static <T> T parseObjectValue(String json, Class<T> type) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		try {
			// Unknown keys are ignored only for this reader; the shared mapper keeps its own
			// settings.
			return MAPPER.readerFor(type).without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(json);
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot parse JSON as " + type.getSimpleName(), e);
		}
	}

	public static JsonObject object() {
		return new JsonObject();
	}

	/** A JSON object built field by field; toString() gives its JSON text. */
	public static final class JsonObject {
		/**
		 * The map keeps insertion order, so fields serialize in the order they were added. Adding
		 * a name again replaces its value in its first position.
		 */
		private final Map<String, Object> fields = new LinkedHashMap<>();

		public JsonObject add(String name, Object value) {
			fields.put(name, value);
			return this;
		}

		/** Adds a field holding the items as an array. */
		public JsonObject array(String name, Object... items) {
			// Wrapping the items in a List makes Jackson write them as a JSON array.
			fields.put(name, Arrays.asList(items));
			return this;
		}

		@Override
		public String toString() {
			return JsonUtils.toString(fields);
		}
	}

	/**
	 * Writes "key": value for each value (hidden ones only with showHidden). Values of secret
	 * and encrypted fields are written empty.
	 */
	public static void writeValues(JsonGenerator gen, List<ConfigValue> values, boolean showHidden) throws IOException, GeneralSecurityException {
		for (ConfigValue v : values) {
			if (v.isHidden() && !showHidden) {
				continue;
			}
			// This is the value last read or set on the type, not a fresh read from the section.
			Object val = v.getType().getValue();
			String s = val == null ? null : val.toString();
			// A set value becomes "" but an unset one stays null, so set and unset are still told
			// apart.
			if (v.isSecret() || v.getType() instanceof EncryptedValue) {
				s = s == null ? null : "";
			}
			writeValue(gen, v, s);
		}
	}

	private static void writeValue(JsonGenerator gen, ConfigValue v, String s) throws IOException {
		gen.writeFieldName(v.getKey());
		if (s == null) {
			gen.writeNull();
		} else if (v.isMultivalue()) {
			gen.writeStartArray();
			for (String item : Multivalue.parse(s, v.getSeparator())) {
				if (v.getSchema() != null) {
					gen.writeObject(parseObjectValue(item));
				} else {
					gen.writeString(item);
				}
			}
			gen.writeEndArray();
		} else if ("Boolean".equals(v.getType().getTypeName())) {
			gen.writeBoolean(Boolean.parseBoolean(s));
		} else {
			gen.writeString(s);
		}
	}

	/**
	 * Writes the definition of the form section formKey: its fields with their types, labels,
	 * choices and display conditions, field sets and current values. With password the values of
	 * encrypted fields are written decrypted.
	 */
	public static void writeFormDefinition(JsonGenerator gen, Config form, char[] password, String formKey) throws IOException, GeneralSecurityException {
		ConfigSection cs = form.getSection(formKey);
		gen.writeStartObject();
		gen.writeStringField("key", formKey);
		// An unknown formKey still yields an object holding only its key.
		if (cs != null) {
			gen.writeStringField("title", cs.getTitle());
			gen.writeStringField("description", cs.getDescription());
			gen.writeStringField("resourcePrefix", cs.getResourcePrefix());
			gen.writeBooleanField("template", cs.isTemplate());
			gen.writeStringField("instanceIDKey", cs.getInstanceIDKey());
			gen.writeStringField("encryptionPasswordKey", cs.getEncryptionPasswordKey());
			writeSectionFields(gen, cs, password);
		}
		gen.writeEndObject();
	}

	/**
	 * This is called again for each field's schema, writing the nested section's fields inside a
	 * "schema" object with the same password.
	 */
	private static void writeSectionFields(JsonGenerator gen, ConfigSection cs, char[] password) throws IOException, GeneralSecurityException {
		gen.writeArrayFieldStart("fieldSets");
		for (ConfigFieldSet fs : cs.getFieldSets()) {
			gen.writeStartObject();
			gen.writeStringField("label", fs.getLabel());
			gen.writeStringField("description", fs.getDescription());
			gen.writeStringField("type", fs.getType());
			gen.writeNumberField("start", fs.getStart());
			gen.writeObjectField("displayIf", fs.getDisplayConditions());
			gen.writeEndObject();
		}
		gen.writeEndArray();
		gen.writeArrayFieldStart("fields");
		for (ConfigValue v : cs.getValues()) {
			gen.writeStartObject();
			gen.writeStringField("key", v.getKey());
			gen.writeStringField("type", v.getType().getTypeName());
			gen.writeStringField("label", v.getLabel());
			gen.writeStringField("description", v.getDescription());
			gen.writeStringField("example", v.getExample());
			gen.writeStringField("note", v.getNote());
			gen.writeBooleanField("required", v.isRequired());
			gen.writeBooleanField("optional", v.isOptional());
			gen.writeBooleanField("hidden", v.isHidden());
			gen.writeBooleanField("secret", v.isSecret());
			gen.writeBooleanField("readOnly", v.isReadOnly());
			gen.writeBooleanField("multivalue", v.isMultivalue());
			gen.writeBooleanField("enumList", v.isEnumList());
			gen.writeBooleanField("disableOnHide", v.isDisableOnHide());
			// The separator char is written as a one-character string.
			gen.writeStringField("separator", String.valueOf(v.getSeparator()));
			gen.writeStringField("editorType", v.getEditorType());
			gen.writeStringField("editorAttrs", v.getEditorAttrs());
			gen.writeStringField("editorClass", v.getEditorClass());
			gen.writeStringField("fieldClass", v.getFieldClass());
			gen.writeStringField("itemClass", v.getItemClass());
			gen.writeObjectField("displayIf", v.getDisplayConditions());
			gen.writeObjectField("attrs", v.getAttributes());
			// Choices are computed when the form is written, so SectionInstances lists the
			// instances that exist then.
			if (v.getType() instanceof EnumValue && ((EnumValue) v.getType()).getEnumSource() != null) {
				gen.writeArrayFieldStart("choices");
				for (String c : ((EnumValue) v.getType()).getEnumSource().getValues()) {
					gen.writeString(c);
				}
				gen.writeEndArray();
			}
			if (v.getSchema() != null) {
				gen.writeObjectFieldStart("schema");
				writeSectionFields(gen, v.getSchema(), password);
				gen.writeEndObject();
			}
			// Fields with a schema, and every field of a template section, start with no value.
			String val = v.getSchema() == null && !cs.isTemplate() ? cs.get(v.getKey()) : null;
			if (v.getType() instanceof EncryptedValue) {
				// With a password, encrypted values are read decrypted through cs.get(key,
				// password). Without one, a set value is written as "" and an unset one as null.
				val = password != null ? cs.get(v.getKey(), password) : (val == null ? null : "");
			} else if (v.isSecret() && val != null) {
				val = "";
			}
			writeValue(gen, v, val);
			gen.writeEndObject();
		}
		gen.writeEndArray();
	}
}
