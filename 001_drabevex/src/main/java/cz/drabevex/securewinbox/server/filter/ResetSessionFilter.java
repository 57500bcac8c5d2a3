/*
 * For page requests, clears the session cookies when the username in the encrypted UUID cookie no
 * longer matches a user in the database, or when that cookie cannot be decrypted. The filter
 * itself never stops the request.
 */
package cz.drabevex.securewinbox.server.filter;

import cz.drabevex.libs.restlet.SessionSecurity;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.services.UserService;

import java.security.GeneralSecurityException;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Cookie;
import org.restlet.routing.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter that resets the session when the user is not in the database or the session cookie is corrupted.
 *
 */
public final class ResetSessionFilter extends Filter {
	
	private final SessionSecurity sessionSecurity;
	private final UserService userService;
	
	public ResetSessionFilter(Context context, SessionSecurity sessionSecurity, UserService userService) {
		super(context);
		this.sessionSecurity = sessionSecurity;
		this.userService = userService;
	}
	
	@Override
	protected int beforeHandle(Request request, Response response) {
		String path = request.getResourceRef().getRemainingPart(false,false);
		/* Check the session only for page URLs */
		if (path.endsWith(".page")) {
			if (log.isTraceEnabled()) {
				// Only cookie names are logged, and only at trace level, so cookie values do not
				// reach the log here.
				for (Cookie cookie : request.getCookies()) {
					log.trace("COOKIE: " + cookie.getName());
				}
			}
			resetSessionIfNeeded(request);
		}
		return super.beforeHandle(request, response);
	}

	private void resetSessionIfNeeded(Request request) {
		try {
			/* Try to get user name */
			String username = sessionSecurity.getSecureCookie(request, "UUID");
			// A blank or absent username leaves the session untouched. Only a non-blank name with
			// no matching user triggers the reset.
			if (ValueUtil.isNotBlank(username)) {
				User cu = userService.getByDomainUsername(username);
				if (cu == null) {
					log.trace("clear session cookies for: {}", username);
					Session.clearSessionCookies(request);
				}
			}
		} catch (GeneralSecurityException e) {
			/* failed, probably corrupted cookies -> reset the session */
			log.debug("failed decrypt UID cookie, probably corrupted");
			// A cookie that fails decryption is treated the same as an unknown user.
			Session.clearSessionCookies(request);
		}
	}
	
	private static final Logger log = LoggerFactory.getLogger(ResetSessionFilter.class);
}
