/*
 * Builds an Application whose inbound chain runs session filter, then cookie authenticator, then
 * ACL filter, then router, with a MapVerifier holding one user, mgr, who has the USER and
 * USER_MANAGER roles. call() sends each request with the cookies held in jar and then applies the
 * response's cookie settings, removing any with max age 0, so a run of calls acts like one
 * browser. The tests cover the redirect to login versus a plain 401, login, the ACL's first
 * matching rule, logout, forged cookies, and an empty secure cookie.
 */
package cz.drabevex.libs.restlet.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.drabevex.libs.restlet.SessionSecurity;
import cz.drabevex.securewinbox.server.auth.SecureWinBoxCookieAuthenticator;
import cz.drabevex.securewinbox.server.auth.EntryPageRedirector;
import cz.drabevex.securewinbox.server.security.SwbRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Cookie;
import org.restlet.data.CookieSetting;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.StringRepresentation;
import org.restlet.routing.Router;
import org.restlet.security.MapVerifier;

/**
 * The web chain as the application builds it: session filter, the program's cookie authenticator
 * (whose enroler opens the session, as AuthEnroler does), ACL filter with the application's kinds
 * of rules, router.
 */
public class WebAccessTest {

	private static final String ROOT = "http://localhost";
	/**
	 * The same matcher lets these paths skip authentication and forms the first ACL rule, which
	 * lets them through.
	 */
	private static final URLMatcher PUBLIC = new StartsWithURLMatcher("/static/login.page", "/public/");

	private Application app;
	/**
	 * JUnit makes a new test instance for each test, so each test starts with an empty jar.
	 */
	private final Map<String, String> jar = new HashMap<>();

	@Before
	public void setUp() throws Exception {
		// The same SessionSecurity signs cookies in the authenticator and checks them in the
		// session filter; with two instances the cookies would not verify.
		final SessionSecurity security = new SessionSecurity();
		final Map<String, List<String>> roles = new HashMap<>();
		roles.put("mgr", Arrays.asList(SwbRole.USER.name(), SwbRole.USER_MANAGER.name()));
		app = new Application(new Context()) {
			@Override
			public Restlet createInboundRoot() {
				Router router = new Router(getContext());
				// The default route echoes the current session's uid, which shows the user the
				// chain set up.
				router.attachDefault(new Restlet() {
					@Override
					public void handle(Request request, Response response) {
						response.setEntity(new StringRepresentation("ok:" + Session.getCurrent().getUid()));
					}
				});
				// as SecureWinboxRestletApplication.createCookieAuthenticator sets it up
				SecureWinBoxCookieAuthenticator auth = new SecureWinBoxCookieAuthenticator(getContext(), "SecureWinbox", security.getSecretKey(), PUBLIC);
				auth.setLoginPath("/login");
				auth.setLogoutPath("/logout");
				auth.setLoginURL("/static/login.page");
				auth.setLoginFailedURL("/static/login.page?failed");
				// Go to the requested target unless it is "/" or "/static"; otherwise a USER goes
				// to the entry page.
				auth.setLoginRedirector(new LoginRedirectorList()
						.add(new TargetURLLoginRedirecor().except(new EqualsURLMatcher("/", "/static")))
						.add(new EntryPageRedirector(SwbRole.USER, "/static/safe-search.page")));
				MapVerifier verifier = new MapVerifier();
				verifier.getLocalSecrets().put("mgr", "secret".toCharArray());
				auth.setVerifier(verifier);
				// The enroler opens the session with the user's roles from the map; an unknown
				// user gets null roles.
				auth.setEnroler(ci -> Session.initSession(ci.getUser().getIdentifier(), roles.get(ci.getUser().getIdentifier())));
				List<ACLRule> rules = new ArrayList<>();
				// The order matters: the first rule whose matcher covers the path decides, so
				// /private/api/users allows USER_MANAGER or CFG_ADMIN before the broader /private/
				// rule, which allows only CFG_ADMIN.
				rules.add(new AllowURLACLRule(PUBLIC));
				rules.add(new UserRoleACLRule(new StartsWithURLMatcher("/private/api/users"), SwbRole.USER_MANAGER, SwbRole.CFG_ADMIN));
				rules.add(new UserRoleACLRule(new StartsWithURLMatcher("/private/"), SwbRole.CFG_ADMIN));
				SessionFilter session = new SessionFilter(getContext(), security);
				ACLFilter acl = new ACLFilter(getContext(), "/static/unauthorized.page", rules);
				// Links the chain in order: session, authenticator, ACL, router.
				session.setNext(auth);
				auth.setNext(acl);
				acl.setNext(router);
				return session;
			}
		};
		app.start();
	}

	private Response call(Method method, String path, Form form) {
		return call(method, path, form, MediaType.TEXT_HTML);
	}

