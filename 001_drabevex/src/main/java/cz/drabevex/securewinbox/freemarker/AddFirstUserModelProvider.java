/*
 * Tells a page template whether the first-user setup page is accessible: true only when LDAP
 * authentication is enabled in config and the user service reports no first user yet.
 */
package cz.drabevex.securewinbox.freemarker;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.safe.service.SafeServiceLocator;
import cz.drabevex.securewinbox.server.SecureWinboxServiceLocator;

import freemarker.template.SimpleHash;

import org.restlet.Request;
import org.restlet.Response;

public class AddFirstUserModelProvider implements FreemarkerModelProvider {

	@Override
	public void provide(Request request, Response response, SimpleHash model) {
		model.put("accessible", isAccessible());
	}

	public boolean isAccessible() {
		boolean ldapAuthEnabled = SecureWinboxServiceLocator.getInstance().getConfig().getBoolean("enableLDAPAuth");
		boolean dbInitialized = false;

		if (ldapAuthEnabled) {
			// The user store is queried only under LDAP auth, so it is not touched otherwise.
			dbInitialized = SafeServiceLocator.getInstance().getUserService().isFirstUserCreated();
		}
		if (ldapAuthEnabled && !dbInitialized) {
			return true;
		}
		return false;
	}
}
