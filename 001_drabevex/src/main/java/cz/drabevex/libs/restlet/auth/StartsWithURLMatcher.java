/*
 * Reports a path as matched when it begins with any prefix collected so far; add appends more
 * prefixes and returns this for chaining.
 */
package cz.drabevex.libs.restlet.auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Matches paths starting with one of the given prefixes.
 */
public class StartsWithURLMatcher implements URLMatcher {

	private final List<String> prefixes = new ArrayList<>();

	public StartsWithURLMatcher(String... prefixes) {
		add(prefixes);
	}

	public StartsWithURLMatcher add(String... prefixes) {
		this.prefixes.addAll(Arrays.asList(prefixes));
		return this;
	}

	@Override
	public boolean match(String path) {
		if (path == null) {
			return false;
		}
		for (String prefix : prefixes) {
			// Plain case-sensitive comparison: "/admin" matches "/admin/users" and also
			// "/administrator", and an empty prefix matches every path.
			if (path.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
