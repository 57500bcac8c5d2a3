package cz.drabevex.libs.util;

/**
 * Removal of escape characters from text.
 */
public final class Escape {

	private Escape() {
	}

	/**
	 * Drops each escape character and keeps the character after it as it is, e.g. with '\\'
	 * "a\,b\\c" gives "a,b\c". An escape character at the very end is kept.
	 */
	public static String unescape(String s, char escapeChar) {
		if (s == null || s.indexOf(escapeChar) < 0) return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == escapeChar && i + 1 < s.length()) {
				c = s.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
