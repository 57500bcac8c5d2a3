package cz.drabevex.libs.restlet.auth;

import cz.drabevex.libs.restlet.SessionSecurity;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CookieSetting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session of the request being handled on this thread: who is logged in (uid) and with which
 * roles, and the session's secure (encrypted) cookies. {@link SessionFilter} loads it from the
 * request's cookies; {@link #initSession} (called by the enroler after a login) stores it in them.
 */
public class Session {

	/** Secure cookie holding the logged-in user's id. */
	public static final String UID_COOKIE = "UUID";
	/** Secure cookie holding the user's roles, comma separated. */
	public static final String ROLES_COOKIE = "groupMembership";

	private static final Logger log = LoggerFactory.getLogger(Session.class);

	private static final ThreadLocal<Session> current = new ThreadLocal<>();

	private final SessionSecurity sessionSecurity;
	private String uid;
	private List<String> roles = Collections.emptyList();
	/** Secure cookie values set while handling this request. */
	private final Map<String, String> written = new HashMap<>();

	public Session(SessionSecurity sessionSecurity) {
		this.sessionSecurity = sessionSecurity;
	}

	/** The current thread's session; an empty one if none was set. */
	public static Session getCurrent() {
		Session s = current.get();
		if (s == null) {
			s = new Session(null);
			current.set(s);
		}
		return s;
	}

	static void setCurrent(Session session) {
		current.set(session);
	}

	public static void clearCurrent() {
		current.remove();
	}

	/**
	 * Opens the session of a user that has just been authenticated and writes it to the response's
	 * secure cookies.
	 */
	public static void initSession(String uid, List<String> roles) {
		Session s = getCurrent();
		String prevUid = s.uid;
		List<String> prevRoles = s.roles;
		s.uid = uid;
		s.roles = roles != null ? new ArrayList<>(roles) : Collections.<String>emptyList();
		if (uid == null || !uid.equals(prevUid) || !s.roles.equals(prevRoles)) {
			s.setSecureCookie(UID_COOKIE, uid);
			s.setSecureCookie(ROLES_COOKIE, String.join(",", s.roles));
		}
	}

	/** Runs the rest of this thread's work as the given user (no request, no cookies). */
	public static void overrideSession(String uid, List<String> roles) {
		Session s = new Session(null);
		s.uid = uid;
		s.roles = roles != null ? new ArrayList<>(roles) : Collections.<String>emptyList();
		current.set(s);
	}

	/** Makes the given session the current one; null clears it. */
	public static void overrideSession(Session session) {
		if (session == null) {
			current.remove();
		} else {
			current.set(session);
		}
	}

	/**
	 * Drops the session cookies from the request so that nothing later in this request reads the
	 * old session; the current session is emptied.
	 */
	public static void clearSessionCookies(Request request) {
		Session s = getCurrent();
		for (String name : s.sessionCookieNames()) {
			request.getCookies().removeAll(name);
		}
		s.written.clear();
		s.uid = null;
		s.roles = Collections.emptyList();
	}

	/** Ends the session: the client is told to drop every session cookie. */
	public static void expireSession(Response response) {
		Session s = getCurrent();
		for (String name : s.sessionCookieNames()) {
			CookieSetting cookie = new CookieSetting(0, name, "", "/", null);
			cookie.setMaxAge(0);
			cookie.setAccessRestricted(true);
			response.getCookieSettings().removeAll(name);
			response.getCookieSettings().add(cookie);
			if (response.getRequest() != null) {
				response.getRequest().getCookies().removeAll(name);
			}
		}
		s.written.clear();
		s.uid = null;
		s.roles = Collections.emptyList();
	}

	private Set<String> sessionCookieNames() {
		Set<String> names = new LinkedHashSet<>(Arrays.asList(UID_COOKIE, ROLES_COOKIE));
		if (sessionSecurity != null) {
			names.addAll(sessionSecurity.getSecureCookieNames());
		}
		names.addAll(written.keySet());
		return names;
	}

	/** Loads uid and roles from the request's secure cookies; a cookie that fails to decrypt is ignored. */
	void load(Request request) {
		if (sessionSecurity == null) {
			return;
		}
		try {
			uid = sessionSecurity.getSecureCookie(request, UID_COOKIE);
			String r = uid != null ? sessionSecurity.getSecureCookie(request, ROLES_COOKIE) : null;
			roles = r == null || r.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(r.split(","));
		} catch (GeneralSecurityException e) {
			log.debug("invalid session cookie - {}", e.getMessage());
			uid = null;
			roles = Collections.emptyList();
		}
	}

	public String getUid() {
		return uid;
	}

	/** The user's distinguished name; the session's user id is it. */
	public String getDn() {
		return uid;
	}

	public List<String> getRoles() {
		return Collections.unmodifiableList(roles);
	}

	public boolean hasRole(String role) {
		return roles.contains(role);
	}

	public boolean isMemberOf(String group) {
		return hasRole(group);
	}

	public boolean isAuthenticated() {
		return uid != null;
	}

	public SessionSecurity getSessionSecurity() {
		return sessionSecurity;
	}

	/** The named secure cookie's value, null when missing or unreadable. */
	public String getSecureCookie(Request request, String name) {
		return getSecureCookie(request, name, null);
	}

	public String getSecureCookie(Request request, String name, String defaultValue) {
		if (written.containsKey(name)) {
			String v = written.get(name);
			return v != null ? v : defaultValue;
		}
		if (sessionSecurity == null || request == null) {
			return defaultValue;
		}
		try {
			String v = sessionSecurity.getSecureCookie(request, name);
			return v != null ? v : defaultValue;
		} catch (GeneralSecurityException e) {
			log.debug("failed to decrypt cookie '{}' - {}", name, e.getMessage());
			return defaultValue;
		}
	}

	/** Sets a secure cookie on the current response. */
	public void setSecureCookie(String name, String value) {
		setSecureCookie(Response.getCurrent(), name, value);
	}

	public void setSecureCookie(Response response, String name, String value) {
		written.put(name, value);
		if (sessionSecurity == null || response == null) {
			return;
		}
		try {
			sessionSecurity.setSecureCookie(response, name, value);
		} catch (GeneralSecurityException e) {
			log.error("failed to encrypt cookie '" + name + "'", e);
		}
	}
}
