/*
 * On a KeyShield login notification, stores the user ID, the station hostname (or ANY when blank)
 * and whether a hardware token is present as secure cookies. It does nothing when there is no
 * current session or the user info is null.
 */
package cz.drabevex.securewinbox.kshield;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.notification.AuthChangeHandler;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.utils.AuthUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureWinBoxKShieldLoginHandler implements AuthChangeHandler {

	private static final Logger log = LoggerFactory.getLogger(SecureWinBoxKShieldLoginHandler.class);
	
	@Override
    public void handle(UserInfo userInfo) {
        Session session = Session.getCurrent();
        if (session != null && userInfo != null) {
        	log.trace("KeyShield SSO: logged in: KSHIELD_AUTH={}", userInfo.getUserID());
            AuthUtil.setSecureCookie("KSHIELD_AUTH", userInfo.getUserID());

            String hostname = userInfo.getClientInfo().getStationKey();

            AuthUtil.setSecureCookie("USER_HOSTNAME", ValueUtil.isNotBlank(hostname) ? hostname : "ANY");
            // Stored as the string true or false.
            AuthUtil.setSecureCookie("TWO_FACTOR_AUTH", Boolean.toString(userInfo.isHwTokenPresent()));
        }
	}
}
