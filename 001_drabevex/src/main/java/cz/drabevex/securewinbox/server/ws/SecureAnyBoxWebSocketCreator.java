/*
 * Decides each websocket upgrade from the encrypted user cookie. It decrypts the cookie's value to
 * a username, looks up the user and refuses the request when there is none. A known user gets an
 * endpoint from the Spring context carrying that user's id. The manager later uses that id to
 * route targeted events.
 */
package cz.drabevex.securewinbox.server.ws;

import cz.drabevex.libs.restlet.SessionSecurity;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.services.UserService;

import java.net.HttpCookie;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Opens an event connection only for a logged-in user, known by the session's user cookie; any
 * other upgrade request is refused (403).
 */
public class SecureAnyBoxWebSocketCreator implements WebSocketCreator {

	private static final Logger log = LoggerFactory.getLogger(SecureAnyBoxWebSocketCreator.class);

	/**
	 * Set by the constructor, so it holds the most recently constructed creator; volatile makes
	 * that write visible to other threads.
	 */
	private static volatile SecureAnyBoxWebSocketCreator instance;

	@Resource
	private SessionSecurity sessionSecurity;

	@Resource
	private UserService userService;

	@Autowired
	private ApplicationContext spring;

	public SecureAnyBoxWebSocketCreator() {
		instance = this;
	}

	/** The creator made by the Spring context, or null before it is made. */
	public static SecureAnyBoxWebSocketCreator getInstance() {
		return instance;
	}

	@Override
	public Object createWebSocket(ServletUpgradeRequest req, ServletUpgradeResponse resp) {
		User user = null;
		// Jetty gives null, not an empty list, when the request carries no cookie.
		List<HttpCookie> cookies = req.getCookies() != null ? req.getCookies() : Collections.<HttpCookie>emptyList();
		// Every cookie is checked. A later UID cookie that decrypts replaces the earlier result,
		// while one that fails to decrypt leaves it unchanged.
		for (HttpCookie cookie : cookies) {
			if (Session.UID_COOKIE.equals(cookie.getName())) {
				try {
					String uid = sessionSecurity.decrypt(cookie.getValue());
					// A decrypted value of null means no user, and the request is refused below.
					user = uid != null ? userService.getByDomainUsername(uid) : null;
				} catch (GeneralSecurityException e) {
					log.debug("invalid session cookie on websocket upgrade - {}", e.getMessage());
				}
			}
		}
		if (user == null) {
			try {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, "not logged in");
			} catch (java.io.IOException e) {
				log.debug("failed to refuse websocket upgrade", e);
			}
			// Returning null after the 403 means no socket is created for this request.
			return null;
		}
		// Taken from Spring so that its @Resource events manager is injected. The user id is set
		// before the connection opens, so targeted events match it from the start.
		SecureAnyBoxEventsEndpoint endpoint = spring.getBean(SecureAnyBoxEventsEndpoint.class);
		endpoint.setUserId(user.getId());
		return endpoint;
	}
}
