package cz.drabevex.libs.restlet.auth;

import org.restlet.Request;
import org.restlet.Response;

/**
 * One access rule of the {@link ACLFilter}: which paths it protects and whether the current
 * request may have them.
 */
public interface ACLRule {

	enum Result {
		/** access granted */
		TRUE,
		/** access refused */
		FALSE,
		/** the rule has set the response (a redirect); the request goes no further */
		REDIRECTED_BY_RULE
	}

	Result hasAccess(String remainingPart, Request request, Response response);

	boolean isProtected(String remainingPart, Request request);
}
