package cz.drabevex.libs.restlet.auth;

/**
 * Tells whether a request path (relative to the application root) belongs to a set of URLs.
 */
public interface URLMatcher {

	boolean match(String path);
}
