package cz.drabevex.libs.restlet.auth;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Asks its redirectors in the order they were added; the first that sets a redirect wins.
 */
public class LoginRedirectorList implements LoginRedirector {

	private final List<LoginRedirector> redirectors = new ArrayList<>();

	public LoginRedirectorList add(LoginRedirector redirector) {
		redirectors.add(redirector);
		return this;
	}

	@Override
	public void redirectAfterLogin(Request request, Response response) {
		for (LoginRedirector r : redirectors) {
			r.redirectAfterLogin(request, response);
			if (response.getLocationRef() != null) {
				return;
			}
		}
	}
}
