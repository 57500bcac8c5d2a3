/*
 * After login, sends members of the ADMIN group to the startup authentication page, with the
 * passwords page as its target, while the secure configuration is not yet set up; in every other
 * case the response is left untouched.
 */
package cz.drabevex.securewinbox.server;

import cz.drabevex.libs.restlet.auth.LoginRedirector;
import cz.drabevex.securewinbox.config.SecureConfigService;

import java.util.List;

import org.restlet.Request;
import org.restlet.Response;

public class SecureWinBoxLoginRedirector implements LoginRedirector {
	@Override
	public void redirectAfterLogin(Request request, Response response) {
		SecureWinboxServiceLocator locator = SecureWinboxServiceLocator.getInstance();

		SecureConfigService secureConfig = locator.getSecureConfigService();
		boolean configured = secureConfig.isConfigured();

		if (!configured) {
			// Redirect admins to the startup page while the secure config is not set up
			@SuppressWarnings("unchecked")
			List<String> group = (List<String>) request.getAttributes().get("groupMembership");
			if (group.contains(Group.ADMIN.name())) {
				// Prefixing the root path keeps the redirect inside the application's own base
				// path.
				String root = request.getRootRef().getPath();
				response.redirectSeeOther(root + "static/startupAuth.page?targetURL=static/passwords.page");
			}
		}

	}

}
