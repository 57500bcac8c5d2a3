package cz.drabevex.libs.restlet.auth;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Told about each successful login.
 */
public interface LoginListener {

	void onLoggedIn(Request request, Response response);
}
