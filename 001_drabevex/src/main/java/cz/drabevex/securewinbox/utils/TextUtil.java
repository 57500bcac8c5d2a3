/*
 * Strips diacritics through a character lookup table built once at class load, capitalises a first
 * character, and pads or repeats text. leftPadding builds its pad with repeat, and repeat of a
 * one-character string hands off to the char overload.
 */
package cz.drabevex.securewinbox.utils;

import cz.drabevex.libs.util.ValueUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class TextUtil {

	public static final String EMPTY_STRING = "";
	
	private static final Map<Character, Character> nationalChars = new HashMap<>();

	/**
	 * Paired by index with US_ASCII, so both arrays must keep the same order and length; a letter
	 * listed twice maps to the same ASCII letter, so its second put changes nothing.
	 */
	private static final Character[] UTF_16 = {'ě', 'š', 'č', 'ř', 'ž', 'ý',
			'á', 'í', 'é', 'ó', 'ú', 'ů', 'ď', 'ť', 'ň', 'Ě', 'Š', 'Č', 'Ř',
			'Ž', 'Ý', 'Á', 'Í', 'É', 'Ó', 'Ů', 'Ú', 'Ď', 'Ť', 'Ň', 'ä',
			'ď', 'ĺ', 'ľ', 'ň', 'ŕ', 'ť', 'ú', 'Ä', 'Ď', 'Ĺ', 'Ľ', 'Ň',
			'Ŕ', 'Ť', 'Ú', 'ô', 'Ô' };
			
	private static final Character[] US_ASCII = {'e', 's', 'c', 'r', 'z', 'y',
			'a', 'i', 'e', 'o', 'u', 'u', 'd', 't', 'n', 'E', 'S', 'C', 'R',
			'Z', 'Y', 'A', 'I', 'E', 'O', 'U', 'U', 'D', 'T', 'N', 'a',
			'd', 'l', 'l', 'n', 'r', 't', 'u', 'A', 'D', 'L', 'L', 'N',
			'R', 'T', 'U', 'o', 'O' };
	
	static {
		for(int i = 0; i < UTF_16.length; i++) {
			nationalChars.put(UTF_16[i], US_ASCII[i]);
		}
	}

	
	public static String stripDiacritics(final String input) {
        StringBuilder buffer = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char inputChar = input.charAt(i);
            // Lookup is per UTF-16 char, so "Příliš" becomes "Prilis", while unlisted characters
            // pass through unchanged.
            Character transformedChar = nationalChars.get(inputChar);
            if (transformedChar != null) {
                buffer.append(transformedChar);
            } else {
                buffer.append(inputChar);
            }
        }
        return buffer.toString();
    }

	public static String makeFirstUppercase(final String str) {
	    if (ValueUtil.isBlank(str)) {
	    	return EMPTY_STRING;
	    } else {
			// Only the first char is upper-cased, using the default locale; "abc" gives "Abc".
			return str.substring(0, 1).toUpperCase() + str.substring(1);
		}
	}

	public static String leftPadding(final String str, final String c, final int size) {
		final String result;
		if (str == null) {
			result = repeat(c, size);
		} else if (str.length() >= size) {
			result = str;
		} else {
			// The pad is size minus length copies of c, so ("7", "0", 3) gives "007"; a str at or
			// over size is returned whole, never cut.
			result = repeat(c, size - str.length()) + str;
		}

		return result;
	}

	public static String repeat(final String str, final int n) {
		final int len = str.length();
		// An empty str or a non-positive n yields an empty string, and a one-character str goes to
		// the char overload.
		if (len <= 0 || n <= 0) {
			return EMPTY_STRING;
		}

		if (len == 1) {
			return repeat(str.charAt(0), n);
		}

		final StringBuilder result = new StringBuilder(n * len);
		for (int i = 0; i < n; i++) {
			result.append(str);
		}

		return result.toString();
	}

	public static String repeat(final char c, final int n) {
		if (n > 0) {
			final char[] result = new char[n];
			Arrays.fill(result, c);
			return new String(result, 0, n);
		}
		return EMPTY_STRING;
	}

	private TextUtil() {
		throw new AssertionError("Forbidden use of contructor!");
	}
}
