/*
 * Copies string collections into sets or lists, keeping null as null, without changing the
 * caller's collection.
 */
package cz.drabevex.libs.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Conversions of string lists. A null list gives null.
 */
public final class StringList {

	private StringList() {
	}

	public static Set<String> toSet(Collection<String> values) {
		return values == null ? null : new LinkedHashSet<>(values);
	}

	public static Set<String> toCaseInsensitiveSet(Collection<String> values) {
		if (values == null) return null;
		// Entries differing only in case collapse into the first one added: adding "Abc" then
		// "abc" keeps "Abc".
		Set<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		set.addAll(values);
		return set;
	}

	public static List<String> toLowercaseList(Collection<String> values) {
		if (values == null) return null;
		List<String> list = new ArrayList<>(values.size());
		for (String v : values) {
			// Locale.ROOT keeps the result the same under every default locale, such as one with
			// Turkish dotless i rules.
			list.add(v == null ? null : v.toLowerCase(Locale.ROOT));
		}
		return list;
	}
}
