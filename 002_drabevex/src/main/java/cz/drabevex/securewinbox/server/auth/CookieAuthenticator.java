/*
 * A Restlet cookie authenticator that lets configured public URLs through without checks,
 * intercepts login POSTs and logout requests, and sends unauthenticated users to login pages. For
 * each request, beforeHandle decides the path: public paths continue untouched, while a login POST
 * has its body buffered and old cookies dropped before the parent runs. The result is then forced
 * to SKIP. The authenticate method decrypts the credentials cookie and marks the request when that
 * succeeds. On the way back, challenge and logout expire the session and redirect, or answer 401
 * for JSON, while afterHandle runs login listeners and the login redirector after a successful
 * login.
 */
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CookieAuthenticator that extends restlet crypto CookieAuthenticator that adds support for ACL.
 */
public class CookieAuthenticator extends org.restlet.ext.crypto.CookieAuthenticator {
	private static final Logger log = LoggerFactory.getLogger(CookieAuthenticator.class);
	private final List<LoginListener> loginListeners = new ArrayList<LoginListener>();
	private LoginRedirector loginRedirector;

	private String loginURL = "static/login.page";
	/**
	 * Already carries a query, which is why redirectLoginFailed appends further parameters with
	 * "&" rather than "?".
	 */
	private String loginFailedURL = "static/login.page?failed";
	private LogoutListener logoutListener;

	@Deprecated
	public CookieAuthenticator(Context context, String realm,
			byte[] encryptSecretKey, List<ACLRule> aclRules) {
		// A path counts as public when the first rule that protects it is an AllowURLACLRule.
		this(context, realm, encryptSecretKey, new AllowURLACLRuleURLMatcher(aclRules));
	}
	
