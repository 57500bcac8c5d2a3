package cz.drabevex.libs.restlet.auth;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;

/**
 * Answers every call with the redirect its {@link LoginRedirector} chooses for the current user
 * (e.g. the user's entry page for the application root).
 */
public class RedirectResource extends Restlet {

	private final LoginRedirector redirector;

	public RedirectResource(LoginRedirector redirector) {
		this.redirector = redirector;
	}

	@Override
	public void handle(Request request, Response response) {
		super.handle(request, response);
		redirector.redirectAfterLogin(request, response);
	}
}
