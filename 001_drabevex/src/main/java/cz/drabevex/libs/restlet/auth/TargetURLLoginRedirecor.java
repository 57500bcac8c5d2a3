package cz.drabevex.libs.restlet.auth;

import cz.drabevex.libs.restlet.RequestUtils;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Sends the user back to the page given in the request's "targetURL" parameter (the page the user
 * wanted before being sent to log in), unless that page is one of {@link #except}.
 */
public class TargetURLLoginRedirecor implements LoginRedirector {

	private URLMatcher except;

	public TargetURLLoginRedirecor except(URLMatcher except) {
		this.except = except;
		return this;
	}

	@Override
	public void redirectAfterLogin(Request request, Response response) {
		String target = RequestUtils.getTargetURL(request);
		if (target == null || target.trim().isEmpty()) {
			return;
		}
		int q = target.indexOf('?');
		String path = q != -1 ? target.substring(0, q) : target;
		if (except != null && except.match(path)) {
			return;
		}
		String sep = target.startsWith("/") ? "" : "/";
		response.redirectSeeOther(RequestUtils.getRootPath(request) + sep + target);
	}
}
