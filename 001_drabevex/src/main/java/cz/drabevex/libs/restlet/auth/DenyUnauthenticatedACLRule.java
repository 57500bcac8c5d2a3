package cz.drabevex.libs.restlet.auth;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Refuses every path (except those given to {@link #except}) to a request without a logged-in
 * user.
 */
public class DenyUnauthenticatedACLRule implements ACLRule {

	private URLMatcher except;

	public DenyUnauthenticatedACLRule except(URLMatcher except) {
		this.except = except;
		return this;
	}

	@Override
	public Result hasAccess(String remainingPart, Request request, Response response) {
		boolean authenticated = Session.getCurrent().isAuthenticated()
				|| (request.getClientInfo() != null && request.getClientInfo().isAuthenticated());
		return authenticated ? Result.TRUE : Result.FALSE;
	}

	@Override
	public boolean isProtected(String remainingPart, Request request) {
		return except == null || !except.match(remainingPart);
	}
}
