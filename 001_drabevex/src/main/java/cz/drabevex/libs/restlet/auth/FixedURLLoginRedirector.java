package cz.drabevex.libs.restlet.auth;

import cz.drabevex.libs.restlet.RequestUtils;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Sends every user to one URL (relative to the application root).
 */
public class FixedURLLoginRedirector implements LoginRedirector {

	private final String url;

	public FixedURLLoginRedirector(String url) {
		this.url = url;
	}

	@Override
	public void redirectAfterLogin(Request request, Response response) {
		String sep = url.startsWith("/") ? "" : "/";
		response.redirectSeeOther(RequestUtils.getRootPath(request) + sep + url);
	}
}
