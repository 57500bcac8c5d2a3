/*
 * Claims the paths its URLMatcher matches and always refuses them, so ACLFilter redirects such
 * requests to its unauthorized page unless an earlier rule claimed the path.
 */
package cz.drabevex.libs.restlet.auth;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Refuses the matched paths to everybody.
 */
public class DenyURLACLRule implements ACLRule {

	private final URLMatcher urls;

	public DenyURLACLRule(URLMatcher urls) {
		this.urls = urls;
	}

	@Override
	public Result hasAccess(String remainingPart, Request request, Response response) {
		return Result.FALSE;
	}

	@Override
	public boolean isProtected(String remainingPart, Request request) {
		return urls.match(remainingPart);
	}
}
