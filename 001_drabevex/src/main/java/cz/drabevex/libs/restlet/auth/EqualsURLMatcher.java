/*
 * Compares the path with the given strings exactly and case-sensitively, and a null path never
 * matches.
 */
package cz.drabevex.libs.restlet.auth;

import java.util.Arrays;
import java.util.List;

/**
 * Matches the given paths exactly.
 */
public class EqualsURLMatcher implements URLMatcher {

	private final List<String> urls;

	public EqualsURLMatcher(String... urls) {
		this.urls = Arrays.asList(urls);
	}

	@Override
	public boolean match(String path) {
		return path != null && urls.contains(path);
	}
}
