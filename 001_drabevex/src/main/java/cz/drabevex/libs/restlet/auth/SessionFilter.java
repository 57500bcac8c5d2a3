package cz.drabevex.libs.restlet.auth;

import cz.drabevex.libs.restlet.SessionSecurity;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.routing.Filter;

/**
 * Makes the request's session (read from its secure cookies) the current {@link Session} for the
 * rest of the request.
 */
public class SessionFilter extends Filter {

	private final SessionSecurity sessionSecurity;

	public SessionFilter(Context context, SessionSecurity sessionSecurity) {
		super(context);
		this.sessionSecurity = sessionSecurity;
	}

	@Override
	protected int beforeHandle(Request request, Response response) {
		Session session = new Session(sessionSecurity);
		session.load(request);
		Session.setCurrent(session);
		return CONTINUE;
	}
}
