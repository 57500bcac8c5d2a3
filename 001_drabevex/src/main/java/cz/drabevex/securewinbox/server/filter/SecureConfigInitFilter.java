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
 * Filter which initializes the SecureConfig.
 * 
 * 
 */
public class SecureConfigInitFilter extends SecureConfigFilter {

	public SecureConfigInitFilter(Context ctx, SecureConfig secureConfig, URLMatcher urls) {
		super(ctx, secureConfig, urls);
	}

	/**
	 * Replaces the parent check. Once SecureConfig is initialized every request continues, and the
	 * SC password cookie is not checked here.
	 */
	@Override
	protected int beforeHandle(Request request, Response response) {
		String path = request.getResourceRef().getRemainingPart();
		/* Only the matching URLs require initialized SC */
		if (!secureConfig.isInitialized() && urls.match(path)) {
			/* Make sure user typed valid password to initialize SC */
			boolean passwordSet = initConfigPassword(request, response);
			// The original path, query included, is passed as target for after startup
			// authentication.
			if (!passwordSet) {
				log.debug("redirecting to: {}", "/static/startupAuth.page");
				/* SC is not initialized and password was not set, we cannot get inside 
				 * the application */
				return FilterUtil.redirect(request, response, 
						"/static/startupAuth.page", 
						FilterUtil.targetURL(path));
			}
		}
		/* SC is already initialized or we have successfully set the password, continue.. */
		return Filter.CONTINUE;
	}

	/**
	 * Initializes SC with the provided password. If password is invalid or empty, it tries to  
	 * use default password to do so.
	 */
	protected boolean initConfigPassword(Request request, Response response) {
		// The password from the request is tried before the default one. Only a successful default
		// initialization writes the empty-password cookie.
		if (!secureConfig.initializeWithSCPassword(request)) {
			if (!secureConfig.initializeWithDefaultPassword()) {
				return false;
			} else {
				setDefaultPasswordCookie(response);
			}
		}
		return true;
	}
	
	private static final Logger log = LoggerFactory.getLogger(SecureConfigInitFilter.class);
}
