/*
 * Offers the country codes from Locale.getISOCountries() as choices, with no default. Display
 * names come back in English whatever the source key.
 */
package cz.drabevex.libs.config;

import java.util.Arrays;
import java.util.Locale;

/**
 * The two-letter ISO 3166 country codes as a choice list.
 */
public class ISOCountries implements EnumSource {

	private static final String[] COUNTRIES = Locale.getISOCountries();

	@Override
	public String[] getValues() {
		// The array is cloned so that callers cannot change the shared static array.
		return COUNTRIES.clone();
	}

	@Override
	public boolean hasValue(String value) {
		return Arrays.asList(COUNTRIES).contains(value);
	}

	@Override
	public boolean hasDefaultValue() {
		return false;
	}

	@Override
	public String getDefaultValue() {
		return null;
	}

	@Override
	public String getLocalizedValue(String srcKey, String value) {
		return new Locale("", value).getDisplayCountry(Locale.ENGLISH);
	}
}
