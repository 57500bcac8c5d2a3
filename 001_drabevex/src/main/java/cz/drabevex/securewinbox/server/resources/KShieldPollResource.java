/*
 * Reports the KeyShield state for the caller. It takes the client's upstream IP address and the
 * current session user, reads the KSHIELD_AUTH secure cookie only for a logged-in user, and passes
 * these to KShieldAuthManager.poll. The inputs and the poll result all go back in the JSON answer.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.kshield.notification.KShieldAuthManager;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.utils.AuthUtil;

import javax.annotation.Resource;

import org.restlet.data.ClientInfo;
import org.restlet.data.Status;
import org.restlet.representation.EmptyRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * KeyShield poll resource
 * reports KeyShield login state for the client's ip address
 */
@Component
@Scope("prototype")
public class KShieldPollResource extends APIResourceBase {
	
	@Resource
	private KShieldAuthManager kshieldAuthManager;
	@Resource
	private Config config;
	
	@Get
	public Representation poll() {
		// This is the same gate as the notify resource: 410 Gone with an empty body unless KShield
		// is installed and polling is enabled.
		if (!AuthUtil.isKShieldInstalled(config) || !AuthUtil.isKShieldPollingEnabled(config)) {
			getResponse().setStatus(Status.CLIENT_ERROR_GONE, "KShield integration Polling/WbSockets is currently disabled");
			return new EmptyRepresentation();
		}
		
		ClientInfo clientInfo = getRequest().getClientInfo();
		// The upstream address, not the peer address of the connection, is what the poll is keyed
		// on and what is echoed back.
		String ipAddress = clientInfo.getUpstreamAddress();
		putResult("ipAddress", ipAddress);
		
		String user = Session.getCurrent().getUid();
		putResult("user", user);
		
		// check if user is logged in - only in that case we can get SECURE session cookie
		final boolean authenticated = ValueUtil.isNotBlank(user);
		// For an anonymous request kshieldAuth stays null, and poll receives authenticated=false.
		final String kshieldAuth = authenticated ? Session.getCurrent().getSecureCookie(getRequest(), "KSHIELD_AUTH") : null;
		putResult("kshieldAuth", kshieldAuth);
		
		// poll kshield status
		String result = kshieldAuthManager.poll(ipAddress, kshieldAuth, authenticated);
		putResult("result", result);
		
		return jsonResult();
	}
	
}
