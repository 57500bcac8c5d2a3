/*
 * Restlet filter that tries KeyShield single sign-on before each request when the client has no
 * valid secure cookie, is not on a public URL and is not logging in. It asks AuthenticationService
 * for the user at the client's address, enrols that user as authenticated and plants a login
 * cookie in the request, so later handlers treat the request as logged in. A per-address map of
 * failure timestamps throttles new attempts. The login and logout handlers that the constructor
 * registers with KShieldAuthManager lift or refresh these timestamps. Forwarded requests are tried
 * only when the immediate peer and the intermediate forwarded addresses are in the trusted proxy
 * set.
 */
package cz.drabevex.securewinbox.kshield;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationService;
import cz.drabevex.kshield.notification.AuthChangeHandler;
import cz.drabevex.kshield.notification.KShieldAuthManager;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.restlet.auth.URLMatcher;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.auth.SecureWinBoxCookieAuthenticator;
import cz.drabevex.securewinbox.services.UserService;
import cz.drabevex.securewinbox.utils.AuthUtil;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.ClientInfo;
import org.restlet.data.Cookie;
import org.restlet.routing.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KShieldIntegrationFilter extends Filter {

	private static final Logger log = LoggerFactory.getLogger(KShieldIntegrationFilter.class);

    /**
     * Throttle window after a failure. For example, a failure stamped at t=1000 blocks attempts up
     * to t=3999, and t=4000 is allowed again because failedRecently compares with a strict
     * less-than.
     */
    private static final long MAX_NOAUTH_MILLIS = 3000;

    private final SecureWinBoxCookieAuthenticator cookieAuthenticator;
    private final AuthenticationService authService;
    private final KShieldAuthManager kshieldAuthManager;
    /**
     * Matched by exact string equality, with no normalisation of addresses. An empty set means
     * only direct requests can use SSO.
     */
    private final Set<String> trustedProxies = new TreeSet<String>();

    private final UserService userService;
    private final URLMatcher publicUrls;
    
    /**
     * False by default, so the hardware token is not required unless setRequireTwoFactor(true) is
     * called.
     */
    private boolean requireTwoFactor = false;

    /**
     * Maps a client address to the time of its last failed or logged-out attempt. Entries are
     * never removed because of their age. They are removed only by a successful authenticate or an
     * OnLogin notification. The map is concurrent because request threads and the auth-change
     * handlers both write to it.
     */
    protected final ConcurrentMap<String, Long> noAuthCache = new ConcurrentHashMap<String, Long>();

	public KShieldIntegrationFilter(KShieldAuthManager kshieldAuthManager, AuthenticationService authService, SecureWinBoxCookieAuthenticator cookieAuthenticator, UserService userService, URLMatcher publicUrls) {
        super();

        this.kshieldAuthManager = kshieldAuthManager;
        this.authService = authService;
        this.cookieAuthenticator = cookieAuthenticator;
        this.userService = userService;
        this.publicUrls = publicUrls;
        // The handlers are inner classes, so notifications from the manager update this instance's
        // noAuthCache.
        this.kshieldAuthManager.registerOnLoginHandler(new OnLogin());
        this.kshieldAuthManager.registerOnLogoutHandler(new OnLogout());
    }

	private String requestURL(Request request) {
        // The path is relative to the base reference, undecoded and without the query string. It
        // is the value matched against publicUrls.
        return request.getResourceRef().getRemainingPart(false, false);
    }

    @Override
    protected int beforeHandle(Request request, Response response) {
        boolean authenticated = false;
        String path = requestURL(request);
        log.trace("KeyShield SSO: beforeHandle [url={}]", path);

        if (shouldAuthenticate(request, path)) {
        	log.debug("KeyShield SSO: user is not authenticated -> trying KeyShield SSO");

        	// The upstream address is the original client when the request was forwarded and the
        	// peer otherwise. The throttle and the KeyShield lookup key on it, while the trust
        	// check uses the direct peer address.
        	List<String> intermediary = request.getClientInfo().getForwardedAddresses();
            String clientAddress = request.getClientInfo().getUpstreamAddress();
            String reqAddress = request.getClientInfo().getAddress();

            // The throttle is checked before proxy trust, so a recently failed address skips the
            // lookup entirely.
            if (failedRecently(clientAddress)) {
            	log.debug("KeyShield SSO: skipping KeyShield SSO authentication ({}) - {} authentication has failed recently", path, clientAddress);
            } else if (trustedProxy(reqAddress, intermediary)) {
                authenticated = attemptKShieldAuth(request, response, clientAddress);
            }
            
        	// This also runs when the attempt was skipped as throttled or untrusted, so each such
        	// request refreshes the timestamp. For example, after a failure at 0, a request at
        	// 2000 is skipped and restamped, which blocks the address until 5000.
        	if (!authenticated) {
        		noAuthCache.put(clientAddress, System.currentTimeMillis());
        		kshieldAuthManager.removeAuth(clientAddress);
        		log.debug("KeyShield SSO: clearing KShield auth");
        		AuthUtil.setSecureCookie("KSHIELD_AUTH", "");
        	}
        } else if (cookieAuthenticator.isLoggingIn(request)) {
        	log.debug("KeyShield SSO: logging in -> clearing KShield auth");
        	AuthUtil.setSecureCookie("KSHIELD_AUTH", "");
        } else {
        	log.debug("KeyShield SSO: skipping KShield auth - user is either authenticated or page is public");
        }

        log.trace("KeyShield SSO: KSHIELD_AUTH={}", AuthUtil.getSecureCookie(request, "KSHIELD_AUTH"));
        // The filter never stops the request itself. It only adds credentials and then continues
        // down the chain.
        return super.beforeHandle(request, response);
    }

    private boolean attemptKShieldAuth(Request request, Response response, String clientAddress) {
    	boolean authenticated = false;
    	// A null result and a result without a user ID both count as no user at that address.
    	UserInfo userInfo = authService.createUserInfo(clientAddress);

    	if (userInfo == null || userInfo.getUserID() == null) {
    		log.debug("KeyShield SSO: no user at {}", clientAddress);
    	} else {
    		// When two-factor is required, a user without a hardware token is refused here, and
    		// beforeHandle then records a failure for the address.
    		if (requireTwoFactor && !userInfo.isHwTokenPresent())
    			return false;
    		
    		authenticate(request, response, clientAddress, userInfo);
    		authenticated = true;
    	}

    	return authenticated;
    }

    private void authenticate(Request request, Response response, String clientAddress, UserInfo userInfo) {
        String guid = userInfo.getUsername();
        // The GUID comes from the UserInfo username field.
        User user = userService.getByUuid(guid);
        String domainUID = userService.formatDomainUID(user);

        // The credentials carry the issue time and use the domain UID as identifier.
        // formatExternalCredentials later turns them into the value of the authenticator's cookie.
        ChallengeResponse credentials = new ChallengeResponse(ChallengeScheme.HTTP_COOKIE);
        credentials.setTimeIssued(System.currentTimeMillis());
        credentials.setSecret("AUTHORIZED_BY_KSHIELD_INTEGRATION");
        credentials.setIdentifier(domainUID);

        try {
            // Existing session cookies are cleared before the new identity is set up.
            Session.clearSessionCookies(request);
            ClientInfo clientInfo = request.getClientInfo();
            if (clientInfo == null) {
                throw new IllegalStateException("Missing ClientInfo in Request object!");
            }

            // enrole
            clientInfo.setAuthenticated(true);
            clientInfo.setUser(new org.restlet.security.User(domainUID));
            // Roles are assigned through the cookie authenticator's enroler, so later role checks
            // work the same way as for a cookie login.
            cookieAuthenticator.getEnroler().enrole(clientInfo);

            // Pending challenge requests are cleared so this response does not send an
            // authentication challenge.
            response.getChallengeRequests().clear();

            Cookie cookie = new Cookie(cookieAuthenticator.getCookieName(), cookieAuthenticator.formatExternalCredentials(credentials));
            // The cookie is added to the incoming request, so later handlers in the same request
            // find it as though the client had sent it.
            request.getCookies().add(cookie);
            AuthUtil.copyCookie(response, "UUID");
            AuthUtil.copyCookie(response, "groupMembership");

            request.getAttributes().put("cz.drabevex.login", Boolean.TRUE);

            //set auth
            noAuthCache.remove(clientAddress);
            kshieldAuthManager.addAuth(userInfo);

            log.debug("KeyShield SSO: authenticated user '{}'", user.getUsername());
        } catch (GeneralSecurityException e) {
            log.error("KeyShield SSO: failed to set auth cookie!", e);
        }
    }

	private boolean shouldAuthenticate(Request request, String path) {
		if (log.isTraceEnabled()) {
			log.trace("KeyShield SSO: validSecureCookie={}, publicPage={}, loggingIn={}]", cookieAuthenticator.hasValidSecureCookie(request), publicUrls.match(path), cookieAuthenticator.isLoggingIn(request));
		}
		// All three must hold. For example, a request without a valid cookie to a public URL
		// returns false and gets no SSO.
		return !cookieAuthenticator.hasValidSecureCookie(request) && !publicUrls.match(path) && !cookieAuthenticator.isLoggingIn(request);
	}
    
    private boolean failedRecently(String clientAddress) {
        Long failedAttempt = noAuthCache.get(clientAddress);
        // An address with no entry has never failed, so it is not throttled.
        return failedAttempt != null ? failedRecently(failedAttempt) : false;
    }

    private boolean failedRecently(Long failedAttempt) {
        long now = System.currentTimeMillis();
        // Math.abs also treats a timestamp up to 3 seconds in the future as recent.
        return Math.abs(failedAttempt - now) < MAX_NOAUTH_MILLIS;
    }

    private boolean trustedProxy(String reqAddress, List<String> intermediary) {
        boolean ret;
        // A request with no forwarded addresses is accepted whatever the trusted set contains.
        if (intermediary.isEmpty()) {
        	log.debug("KeyShield SSO: direct request");
        	ret = true;
        } else {
        	// The direct peer must be a trusted proxy before the forwarded chain is examined.
        	if (trustedProxies.contains(reqAddress)) {
            	ret = checkIntermediaryProxies(reqAddress, intermediary);
            } else {
            	log.debug("KeyShield SSO: proxy '{}' is not trusted", reqAddress);
            	ret = false;
            }
        }
        return ret;
    }

	private boolean checkIntermediaryProxies(String reqAddress, List<String> intermediary) {
		boolean ret = true;
		log.debug("KeyShield SSO: forwarded through trusted proxy '{}'", reqAddress);
		// For example, with forwarded addresses [a, b, c], c is dropped and only a and b are
		// checked. With a single forwarded address the list becomes empty and the result is true.
		intermediary.remove(intermediary.size() - 1); // last forwarded address is not checked as a proxy
		for (String proxy : intermediary) {
			// The first untrusted entry makes the result false and ends the loop.
			ret &= trustedProxies.contains(proxy);
			if (!ret) {
				log.debug("KeyShield SSO: proxy '{}' is not trusted", proxy);
				break;
			} else {
				log.debug("KeyShield SSO: forwarded through trusted proxy '{}'", proxy);
			}
		}
		return ret;
	}

    /**
     * Replaces the whole set. Passing null leaves it empty, which limits SSO to direct requests.
     */
    public void setTrustedProxies(Set<String> trustedProxies) {
        this.trustedProxies.clear();
        if (trustedProxies != null) {
            this.trustedProxies.addAll(trustedProxies);
        }
    }

    public void setRequireTwoFactor(boolean twoFactor) {
        requireTwoFactor = twoFactor;
    }

    /**
     * A login notification for an address lifts its throttle at once.
     */
    private final class OnLogin implements AuthChangeHandler {

        @Override
        public void handle(UserInfo userInfo) {
        	if (userInfo != null && ValueUtil.isNotBlank(userInfo.getIpAddress())) {
        		noAuthCache.remove(userInfo.getIpAddress());
        	}
        }

    }

    /**
     * A logout notification stamps the address as just failed, so the filter will not sign it
     * straight back in for the next 3 seconds.
     */
    private final class OnLogout implements AuthChangeHandler {

        @Override
        public void handle(UserInfo userInfo) {
            if (userInfo != null && ValueUtil.isNotBlank(userInfo.getIpAddress())) {
                noAuthCache.put(userInfo.getIpAddress(), System.currentTimeMillis());
            }
        }

    }

}
