/*
 * Sends a user somewhere right after login. While the secure config is uninitialized, a session
 * with the CFG_ADMIN role goes to startup authentication. Otherwise the user returns to the last
 * page stored in their user properties. A page that has a fragment goes through the redirect page,
 * with the fragment passed as a separate hash parameter.
 */
package cz.drabevex.securewinbox.server.auth;

import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.libs.restlet.auth.LoginRedirector;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.services.UserPropertiesService;
import cz.drabevex.securewinbox.utils.FilterUtil;

import javax.annotation.Resource;

import org.restlet.Request;
import org.restlet.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SecureConfig initialization redirect.
 *
 */
public class SecureWinBoxLoginRedirector implements LoginRedirector {
	
	@Resource
	private SecureConfig secureConfig;
	
	@Resource
	private UserPropertiesService userPropertiesService;

	@Override
	public void redirectAfterLogin(Request request, Response response) {
		// The saved page is relative to /static/. If it is null and the config branch does not
		// apply, no redirect is issued here.
		String savedPage = userPropertiesService.getLastPage(request);
		if (!secureConfig.isInitialized() && Session.getCurrent().hasRole(SwbRole.CFG_ADMIN.name())) {
			redirectToConfigAuth(request, response, savedPage);
		} else if (savedPage != null ) {
			String targetPage = "/static/" + savedPage;
			log.debug("AUTHENTICATOR: redirecting to savedPage: {}", targetPage);
			if (targetPage.contains("#")) {
				// Example: a saved page of safe.page#box=3 gives a target URL of the root path
				// plus /static/safe.page, with box=3 as the hash.
				String[] targetUrl = parseTargetPage(targetPage);
				FilterUtil.redirect(request, response, "/static/redirect.page", FilterUtil
						.targetURL(RequestUtils.getRootPath(request) + targetUrl[0]),
						FilterUtil.param("hash", targetUrl[1]));
			} else {
				FilterUtil.redirect(request, response, targetPage);
			}
		}
	}

	private String[] parseTargetPage(String page) {
		String[] result = new String[2];
		// The split is at the last '#', so only the text after the final one becomes the hash.
		int hashIdx = page.lastIndexOf('#');
		if (hashIdx != -1) {
			result[0] = page.substring(0, hashIdx);
			result[1] = page.substring(hashIdx + 1);
		} else {
			result[0] = page;
			result[1] = null;
		}
		return result;
	}

	private void redirectToConfigAuth(Request request, Response response, String savedPage) {
		String targetUrl = RequestUtils.getTargetURL(request);
		// A blank target, the root, or the startup auth page itself is replaced by the saved page
		// or else /static/config.page, so startup authentication does not point back to itself.
		if (ValueUtil.isBlank(targetUrl) || "/".equals(targetUrl) || targetUrl.startsWith("/static/startupAuth.page")) {
			if (savedPage != null)
				targetUrl = "/static/" + savedPage;
			else 
				targetUrl = "/static/config.page";
		}
		log.debug("AUTHENTICATOR: redirecting to startupPage: targetURL={}", targetUrl);
		
		FilterUtil.redirect(request, response, 
			"/static/startupAuth.page", 
			FilterUtil.targetURL(targetUrl));

	}

	private static final Logger log = LoggerFactory.getLogger(SecureWinBoxLoginRedirector.class);
	
}
