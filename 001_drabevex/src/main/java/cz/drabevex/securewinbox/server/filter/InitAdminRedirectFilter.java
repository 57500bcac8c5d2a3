package cz.drabevex.securewinbox.server.filter;

import cz.drabevex.libs.restlet.auth.URLMatcher;
import cz.drabevex.securewinbox.utils.FilterUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.routing.Filter;

/**
 * Makes sure that an administrator needs to login to have a complete admin's rights.
 * 
 * 
 */
public class InitAdminRedirectFilter extends Filter {

	private final URLMatcher publicUrls;
	
	/**
	 * @param publicUrls {@link URLMatcher} with all public URLs
	 */
	public InitAdminRedirectFilter(URLMatcher publicUrls) {
		this.publicUrls = publicUrls;
		
	}
	
	@Override
	protected int beforeHandle(Request request, Response response) {
		// Every non-public path except initadmin.page itself is redirected there, and excluding it
		// keeps the redirect from looping. The "code" query parameter is carried over and is empty
		// when absent.
		String path = request.getResourceRef().getRemainingPart(false, false);
		/* Allow all public URLs */
		if (!publicUrls.match(path) && !path.startsWith("/static/initadmin.page")) {
			/* Redirect to /static/initadmin.page to login as admin. */
			String code = ResourceUtil.stringParam(request.getResourceRef(), "code", "");
			return FilterUtil.redirect(request, response, 
					"/static/initadmin.page",
					FilterUtil.param("code", code));
		}
		return super.beforeHandle(request, response);
	}

}
