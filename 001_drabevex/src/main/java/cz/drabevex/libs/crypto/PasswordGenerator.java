package cz.drabevex.libs.crypto;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Passwords built from a pattern, one character for each pattern element:
 * <ul>
 * <li>{@code C} / {@code c} consonant, upper / lower case; {@code V} / {@code v} vowel;</li>
 * <li>{@code u} upper-case letter, {@code l} lower-case letter, {@code d} digit, {@code s} special
 * character;</li>
 * <li>{@code [123]} a character of the listed pattern character groups (1 to 3), {@code *} a
 * character of any group; without such groups a special character;</li>
 * <li>{@code \x} the character x itself (e.g. "\ " a space).</li>
 * </ul>
 * For example "CVCVdddCVCCVdC" may give "BOKA731RETBA4K".
 */
public final class PasswordGenerator {

	private static final String CONSONANTS = "bcdfghjklmnpqrstvwxz";
	private static final String VOWELS = "aeiouy";
	private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
	private static final String DIGITS = "0123456789";
	private static final String SPECIAL = "!#$%&*+-.:=?@_";

	private static final SecureRandom RND = new SecureRandom();

	private PasswordGenerator() {
	}

	/**
	 * Whether the pattern is well formed and gives at least one character.
	 */
	public static boolean validatePattern(String pattern) {
		try {
			return pattern != null && !parse(pattern, new char[0][]).isEmpty();
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * A random password from the pattern (groups [1..3] and * give special characters).
	 */
	public static String getRandomPassword(String pattern) {
		List<char[]> elements = parse(pattern, new char[0][]);
		StringBuilder sb = new StringBuilder(elements.size());
		for (char[] chars : elements) {
			sb.append(chars[RND.nextInt(chars.length)]);
		}
		return sb.toString();
	}

	/**
	 * The password that the pattern gives from the given bytes: the k-th element takes its character
	 * from the k-th byte, so the same bytes always give the same password.
	 *
	 * @param data at least one byte for each pattern element
	 * @param patternChars the pattern character groups, the first for [1]
	 */
	public static String getPassword(byte[] data, String pattern, char[][] patternChars) {
		List<char[]> elements = parse(pattern, patternChars);
		if (data.length < elements.size()) {
			throw new IllegalArgumentException("Too few bytes for the pattern");
		}
		StringBuilder sb = new StringBuilder(elements.size());
		for (int k = 0; k < elements.size(); k++) {
			char[] chars = elements.get(k);
			sb.append(chars[(data[k] & 0xff) % chars.length]);
		}
		return sb.toString();
	}

	/**
	 * A pattern character group: the distinct characters of the text, in order.
	 */
	public static char[] createPatternChars(String chars) {
		Set<Character> set = new LinkedHashSet<>();
		for (char ch : chars.toCharArray()) {
			set.add(ch);
		}
		char[] out = new char[set.size()];
		int k = 0;
		for (Character ch : set) {
			out[k++] = ch;
		}
		return out;
	}

	private static List<char[]> parse(String pattern, char[][] groups) {
		List<char[]> elements = new ArrayList<>(pattern.length());
		for (int k = 0; k < pattern.length(); k++) {
			char p = pattern.charAt(k);
			switch (p) {
			case 'C': elements.add(CONSONANTS.toUpperCase().toCharArray()); break;
			case 'c': elements.add(CONSONANTS.toCharArray()); break;
			case 'V': elements.add(VOWELS.toUpperCase().toCharArray()); break;
			case 'v': elements.add(VOWELS.toCharArray()); break;
			case 'u': elements.add(LOWER.toUpperCase().toCharArray()); break;
			case 'l': elements.add(LOWER.toCharArray()); break;
			case 'd': elements.add(DIGITS.toCharArray()); break;
			case 's': elements.add(SPECIAL.toCharArray()); break;
			case '*': elements.add(groupChars("123", groups)); break;
			case '\\':
				if (++k >= pattern.length()) throw new IllegalArgumentException("Escape at the end of the pattern");
				elements.add(new char[] { pattern.charAt(k) });
				break;
			case '[':
				int end = pattern.indexOf(']', k);
				String nums = end < 0 ? "" : pattern.substring(k + 1, end);
				if (nums.isEmpty() || !nums.matches("[123]+")) throw new IllegalArgumentException("Bad group in the pattern");
				elements.add(groupChars(nums, groups));
				k = end;
				break;
			default:
				throw new IllegalArgumentException("Unknown pattern character: " + p);
			}
		}
		return elements;
	}

	private static char[] groupChars(String nums, char[][] groups) {
		StringBuilder sb = new StringBuilder();
		for (char n : nums.toCharArray()) {
			int g = n - '1';
			if (groups != null && g < groups.length && groups[g] != null) sb.append(groups[g]);
		}
		return sb.length() == 0 ? SPECIAL.toCharArray() : sb.toString().toCharArray();
	}
}
