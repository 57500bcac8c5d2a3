package cz.drabevex.securewinbox.kshield;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Pluggable check for a KShield login matched to a SafeBox user. Returning false marks that
 * authentication invalid.
 */
public interface KShieldIntegrationPolicy {


	/**
	 * Decide, if authentication is valid.
	 *
	 * @param userInfo KShield client information
	 * @param user SafeBox user
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return true, if authentication is valid, false if not
	 */
	boolean acceptAuthentication(UserInfo userInfo, User user, Request request, Response response);

}
