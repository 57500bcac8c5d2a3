package cz.drabevex.securewinbox.server.auth;

import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.libs.restlet.auth.ACLRule;
import cz.drabevex.libs.restlet.auth.AllowURLACLRule;
import cz.drabevex.libs.restlet.auth.FixedURLLoginRedirector;
import cz.drabevex.libs.restlet.auth.LoginListener;
import cz.drabevex.libs.restlet.auth.LoginRedirector;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.restlet.auth.URLMatcher;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.utils.FilterUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.Cookie;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.BufferingRepresentation;
import org.restlet.representation.Representation;
import org.restlet.routing.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link org.restlet.ext.crypto.CookieAuthenticator} extension that does interception of login and logout requests and 
 * performs the redirects.
 */
public class CookieAuthenticator extends org.restlet.ext.crypto.CookieAuthenticator {
	
	private final static Logger log = LoggerFactory.getLogger(CookieAuthenticator.class);
	/**
	 * This is a request attribute key, checked by AuthVerifier.verify to accept the request
	 * without a password.
	 */
	public static final String TRUSTED_COOKIE_PARSED = "TRUSTED_COOKIE_PARSED";
	
	private final List<LoginListener> loginListeners = new ArrayList<>();

	private LoginRedirector loginRedirector;
	
	private String loginURL = "static/login.page";
	private String loginFailedURL = "static/login.page?failed";

	private final URLMatcher publicUrls;

	/** 
	 * @see CookieAuthenticator#CookieAuthenticator(Context,String,byte [],URLMatcher)
	 * 
	 * @deprecated public URLs should not be wrapped in ACL rules
	 */
	@Deprecated
	public CookieAuthenticator(Context context, String realm,
			byte [] encryptSecretKey, List<ACLRule> aclRules) {
		// With ACL rules, a path is public only when the first rule protecting it is an
		// AllowURLACLRule.
		this(context, realm, encryptSecretKey, new AllowURLACLRuleURLMatcher(aclRules));
	}
	
	public CookieAuthenticator(Context context, String realm,
							   byte [] encryptSecretKey, URLMatcher publicUrls) {
		super(context, realm, encryptSecretKey);
		setRedirectQueryName("targetURL");
		this.publicUrls = publicUrls;
		
		// By default a successful login redirects to the root.
		loginRedirector = new FixedURLLoginRedirector("/");
	}

	public void setLoginURL(String loginURL) {
		this.loginURL = loginURL;
	}

	public void setLoginFailedURL(String loginFailedURL) {
		this.loginFailedURL = loginFailedURL;
	}

	public void setRedirectAfterLoginURL(String redirectAfterLogin) {
		this.loginRedirector = new FixedURLLoginRedirector(redirectAfterLogin);
	}
	
	public void setLoginRedirector(LoginRedirector loginRedirector) {
		this.loginRedirector = loginRedirector;
	}

	public void addLoginListener(LoginListener loginListener){
		loginListeners.add(loginListener);
	}

	/**
	 * Listeners are notified in registration order.
	 */
	public void emitLogin(Request req, Response resp){
		for (LoginListener lIst : loginListeners)
		{
			lIst.onLoggedIn(req, resp);
		}
	}
	
	@Override
	protected boolean authenticate(Request request, Response response) {

		// get the cookie or null, parsed credentials or null
		Cookie cookie = request.getCookies().getFirst(getCookieName());

		if (cookie != null) {
			// A cookie that cannot be decoded yields null. The challenge response is then set to
			// null, replacing any credentials already on the request.
			ChallengeResponse cr = parseCredentials(cookie.getValue());
			
			// success: set marker
        	if (cr != null)
        		request.getAttributes().put(TRUSTED_COOKIE_PARSED, Boolean.TRUE);
			request.setChallengeResponse(cr);
		}
		
		return super.authenticate(request, response);
	}

	/**
	 * Returns true if request contains valid credentials cookie
	 * @param request request which authentication is checked
	 * @return true if request contains valid credentials cookie
	 */
	public boolean hasValidSecureCookie(Request request) {
		Cookie cookie = request.getCookies().getFirst(getCookieName());
		if (cookie != null) {
			ChallengeResponse cr = parseCredentials(cookie.getValue());
			return (cr != null);
		}
		return false;
	}
	
