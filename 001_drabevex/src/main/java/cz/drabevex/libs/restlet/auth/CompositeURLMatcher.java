package cz.drabevex.libs.restlet.auth;

/**
 * Matches the paths of one matcher except those of another: {@code new CompositeURLMatcher(excluded,
 * included)}.
 */
public class CompositeURLMatcher implements URLMatcher {

	private final URLMatcher excluded;
	private final URLMatcher included;

	public CompositeURLMatcher(URLMatcher excluded, URLMatcher included) {
		this.excluded = excluded;
		this.included = included;
	}

	@Override
	public boolean match(String path) {
		return included.match(path) && !excluded.match(path);
	}
}
