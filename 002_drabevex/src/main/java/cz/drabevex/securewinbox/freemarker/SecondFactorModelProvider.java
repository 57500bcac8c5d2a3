/*
 * Fills a FreeMarker model for a second-factor authenticator setup page for the current user. The
 * model gets a freshly generated secret key, issuer and account labels, a flag for whether the
 * user already stores a key, and two flags read from the current Restlet request's attributes. The
 * issuer is looked up with "SecureAnyBox" as its default. The account is looked up with a default
 * of the username plus the user's domain name, trimmed to 120 characters.
 */
package cz.drabevex.securewinbox.freemarker;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.libs.restlet.SessionSecurity;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.security.GoogleAuthenticator;
import cz.drabevex.securewinbox.services.SecondFactorService;
import cz.drabevex.securewinbox.services.UserService;
import cz.drabevex.securewinbox.utils.TextUtils;

import freemarker.template.SimpleHash;

import org.restlet.Request;
import org.restlet.Response;

public class SecondFactorModelProvider implements FreemarkerModelProvider {

	private final UserService userService;
	private final SessionSecurity sessionSecurity;
	private final SecondFactorService secondFactorService;

	public SecondFactorModelProvider(SecondFactorService secondFactorService,
			UserService userService,
			SessionSecurity sessionSecurity) {
		this.secondFactorService = secondFactorService;
		this.userService = userService;
		this.sessionSecurity = sessionSecurity;
	}

	@Override
	public void provide(Request request, Response response, SimpleHash model) {

		User currentUser = userService.getCurrentUser();
		// A new key is generated on every call, even when the user already has one configured.
		String newSecretKey = GoogleAuthenticator.getRandomSecretKey();
		String issuer = secondFactorService.getLastIssuer(currentUser.getId(), "SecureAnyBox");
		String account = currentUser.getUsername() + " (" + userService.getUserDomainId(currentUser.getId()).getName() + ")";
		account = TextUtils.trim(account, 120);
		account = secondFactorService.getLastAccount(currentUser.getId(), account);
		model.put("newSecretKey", newSecretKey);
		model.put("secondFactorIssuer", issuer);
		model.put("secondFactorAccount", account);
		model.put("secondFactorConfigured", currentUser.getAuthSecretKey() != null);
		Object required = Request.getCurrent().getAttributes().get("secondFactorRequired");
		// This flag is added only when the attribute exists, whereas the mandatory flag below is
		// always put, even when its attribute is absent.
		if(required != null) {
			model.put("secondFactorRequired", required);
		}
		
		Object mandatory = Request.getCurrent().getAttributes().get("secondFactorMandatory");
		model.put("secondFactorMandatory", mandatory);
	}
}
