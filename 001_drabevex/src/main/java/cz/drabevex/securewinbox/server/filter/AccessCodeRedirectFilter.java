/*
 * Guards page requests that the URL matcher accepts, but only while the license makes safeboxes
 * accessible. An anonymous user is sent to the login page. A user without a valid key pair is sent
 * to the page for setting a new access code. Both redirects carry the original path as the target
 * URL, and any other request passes on unchanged.
 */
package cz.drabevex.securewinbox.server.filter;

import cz.drabevex.libs.restlet.auth.URLMatcher;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.services.LicenseService;
import cz.drabevex.securewinbox.services.UserContext;
import cz.drabevex.securewinbox.services.UserService;
import cz.drabevex.securewinbox.utils.FilterUtil;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.routing.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redirects user to enter his access code for crypted safeboxes.
 * 
 * 
 */
public class AccessCodeRedirectFilter extends Filter {

    private final UserService userService;
    private final LicenseService licenseService;
    private final URLMatcher urlMatcher;

    public AccessCodeRedirectFilter(UserService userService, LicenseService licenseService, URLMatcher urlMatcher) {
        this.userService = userService;
        this.licenseService = licenseService;
        this.urlMatcher = urlMatcher;

    }

    @Override
    protected int beforeHandle(Request request, Response response) {
        // The path is taken undecoded and without its query, so /static/safe.page?id=1 yields
        // /static/safe.page and passes the .page test.
        String path = request.getResourceRef().getRemainingPart(false, false);
        if (path.endsWith(".page") && urlMatcher.match(path) && licenseService.areSafeboxesAccessible()) {
            User currentUser = UserContext.currentUser();
            if (currentUser == null) {
                log.debug("redirecting to login: targetURL={}", path);
                return FilterUtil.redirect(request, response, "/static/login.page", FilterUtil.targetURL(path));
            }
            // This runs only after the null check above, because the key-pair lookup needs a user.
            if (!userService.hasValidKeyPair(currentUser)){
                log.debug("redirecting to new access code: targetURL={}", path);
                return FilterUtil.redirect(request, response, "/static/safe-new-password.page", FilterUtil.targetURL(path));
            }
            
        }

        return super.beforeHandle(request, response);
    }

    private static final Logger log = LoggerFactory.getLogger(AccessCodeRedirectFilter.class);
    
    
}
