/*
 * Shared constants for form definitions: section name, field flags, editor type names, a message
 * key and default editor attributes as JSON strings.
 */
package cz.drabevex.securewinbox.utils;

import cz.drabevex.libs.config.json.JsonUtils;

public final class FormUtil {
	
	public static final String DEFAULT_FORM_SECTION = "edit.form";
	public static final String STEALTH = "stealth";
	public static final String REQUIRED = "required";
	public static final String TRANSIENT = "transient";
	public static final String ENCRYPTED = "encrypted";
	public static final String TEXT_DISPLAY = "TextDisplay";
	public static final String TEXT_AREA = "TextArea";
	public static final String AUTOCOMPLETE_TEXT = "AutoCompleteText";
	public static final String RADIO = "Radio";
	public static final String ACCESS_CODE = "access_key";
	public static final String SHOW_PASSWORD_STRUCTURE = "showPasswordStructure";
	public static final String MSG_FIELD_IS_REQUIRED = "m:field.is.required";
	/**
	 * Built once at class load: a JSON object with maxlength 2000 and an empty title.
	 */
	public static final String DEFAULT_TEXT_AREA_ATTRS = JsonUtils.object().add("maxlength", 2000).add("title", "").toString();
	/**
	 * The string forms "true" and "false", for form attributes that take text.
	 */
	public static final String TRUE = Boolean.TRUE.toString();
	public static final String FALSE = Boolean.FALSE.toString();
	
	/**
	 * Editor attributes as JSON limiting the input to maxLength characters.
	 */
	public static String maxLengthEditorAttrs(int maxLength) {
		// The result contains only the maxlength key, unlike DEFAULT_TEXT_AREA_ATTRS, which also
		// sets an empty title.
		return JsonUtils.object().add("maxlength", maxLength).toString();
	}

	private FormUtil() { throw new AssertionError(); }
}
