/*
 * Guards the URLs matched by the injected URLMatcher. A matched URL is open only to a current user
 * who does not yet have a valid key pair.
 */
package cz.drabevex.securewinbox.server.auth;

import cz.drabevex.libs.restlet.auth.ACLRule;
import cz.drabevex.libs.restlet.auth.URLMatcher;
import cz.drabevex.securewinbox.services.UserContext;
import cz.drabevex.securewinbox.services.UserService;

import org.restlet.Request;
import org.restlet.Response;

public class NewPasswordSafeAclRule implements ACLRule {
	private final UserService userService;
	private final URLMatcher urlMatcher;

	public NewPasswordSafeAclRule(UserService userService, URLMatcher urlMatcher) {
		this.userService = userService;
		this.urlMatcher = urlMatcher;
	}

	@Override
	public Result hasAccess(String remainingPart, Request request, Response response) {
		// The result is inverted: a valid key pair denies access, and a missing or invalid one
		// grants it.
		return userService.hasValidKeyPair(UserContext.currentUser()) ? Result.FALSE : Result.TRUE;
	}

	@Override
	public boolean isProtected(String remainingPart, Request request) {
		// Only paths for which this returns true are judged by hasAccess; the remaining part of
		// the request reference is matched.
		return urlMatcher.match(remainingPart);
	}
}
