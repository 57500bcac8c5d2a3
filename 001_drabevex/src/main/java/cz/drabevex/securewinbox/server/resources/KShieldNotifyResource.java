/*
 * Receives KeyShield event notifications and clears cached authentication state in
 * KShieldAuthManager. A "start" event clears state for every IP address, and a "change" event
 * clears it only for the address in "ip". Any other event is accepted without effect. Every
 * request that passes the gate gets a JSON answer with result "OK".
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.kshield.notification.KShieldAuthManager;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.ex.InvalidParamException;
import cz.drabevex.securewinbox.utils.AuthUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import javax.annotation.Resource;

import org.restlet.data.Status;
import org.restlet.representation.EmptyRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * KeyShield notify resource
 * resets KeyShield authentication state when Polling/WebSockets are enabled
 */
@Component
@Scope("prototype")
public class KShieldNotifyResource extends APIResourceBase {
	
	private static final Logger log = LoggerFactory.getLogger(KShieldNotifyResource.class);

	@Resource
	private KShieldAuthManager kshieldAuthManager;
	@Resource
	private Config config;
	
	@Get
	public Representation receiveNotification() throws InvalidParamException {
		// KShield must be installed and polling enabled; otherwise the answer is 410 Gone with an
		// empty body, and no parameter is read.
		if (!AuthUtil.isKShieldInstalled(config) || !AuthUtil.isKShieldPollingEnabled(config)) {
			getResponse().setStatus(Status.CLIENT_ERROR_GONE, "KShield integration Polling/WbSockets is currently disabled");
			return new EmptyRepresentation();
		}
		
		final String event = ResourceUtil.stringParam(getReference(), "event");
		// "ip" is optional and defaults to null, while "event" is read without a default.
		final String ipAddress = ResourceUtil.stringParam(getReference(), "ip", null);
		
		if ("start".equals(event)) {
			// reset all ip addresses
			log.debug("KeyShield SSO: received kshield notification: reset all ip addresses");
			// Passing null is how every address is reset at once.
			kshieldAuthManager.resetAuth(null);
		} else if ("change".equals(event)) {
			// A "change" event without a non-blank ip resets nothing, yet still answers "OK".
			if (ValueUtil.isNotBlank(ipAddress)) {
				log.debug("KeyShield SSO: received kshield notification: reset ip {}", ipAddress);
				kshieldAuthManager.resetAuth(ipAddress);
			}
		}
		
		putResult("result", "OK");
		return jsonResult();
	}
	
}