	public String formatExternalCredentials(ChallengeResponse cr) throws GeneralSecurityException {
		return formatCredentials(cr);
	}
	
	@Deprecated
	public void setAuthenticatedCookie(Request request, Response response)
	{
		authenticated(request, response);
	}

	protected boolean isLoggingIn(Request request, Response response) {
		

		// Only a POST to the login path counts as logging in. Requests already marked with
		// "cz.drabevex.login" are excluded.
		return isInterceptingLogin() &&
			getLoginPath().equals(requestURL(request)) && 
			Method.POST.equals(request.getMethod()) &&
			!request.getAttributes().containsKey("cz.drabevex.login");
	}

	protected boolean isLoggingOut(Request request, Response response) {
		return isInterceptingLogout() && getLogoutPath().equals(requestURL(request))
				&& (Method.GET.equals(request.getMethod()) || Method.POST.equals(request.getMethod()));
	}

	@Override
	protected int beforeHandle(Request request, Response response) {
		// The path is the undecoded remaining part without the query, the same form used by
		// isLoggingIn and skipPath.
		String path = requestURL(request);
		if (log.isDebugEnabled())
			log.debug("beforeHandle [url="+path+"]");
		
		// return if the request is targeted to a public URL
		if (skipPath(path))
		{
			log.debug("public -> skip auth");
			return Filter.CONTINUE;  // don't authenticate
		}
		
		if (isLoggingIn(request, response)) {
			// hack: just because superclass (CookieAuthenticator) needs to access request entity which is streamed
			//       let it to construct a BufferingRepresentation wrapper for it
			//       (we did not find another way how to proxy (plug custom parsers) ChallengeResponse discovery)
			request.setEntity(new BufferingRepresentation(request.getEntity()));
			//
			if (log.isDebugEnabled())
				log.debug("logging in -> remove session cookies");
			// The previous credentials cookie is removed from the request, so this login is judged
			// only by the posted form.
			removeSessionCookies(response);
		}

		// performs the actual authentication, sets the previously parsed C/R object
		int ret = super.beforeHandle(request, response);

		if (log.isDebugEnabled())
			log.debug("beforeHandle end");
		
		if (isLoggingIn(request, response)) {
			log.debug("logging in -> skip auth");
			// SKIP bypasses downstream handling but still runs afterHandle, which performs the
			// post-login redirect.
			ret = Filter.SKIP;  // don't authenticate
		}
		else if (request.getAttributes().containsKey("cz.drabevex.login") && 
				(ValueUtil.isEmpty(path) || "/".equals(path) ))
		{   // request marked as login on the root path
			log.debug("req contains cz.drabevex.login -> skip auth");
			// A login-marked request to the root is handled the same way; afterHandle redirects
			// it.
			ret = Filter.SKIP;  // don't authenticate
		}

		return ret;
	}

	private boolean skipPath(String path) {
		// The login and logout paths are never treated as public, so they always reach
		// interception.
		return !getLoginPath().equals(path) && !getLogoutPath().equals(path) && publicUrls.match(path);
	}

	private void removeSessionCookies(Response response) {
		// clear previous credentials cookie and session cookies
		log.debug("login -> clear previous cookie");
		response.getRequest().getCookies().removeAll(getCookieName());
		Session.clearSessionCookies(response.getRequest());
	}
	
	public String requestURL(Request request) {
		return request.getResourceRef().getRemainingPart(false, false);
	}

