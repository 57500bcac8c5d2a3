package cz.drabevex.securewinbox.server.filter;

import cz.drabevex.libs.restlet.auth.URLMatcher;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.utils.FilterUtil;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.routing.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter which makes sure only SC admin can access configuration tool and its 
 * screens.
 * 
 */
public class SecureConfigFilter extends Filter {

	protected final SecureConfig secureConfig;
	protected final URLMatcher urls;
	
	public SecureConfigFilter(Context ctx, SecureConfig secureConfig, URLMatcher urls) {
		super(ctx);
		this.secureConfig = secureConfig;
		this.urls = urls;
	}

	@Override
	protected int beforeHandle(Request request, Response response) {
		// Uses the remaining part including the query, both for matching and as the redirect
		// target, unlike the page filters that call getRemainingPart(false, false).
		String path = request.getResourceRef().getRemainingPart();
		/* Only the matching URLs require SC access */
		if (urls.match(path)) {
			/* Check SC access */
			if (!checkConfigPassword(request, response)){
				log.debug("redirecting to: {}", "/static/startupAuth.page");
				/* You can't get into configuration tool without SC password.
				 * We want to authenticate with SC password. */
				return FilterUtil.redirect(request, response, 
					"/static/startupAuth.page", 
					FilterUtil.targetURL(path));
			}
		}
		/* Access is OK. */
		return Filter.CONTINUE;
	}

	/**
	 * Accepts a valid SC password cookie or, failing that, the default password. In the default
	 * case a cookie with an empty password is written to the response.
	 */
	protected boolean checkConfigPassword(Request request, Response response) {
		if (!secureConfig.checkSCPassword(request)) {
			/* Password cookie is not valid, try to login with default password cookie
			 * so that we can acces configuration tool. */
			if (!secureConfig.checkDefaultPassword()) {
				/* Sadly, even default password failed -> return false. */
				return false;
			} else {
				/* Actually logged in with default password, set cookie. */
				setDefaultPasswordCookie(response);
			}
		}
		return true;
	}

	/**
	 * Shared with SecureConfigInitFilter, which writes the same cookie after default
	 * initialization.
	 */
	protected void setDefaultPasswordCookie(Response response) {
		secureConfig.setSCPassword(response, "");
	}
	
	private static final Logger log = LoggerFactory.getLogger(SecureConfigFilter.class);
}
