package cz.drabevex.libs.config;

/**
 * A list of choices that is known only at run time (domains, users, sections).
 */
public interface EnumSource {

	String[] getValues();

	boolean hasValue(String value);

	boolean hasDefaultValue();

	String getDefaultValue();

	String getLocalizedValue(String srcKey, String value);
}