	@Override
	public void challenge(Response response, boolean stale) {
		log.debug("cookie authenticator: challenge");
	
		// add WWW-Authenticate header for clients that are interested in going THE OLD WAY (BASIC AUTHENTICATION)
		super.challenge(response, stale);

		log.debug("cookie authenticator: redirect to login");
	
		// The session is expired and the KSHIELD_AUTH cookie emptied before any response is
		// chosen.
		Session.expireSession(response);
		Session.getCurrent().setSecureCookie("KSHIELD_AUTH", "");

		// JSON clients get 401, others are redirected to the login page
		Request request = response.getRequest();
		MediaType mt = ResourceUtil.getMediaType(request);
		if (MediaType.APPLICATION_JSON.isCompatible(mt)) {
			// JSON clients get a plain 401 with no redirect, so scripts can detect the failure.
			response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		}else if (isLoggingIn(request, response)) {
			// A failed login POST goes to the failed-login page and keeps the non-credential form
			// fields.
			redirectLoginFailed(request, response);
		}else {
			// Unlike requestURL, this target includes the query, so the original URL is restored
			// after login.
			String targetUrl = request.getResourceRef().getRemainingPart();
			redirectLogin(request, response, targetUrl);
		}
	}

	@Override
	protected int logout(Request request, Response response) {

		int result = super.logout(request, response);

		Session.expireSession(response);
		
		// redirect to login
		redirectLogin(request, response, null);
		return result;
	}
	
	protected void redirectLogin(Request request, Response response, String targetUrl) {
		FilterUtil.redirect(request, response, loginURL, FilterUtil.targetURL(getRedirectQueryName(), targetUrl));
		if (log.isDebugEnabled())
			log.debug("cookie authenticator: redirecting to " + response.getLocationRef().getRemainingPart());
	}
	
	protected void redirectLoginFailed(Request req, Response resp)
	{
		String query = getFormParamsAsQuery(req);
		Form form = req.getResourceRef().getQueryAsForm();
		String targetURI = form.getFirstValue(getRedirectQueryName());
		String targetFragment = "";
		// The "hash" fragment is carried only when a target URL is present. With the defaults,
		// hash=x and form a=1 give "static/login.page?failed&a=1#x"; with no fields the URL ends
		// in "&".
		if (ValueUtil.isNotEmpty(targetURI)) {
			targetFragment = form.getFirstValue("hash");
			if (ValueUtil.isNotEmpty(targetFragment)) {
				targetFragment = "#" + targetFragment;
			} else {
				targetFragment = "";
			}
		}
		resp.redirectSeeOther(RequestUtils.getRootPath(req) + loginFailedURL + "&" + query + targetFragment);
	}

	private String getFormParamsAsQuery(Request req) {
		Representation ent = req.getEntity();
		Form loginForm = new Form(ent);
		// The password and identifier are removed so they never appear in the redirect URL.
		loginForm.removeAll(getSecretFormName());
		loginForm.removeAll(getIdentifierFormName());
		return loginForm.getQueryString();
	}
	
	@Override
	protected void afterHandle(Request request, Response response) {
		if (isLoggingIn(request, response)) {
			// The post-login redirect is applied only when nothing has already set a Location and the
			// login was not refused with 401.
			if (response.getLocationRef() == null
					&& !Status.CLIENT_ERROR_UNAUTHORIZED.equals(response.getStatus())) {
				log.debug("login succeeded -> redirect by rule");
				redirectAfterLogin(request, response);
			}
		} else if (request.getAttributes().containsKey("cz.drabevex.login")) {
			String url = request.getResourceRef().getRemainingPart();
			if (url == null || url.isEmpty() || "/".equals(url))
				redirectAfterLogin(request, response);
		}
		super.afterHandle(request, response);
	}
	
	protected void attemptRedirect(Request request, Response response) {
		// hook for subclasses
	}
	
	private void redirectAfterLogin(Request request, Response response) {
		// Listeners run before the redirector sets the response.
		emitLogin(request, response);

		loginRedirector.redirectAfterLogin(request, response);
	}

	// matches a path if the first ACL rule protecting it is an AllowURLACLRule
	static class AllowURLACLRuleURLMatcher implements URLMatcher {
		private final List<ACLRule> rules;

		AllowURLACLRuleURLMatcher(List<ACLRule> rules) {
			this.rules = rules;
		}

		@Override
		public boolean match(String path) {
			// The rules are evaluated against the request bound to the current thread.
			Request request = Request.getCurrent();
			for(ACLRule rule : rules) {
				// The first rule protecting the path decides. A path that no rule protects is not
				// public.
				if(rule.isProtected(path, request)) {
					return rule instanceof AllowURLACLRule;
				}
			}
			return false;
		}
	}
}