	private final URLMatcher publicUrls;
	public CookieAuthenticator(Context context, String realm,
			byte[] encryptSecretKey, URLMatcher publicUrls) {
		super(context, realm, encryptSecretKey);
		// Query parameter that holds the return address; redirectLogin writes it and
		// redirectLoginFailed reads it back.
		setRedirectQueryName("targetURL");
		this.publicUrls = publicUrls;
		// Users go to "/" after login until setRedirectAfterLoginURL or setLoginRedirector
		// replaces this.
		this.loginRedirector = new FixedURLLoginRedirector("/");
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

	public void addLoginListener(LoginListener loginListener) {
		loginListeners.add(loginListener);
	}

	/**
	 * Listeners run in registration order, before the login redirector.
	 */
	public void emitLogin(Request request, Response response) {
		for (LoginListener listener : loginListeners)
			listener.onLoggedIn(request, response);
	}
	
	public static final String TRUSTED_COOKIE_PARSED = "TRUSTED_COOKIE_PARSED";

	@SuppressWarnings("deprecation")
	@Override
	protected boolean authenticate(Request request, Response response) {
		//nacti credentials z requestu
		//a u secure cookie udelej open
		
		Cookie credentialsCookie = request.getCookies().getFirst(getCookieName());
		if (credentialsCookie != null) {
			// A null result means the cookie could not be opened. It still replaces any earlier
			// challenge response, so the parent then sees no credentials.
			ChallengeResponse cr = parseCredentials(credentialsCookie.getValue());
			if(cr != null) {
				// Marks credentials that came from a decrypted cookie, as opposed to other
				// sources.
				request.getAttributes().put(TRUSTED_COOKIE_PARSED, true); //cookie z metody restlet-crypto, ktera te cookies secure overi
			}
			request.setChallengeResponse(cr);
		}
		return super.authenticate(request, response);
	}

	public boolean hasValidSecureCookie(Request request) {
		Cookie credentialsCookie = request.getCookies().getFirst(getCookieName());
		if (credentialsCookie != null) {
			// Does the same parse as authenticate but leaves the request unchanged.
			ChallengeResponse chres = this.parseCredentials(credentialsCookie.getValue());
			return chres != null;
		}
		return false;
	}
	
	public String formatExternalCredentials(ChallengeResponse cr) throws GeneralSecurityException {
		return formatCredentials(cr);
	}
	
	@Deprecated
	public void setAuthenticatedCookie(Request request, Response response) {
		authenticated(request, response);
	}

	protected boolean isLoggingIn(Request request, Response response) {
		// Evaluated several times per request; the cz.drabevex.login attribute turns a login POST
		// into an ordinary request.
		return isInterceptingLogin() 
				&& getLoginPath()
						.equals(requestURL(request))
				&& Method.POST.equals(request.getMethod())
			 && !request.getAttributes().containsKey("cz.drabevex.login");
	}

	protected boolean isLoggingOut(Request request, Response response) {
		return isInterceptingLogout()
				&& getLogoutPath().equals(
								requestURL(request))
				&& (Method.GET.equals(request.getMethod()) || Method.POST.equals(request.getMethod()));
	}
	
	@Override
	protected int beforeHandle(Request request, Response response) {
		String path = requestURL(request);
		if (log.isDebugEnabled())
			log.debug("beforeHandle [url="+path+"]");
		if(skipPath(path)) {
			log.debug("public -> skip auth");
			return CONTINUE;
		}
		if(isLoggingIn(request, response)) {
			// buffer the entity so it can be read again later
			request.setEntity(new BufferingRepresentation(request.getEntity()));
			log.debug("logging in -> remove session cookies");
			// Dropping the incoming cookie keeps a stale session from authenticating the new login
			// attempt.
			this.removeSessionCookies(response);
		}
		
		int ret = super.beforeHandle(request, response);
		log.debug("beforeHandle end");
		// The parent has handled the credentials by now, so SKIP bypasses the next restlet and
		// goes straight to afterHandle.
		if(isLoggingIn(request, response)) {
			log.debug("logging in -> skip auth");
			ret = SKIP;
		}
		else if(request.getAttributes().containsKey("cz.drabevex.login")
				&& (ValueUtil.isEmpty(path)||"/".equals(path))) {
			log.debug("req contains cz.drabevex.login -> skip auth");
			ret = SKIP;
		}
		return ret;
	}
	
	private boolean skipPath(String path) {
		// The login and logout paths are never treated as public, so the parent can intercept them
		// even when the matcher covers them.
		return !getLoginPath().equals(path) && !getLogoutPath().equals(path) && publicUrls.match(path);

	}

	private void removeSessionCookies(Response response) {
		log.debug("login -> clear previous cookie");
		// Edits the request's cookies, not the response's, because authentication reads them from
		// the request.
		response.getRequest().getCookies().removeAll(getCookieName());
		Session.clearSessionCookies(response.getRequest());
	}

	public String requestURL(Request request) {
		return request.getResourceRef().getRemainingPart(false, false);
	}
	
	@Override
	/**
	 * Invoked back by the framework when an authentication challenge is issued.
	 * @param response The response to update.
	 * @param stale True if the new challenge is due to stale credentials, false otherwise.
	 */
	public void challenge(Response response, boolean stale) {
		log.debug("cookie authenticator: challenge");
		super.challenge(response, stale);
		log.debug("cookie authenticator: redirect to login");
		Session.expireSession(response);
		// An empty secure cookie turns off the KSHIELD authentication.
		Session.getCurrent().setSecureCookie("KSHIELD_AUTH", ""); //Disable kshield authentication
		Request request = response.getRequest();
		MediaType mediaType = ResourceUtil.getMediaType(request);
		// JSON clients get a plain 401 instead of a redirect they could not follow.
		if (MediaType.APPLICATION_JSON.isCompatible(mediaType)) {
			response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		if(isLoggingIn(request, response)) {
		}
		} else if(isLoggingIn(request, response)) {
			// A rejected login POST goes to the failure page with its non-secret form fields.
			redirectLoginFailed(request, response);
		} else {
			// Unlike requestURL, this keeps the query, so the user returns to the exact address
			// after logging in.
			String targetUrl = request.getResourceRef().getRemainingPart();
			redirectLogin(request, response, targetUrl);
		}
	}

	@Override
	protected int logout(Request request, Response response) {
		// The parent clears credentials first, then the listener runs, and finally the session
		// expires. The user goes back to the login page with no target.
		int result = super.logout(request, response);
		if (logoutListener != null) {
			logoutListener.onLoggedOut(request, response);
		}
		Session.expireSession(response);
		redirectLogin(request, response, null);
		return result;
	}

	protected void redirectLogin(Request request, Response response, String targetUrl) {
		FilterUtil.redirect(request, response, this.loginURL, FilterUtil.targetURL(getRedirectQueryName(), targetUrl));
		if (log.isDebugEnabled())
			log.debug("cookie authenticator: redirecting to " + response.getLocationRef().getRemainingPart());
	}

	protected void redirectLoginFailed(Request request, Response response) {
		String uriQueryInfix;
		// For example, suppose the form has the credential fields plus lang=cs and the query has
		// targetURL=x&hash=top. The redirect is then root +
		// "static/login.page?failed&lang=cs#top".
		String query = getFormParamsAsQuery(request);		
		Form form = request.getResourceRef().getQueryAsForm();		
		String targetUri = form.getFirstValue(getRedirectQueryName());
		// The hash fragment is restored only when a target URL is present as well.
		if(ValueUtil.isNotEmpty(targetUri)){
			String hash = form.getFirstValue("hash");
			if(ValueUtil.isNotEmpty(hash))
				uriQueryInfix="#"+hash;
			else
				uriQueryInfix="";
		}
		else
			uriQueryInfix="";
		response.redirectSeeOther(RequestUtils.getRootPath(request) + this.loginFailedURL + "&" +query+uriQueryInfix);
	}

	private String getFormParamsAsQuery(Request req) {
		Representation ent = req.getEntity();
		Form loginForm = new Form(ent);
		// Removing the identifier and secret fields keeps credentials out of the redirect URL.
		loginForm.removeAll(getSecretFormName());
		loginForm.removeAll(getIdentifierFormName());
		return loginForm.getQueryString();
	}

	@Override
	protected void afterHandle(Request request, Response response) {
		if (this.isLoggingIn(request, response)) {
			// A login counts as successful when challenge neither set a redirect location nor a
			// 401 status.
			if (response.getLocationRef() == null
					&& !Status.CLIENT_ERROR_UNAUTHORIZED.equals(response.getStatus())) {
				log.debug("login succeeded -> redirect by rule");
				redirectAfterLogin(request, response);
			}
		} else if(request.getAttributes().containsKey("cz.drabevex.login")){
			String url = request.getResourceRef().getRemainingPart();
			if(url == null||url.isEmpty()||"/".equals(url))
				redirectAfterLogin(request, response);
		}
		super.afterHandle(request, response);
	}
	
	protected void attemptRedirect(Request request, Response response){
		
	}	

	private void redirectAfterLogin(Request request, Response response) {
		emitLogin(request, response);
		loginRedirector.redirectAfterLogin(request, response);
	}

	/**
	 * Called from logout after the parent logout has run and before the session expires.
	 */
	public static interface LogoutListener {
		public void onLoggedOut(Request request, Response response);
	}
	
	public void setLogoutListener(LogoutListener listener) {
		this.logoutListener = listener;
	}

	static class AllowURLACLRuleURLMatcher implements URLMatcher {

		private final List<ACLRule> rules;

		AllowURLACLRuleURLMatcher(List<ACLRule> rules) {
			this.rules = rules;
		}
		

		public boolean match(String path) {
			// Reads the thread-bound current request, because match receives only the path.
			Request request = Request.getCurrent();
			for (ACLRule rule : rules) {
				// Only the first protecting rule decides. If no rule protects the path, it is not
				// public.
				if (rule.isProtected(path, request)){
					return rule instanceof AllowURLACLRule;
				}
			}
			return false;
		}

	}
}
