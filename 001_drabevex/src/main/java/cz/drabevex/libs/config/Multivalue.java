package cz.drabevex.libs.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Several values kept in one string, split by a separator. A value holding the separator, a
 * double quote or outer blanks is written in double quotes with '"' escaped by a backslash; other
 * backslashes stay as they are (a domain user DOM\joe is written as it is), so that the audit log's
 * CSV lines read back through CSVTokenizer.
 */
public final class Multivalue {

	public static final char DEFAULT_SEPARATOR = ',';

	public enum QuoteStyle {
		/** quote only the values that need it */
		AUTO
	}

	private Multivalue() {
	}

	public static List<String> parse(String str, char separator) {
		List<String> ret = new ArrayList<>();
		if (str == null || str.isEmpty()) {
			return ret;
		}
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		boolean wasQuoted = false;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (quoted) {
				if (c == '\\' && i + 1 < str.length() && str.charAt(i + 1) == '"') {
					sb.append(str.charAt(++i));
				} else if (c == '"') {
					quoted = false;
					wasQuoted = true;
				} else {
					sb.append(c);
				}
			} else if (c == '"' && sb.toString().trim().isEmpty()) {
				sb.setLength(0);
				quoted = true;
			} else if (c == separator) {
				ret.add(wasQuoted ? sb.toString() : sb.toString().trim());
				sb.setLength(0);
				wasQuoted = false;
			} else if (!(wasQuoted && Character.isWhitespace(c))) {
				sb.append(c);
			}
		}
		ret.add(quoted || wasQuoted ? sb.toString() : sb.toString().trim());
		return ret;
	}

	public static String make(Collection<?> values, char separator) {
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for (Object v : values) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(escapeValue(v == null ? "" : v.toString(), separator, QuoteStyle.AUTO));
			}
		}
		return sb.toString();
	}

	public static String escapeValue(String value) {
		return escapeValue(value, DEFAULT_SEPARATOR, QuoteStyle.AUTO);
	}

	public static String escapeValue(String value, char separator, QuoteStyle style) {
		if (value == null) {
			return "";
		}
		boolean quote = value.indexOf(separator) >= 0 || value.indexOf('"') >= 0 || !value.equals(value.trim());
		if (!quote) {
			return value;
		}
		StringBuilder sb = new StringBuilder(value.length() + 4).append('"');
		for (char c : value.toCharArray()) {
			if (c == '"') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.append('"').toString();
	}
}