	/**
	 * The accepted media type decides whether an unauthenticated call is redirected to the login
	 * page (HTML) or answered with 401 (JSON).
	 */
	private Response call(Method method, String path, Form form, MediaType accept) {
		Request request = new Request(method, new Reference(new Reference(ROOT), ROOT + path));
		request.setRootRef(new Reference(ROOT));
		request.getClientInfo().getAcceptedMediaTypes().add(new org.restlet.data.Preference<>(accept));
		for (Map.Entry<String, String> c : jar.entrySet()) {
			request.getCookies().add(new Cookie(c.getKey(), c.getValue()));
		}
		if (form != null) {
			request.setEntity(form.getWebRepresentation());
		}
		Response response = new Response(request);
		// Every call runs on the same thread, so the current session is cleared and the current
		// response set again, or the previous call's session would carry over.
		Session.clearCurrent();
		Response.setCurrent(response);
		app.handle(request, response);
		for (CookieSetting cs : response.getCookieSettings()) {
			if (cs.getMaxAge() == 0) {
				jar.remove(cs.getName());
			} else {
				jar.put(cs.getName(), cs.getValue());
			}
		}
		return response;
	}

	private Response login(String password) {
		Form form = new Form();
		form.add("login", "mgr");
		form.add("password", password);
		// The targetURL query is where a successful login redirects.
		return call(Method.POST, "/login?targetURL=/private/api/users", form);
	}

	@Test
	public void unauthenticatedPrivateApiCallIsSentToLogin() {
		Response r = call(Method.GET, "/private/api/users", null);
		assertEquals(Status.REDIRECTION_SEE_OTHER, r.getStatus());
		assertEquals("/static/login.page", r.getLocationRef().getPath());
		// The blocked path is passed to the login page as the targetURL parameter.
		assertEquals("/private/api/users", r.getLocationRef().getQueryAsForm().getFirstValue("targetURL"));
		// a JSON client gets a plain 401
		assertEquals(Status.CLIENT_ERROR_UNAUTHORIZED, call(Method.GET, "/private/api/users", null, MediaType.APPLICATION_JSON).getStatus());
	}

	@Test
	public void loginOpensTheSessionAndTheAclLetsTheRoleIn() throws Exception {
		Response login = login("secret");
		assertEquals("/private/api/users", login.getLocationRef().getPath());
		// A successful login sets both the session uid cookie and the Credentials cookie.
		assertNotNull(jar.get(Session.UID_COOKIE));
		assertNotNull(jar.get("Credentials"));
		Response r = call(Method.GET, "/private/api/users", null);
		assertEquals(Status.SUCCESS_OK, r.getStatus());
		assertEquals("ok:mgr", r.getEntity().getText());
		// the first rule protecting a path decides: /private/ is for CFG_ADMIN only
		r = call(Method.GET, "/private/api/config/general", null);
		assertEquals(Status.REDIRECTION_SEE_OTHER, r.getStatus());
		assertEquals("/static/unauthorized.page", r.getLocationRef().getPath());
	}

	@Test
	public void logoutEndsTheSession() {
		login("secret");
		// Logout redirects to the login page and expires the uid cookie, after which a private
		// call is sent to login again.
		Response r = call(Method.GET, "/logout", null);
		assertEquals("/static/login.page", r.getLocationRef().getPath());
		assertNull(jar.get(Session.UID_COOKIE));
		r = call(Method.GET, "/private/api/users", null);
		assertEquals("/static/login.page", r.getLocationRef().getPath());
	}

	@Test
	public void anEmptySecureCookieIsWrittenAndReadBackEmpty() throws Exception {
		// as SecureConfigFilter writes the default, empty configuration password
		SessionSecurity security = new SessionSecurity();
		Response response = new Response(new Request());
		Session session = new Session(security);
		// An empty value must read back as empty, both from the same request and from a new
		// request that carries only the cookie value.
		session.setSecureCookie(response, "scp", "");
		assertEquals("", session.getSecureCookie(response.getRequest(), "scp"));
		Request next = new Request();
		next.getCookies().add("scp", response.getCookieSettings().getFirstValue("scp"));
		assertEquals("", new Session(security).getSecureCookie(next, "scp"));
	}

	@Test
	public void aWrongPasswordOrAForgedCookieOpensNoSession() {
		// A failed login redirects with a query starting "failed" and sets no uid cookie.
		Response r = login("wrong");
		assertEquals("/static/login.page", r.getLocationRef().getPath());
		assertTrue(r.getLocationRef().getQuery().startsWith("failed"));
		assertNull(jar.get(Session.UID_COOKIE));
		// Values shaped like signed cookies but not signed must be ignored: the public path is
		// still served, and the session has no uid.
		jar.put(Session.UID_COOKIE, "AAAA.BBBB");
		jar.put(Session.ROLES_COOKIE, "AAAA.BBBB");
		r = call(Method.GET, "/public/api/status", null);
		assertEquals(Status.SUCCESS_OK, r.getStatus());
		assertNull(Session.getCurrent().getUid());
	}
}
