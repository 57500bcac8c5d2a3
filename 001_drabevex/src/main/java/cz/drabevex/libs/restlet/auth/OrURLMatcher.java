/*
 * Matches a path if any of its matchers does, trying them in order and stopping at the first
 * match; with no matchers it never matches.
 */
package cz.drabevex.libs.restlet.auth;

/**
 * Matches when any of its matchers does.
 */
public class OrURLMatcher implements URLMatcher {

	private final URLMatcher[] matchers;

	public OrURLMatcher(URLMatcher... matchers) {
		this.matchers = matchers;
	}

	@Override
	public boolean match(String path) {
		for (URLMatcher m : matchers) {
			if (m.match(path)) {
				return true;
			}
		}
		return false;
	}
}
