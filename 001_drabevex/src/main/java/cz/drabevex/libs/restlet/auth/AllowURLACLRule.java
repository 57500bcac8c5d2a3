/*
 * Claims the paths its URLMatcher matches and grants them without looking at the user, so if it
 * comes before stricter rules in ACLFilter's list, those paths become public.
 */
package cz.drabevex.libs.restlet.auth;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Lets anybody have the matched paths.
 */
public class AllowURLACLRule implements ACLRule {

	private final URLMatcher urls;

	public AllowURLACLRule(URLMatcher urls) {
		this.urls = urls;
	}

	@Override
	public Result hasAccess(String remainingPart, Request request, Response response) {
		return Result.TRUE;
	}

	@Override
	public boolean isProtected(String remainingPart, Request request) {
		return urls.match(remainingPart);
	}
}
