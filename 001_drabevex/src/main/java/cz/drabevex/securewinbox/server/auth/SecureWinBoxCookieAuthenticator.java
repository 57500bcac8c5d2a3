/*
 * Runs cookie-based login, logout and redirects on top of the Restlet CookieAuthenticator.
 * beforeHandle lets matching public URLs pass untouched. For a login POST it buffers the body and
 * drops old cookies first, then lets the superclass authenticate. authenticate turns the encrypted
 * credentials cookie into a challenge response and marks the request so that AuthVerifier accepts
 * it without a password. A failed check goes to challenge, which sends 401 to JSON requests and
 * redirects browsers to the login or login-failed page. afterHandle then sets the API_LOGIN cookie
 * or asks the LoginRedirector for the entry page. Redirects happen only in logout, challenge and
 * afterHandle, because attemptRedirect is emptied.
 */
package cz.drabevex.securewinbox.server.auth;

import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.libs.restlet.auth.FixedURLLoginRedirector;
import cz.drabevex.libs.restlet.auth.LoginRedirector;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.restlet.auth.URLMatcher;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.utils.AuthUtil;
import cz.drabevex.securewinbox.utils.FilterUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.security.GeneralSecurityException;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.Cookie;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.crypto.CookieAuthenticator;
import org.restlet.representation.BufferingRepresentation;
import org.restlet.representation.Representation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureWinBoxCookieAuthenticator extends CookieAuthenticator {

	private static final Logger log = LoggerFactory.getLogger(SecureWinBoxCookieAuthenticator.class);

	private final URLMatcher publicUrls;
	/**
	 * The constructor assigns the same default again; setLoginRedirector is the way to replace it.
	 */
	private LoginRedirector loginRedirector = new FixedURLLoginRedirector("/");
	private String loginURL = "static/login.page";
	/**
	 * redirectLoginFailed appends "&" plus the remaining form fields to this value, so a
	 * replacement needs to already contain a query part.
	 */
	private String loginFailedURL = "static/login.page?failed";
	private LogoutListener logoutListener;

	public SecureWinBoxCookieAuthenticator(Context context, String realm, byte[] encryptSecretKey, 
			URLMatcher publicUrls) {
		
		super(context, realm, encryptSecretKey);
		// redirectLogin writes the original target under this query name, and redirectLoginFailed
		// reads it back from the login URL.
		setRedirectQueryName("targetURL");
		this.publicUrls = publicUrls;
		this.loginRedirector = new FixedURLLoginRedirector("/");
	} 

	public void setLoginURL(String loginURL) {
		this.loginURL = loginURL;
	}

	public void setLoginFailedURL(String loginFailedURL) {
		this.loginFailedURL = loginFailedURL;
	}
	
	public void setLoginRedirector(LoginRedirector loginRedirector) {
		this.loginRedirector = loginRedirector;
	}
	
	@Override
	protected boolean authenticate(Request request, Response response) {
		// set new crypted cookie as challenge response, tested after that
		Cookie credentialsCookie = request.getCookies().getFirst(getCookieName());
		// A missing or blank cookie leaves the request's existing challenge response alone.
		if (credentialsCookie != null && ValueUtil.isNotBlank(credentialsCookie.getValue())) {
			final ChallengeResponse challenge = parseCredentials(credentialsCookie.getValue());
			// The flag is set only when parsing succeeds. A non-blank cookie that fails to parse
			// still sets a null challenge response.
			if (challenge != null)
				request.getAttributes().put("TRUSTED_COOKIE_PARSED", Boolean.TRUE);
			request.setChallengeResponse(challenge);
		}
			
		return super.authenticate(request, response);
	}
	
	public boolean hasValidSecureCookie(Request request) {
		Cookie credentialsCookie = request.getCookies().getFirst(getCookieName());
		return credentialsCookie != null && ValueUtil.isNotEmpty(credentialsCookie.getValue()) &&
				parseCredentials(credentialsCookie.getValue()) != null;		
	}

	/**
	 * Exposes the protected formatCredentials so callers outside the class can build a value in
	 * this authenticator's cookie format.
	 */
	public String formatExternalCredentials(ChallengeResponse cr) throws GeneralSecurityException {
		return formatCredentials(cr);
	}
	
	@Deprecated // use authenticated(request, response)
	public void setAuthenticatedCookie(Request req, Response response) {
		super.authenticated(req, response);
	}

	/**
	 * A request flagged with cz.drabevex.login is never treated as a login submission.
	 */
	public boolean isLoggingIn(Request request, Response response) {
		return isLoggingIn(request) && 
				!request.getAttributes().containsKey("cz.drabevex.login");
	}
	
	public boolean isLoggingIn(Request request) {
		if (isInterceptingLogin()) {
			String path = requestURL(request);
			// Only a POST to either login path counts; a GET that loads the login page does not.
			return Method.POST.equals(request.getMethod()) &&
				(getLoginPath().equals(path) || getApiLoginPath().equals(path));
		} else {
			return false;
		}
	}
	
	public String getApiLoginPath() { return "/api/login"; }
	
	protected boolean isLoggingOut(Request request, Response response) {
		return isInterceptingLogout() &&
                getLogoutPath().equals(requestURL(request)) &&
                (Method.GET.equals(request.getMethod()) || Method.POST.equals(request.getMethod()));
    }

	@Override
	protected int beforeHandle(Request request, Response response) {
		String path = requestURL(request);
		int ret;
		
		log.trace("AUTHENTICATOR: beforeHandle [url={}]", path);
		// Public paths return CONTINUE without calling the superclass, so no cookie is parsed and
		// no authentication happens for them.
		if (skipPath(path)) {
			log.trace("AUTHENTICATOR: public -> skip auth");
			ret = CONTINUE;
		} else {
			if (isLoggingIn(request, response)) {
				// buffer the entity so the login form can be read again later
				request.setEntity(new BufferingRepresentation(request.getEntity()));
				removeSessionCookies(response);
			}
			
			ret = super.beforeHandle(request, response);

			log.trace("AUTHENTICATOR: beforeHandle end");
			// SKIP bypasses the downstream resource for a login POST but still lets afterHandle
			// run, which sends the login reply or redirect.
			if (isLoggingIn(request, response)) {
				log.trace("AUTHENTICATOR: logging in -> skip auth");
				ret = SKIP;
			} else if (request.getAttributes().containsKey("cz.drabevex.login")
					&& (ValueUtil.isEmpty(path) || "/".equals(path))) {
				log.trace("AUTHENTICATOR: req contains cz.drabevex.login -> skip auth");
				ret = SKIP;				
			}
		}
		return ret;
	}
	
	private boolean skipPath(String path) {
		// The login, API login and logout paths always go through authentication, even when
		// publicUrls matches them.
		return !getLoginPath().equals(path) && !getApiLoginPath().equals(path) && !getLogoutPath().equals(path) && 
				publicUrls.match(path);
	}

	private void removeSessionCookies(Response response) {
		// previous session cookies have to be removed
		log.trace("AUTHENTICATOR: login -> clear previous cookies");
		// The old cookie is removed from the request before super.beforeHandle runs, so it cannot
		// authenticate the new login submission.
		response.getRequest().getCookies().removeAll(getCookieName());
		Session.clearSessionCookies(response.getRequest());
	}

	private String requestURL(Request request) {
		// Returns the remaining path without decoding and without the query, so /api/login?x=1
		// compares as /api/login.
		return request.getResourceRef().getRemainingPart(false, false);
	}
	
	@Override
	public void challenge(Response response, boolean stale) {
		log.trace("AUTHENTICATOR: challenge");
		super.challenge(response, stale);
		// challenge solves response, it can be 401 if it is api request, or
		// redirect to login page

		// redirect to login page
		log.debug("AUTHENTICATOR: redirect to login");
		// The session is expired and the KSHIELD_AUTH cookie is cleared before any of the three
		// responses is chosen.
		Session.expireSession(response);
		AuthUtil.setSecureCookie("KSHIELD_AUTH", ""); // remove authenticated flag

		final Request request = response.getRequest();
		// JSON requests get 401. A failed login POST goes to the failed page, and any other
		// request goes to the login page with its original target.
		if (isApiRequest(request)) {
			response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		} else if (isLoggingIn(request, response)) {
			redirectLoginFailed(request, response);
		} else {
			String targetUrl = request.getResourceRef().getRemainingPart();
			redirectLogin(request, response, targetUrl);			
		}
	}

	private boolean isApiRequest(Request req) {
		MediaType mt = ResourceUtil.getMediaType(req);
		return MediaType.APPLICATION_JSON.isCompatible(mt);
	}

	@Override
	protected int logout(Request request, Response response) {
		// The listener runs after the superclass logout and before the session is expired. Browser
		// logouts are redirected to the login page with no target.
		int result = super.logout(request, response);
		if (logoutListener != null)
			logoutListener.onLoggedOut(request, response);
		Session.expireSession(response);
		if (!isApiRequest(request))
			redirectLogin(request, response, null);
		return result;
	}

	private void redirectLogin(Request request, Response response, String targetUrl) {
		FilterUtil.redirect(request, response, loginURL, FilterUtil.targetURL(getRedirectQueryName(), targetUrl));
		if (log.isDebugEnabled())
			log.debug("AUTHENTICATOR: redirecting to {}", response.getLocationRef().getRemainingPart());
	}

	private void redirectLoginFailed(Request request, Response response) {
		
		// The identifier and secret fields are dropped so credentials never appear in the redirect
		// URL. For example, remaining fields lang=cs with hash inbox give <root
		// path>static/login.page?failed&lang=cs#inbox.
		String query = getFormParamsAsQuery(request);
		Form form = request.getResourceRef().getQueryAsForm(); 
		String targetUri = form.getFirstValue(getRedirectQueryName());
		String hash;
		// The hash parameter is used only when a targetURL parameter is also present in the query.
		if (ValueUtil.isNotEmpty(targetUri)) {
			hash = form.getFirstValue("hash");
			if (ValueUtil.isNotEmpty(hash))
				hash = '#' + hash; 
			else 
				hash = "";
		} else {
			hash = ""; 
		}
		response.redirectSeeOther(RequestUtils.getRootPath(request) + loginFailedURL + "&" + query + hash);
	}
	
	private String getFormParamsAsQuery(Request req) {
		Representation ent = req.getEntity();
		Form loginForm = new Form(ent);
		loginForm.removeAll(getSecretFormName());
		loginForm.removeAll(getIdentifierFormName());
		return loginForm.getQueryString();
	}	
	
	@Override
	protected void afterHandle(Request request, Response response) {
		if (isLoggingIn(request, response)) {
			// API logins are never redirected. API_LOGIN is set empty when the referrer path
			// contains /mobile and to "true" otherwise, the same test isNotMobileLoginPath makes.
			if (getApiLoginPath().equals(requestURL(request))) {
				// mark API logins that don't come from the mobile page
				if (request.getReferrerRef()!= null && !ValueUtil.isEmpty(request.getReferrerRef().getPath()) && request.getReferrerRef().getPath().contains("/mobile")){
					AuthUtil.setSecureCookie("API_LOGIN", "");
				} else {
					AuthUtil.setSecureCookie("API_LOGIN", "true");
				}
			} else {
				// A location already set, such as the login-failed redirect from challenge, is
				// kept rather than overwritten.
				if (response.getLocationRef() == null) {
					log.trace("AUTHENTICATOR: login succeeded -> redirect by rule");
					redirectAfterLogin(request, response);
				}
			}
			
		} else if (request.getAttributes().containsKey("cz.drabevex.login")) {
			String url = request.getResourceRef().getRemainingPart();
			if (ValueUtil.isEmpty(url) || "/".equals(url))
				redirectAfterLogin(request, response);
		}
		super.afterHandle(request, response);
	}
	
	@Override
	protected void attemptRedirect(Request request, Response response) {
		// redirects are handled in logout and afterHandle
	}
	
	private void redirectAfterLogin(Request request, Response response) {
		// JSON requests get no redirect; they keep whatever status and body they already have.
		if (!isApiRequest(request))
			loginRedirector.redirectAfterLogin(request, response);
	}
	
	public void setLogoutListener(LogoutListener listener) {
		this.logoutListener = listener;
	}

	public interface LogoutListener {
		void onLoggedOut(Request req, Response response);
	}

	/**
	 * True for a request to the API login path (the one getApiLoginPath names).
	 */
	public static boolean isApiLoginPath(Request request) {
		// Uses the literal path rather than getApiLoginPath, so a subclass override of that method
		// does not affect this check.
		return "/api/login".equals(request.getResourceRef().getRemainingPart(false, false));
	}

	/**
	 * False when the request comes from the mobile page, the same test afterHandle makes for
	 * API logins.
	 */
	public static boolean isNotMobileLoginPath(Request request) {
		// A missing referrer or an empty referrer path counts as not mobile.
		return request.getReferrerRef() == null || ValueUtil.isEmpty(request.getReferrerRef().getPath())
				|| !request.getReferrerRef().getPath().contains("/mobile");
	}
}
