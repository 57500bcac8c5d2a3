package cz.drabevex.libs.restlet.auth;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Decides where a user goes after logging in; one that does not apply leaves the response as it
 * is.
 */
public interface LoginRedirector {

	void redirectAfterLogin(Request request, Response response);
}
