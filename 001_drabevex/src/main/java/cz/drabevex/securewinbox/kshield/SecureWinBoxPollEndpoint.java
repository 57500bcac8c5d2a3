/*
 * Jetty WebSocket endpoint at /poll that reuses the shared KeyShield endpoint behaviour. It
 * supplies the Spring-injected KShieldAuthManager through the kshieldAuthManager() hook.
 */
package cz.drabevex.securewinbox.kshield;

import cz.drabevex.kshield.notification.AbstractJettyKShieldEndpoint;
import cz.drabevex.kshield.notification.KShieldAuthManager;
import cz.drabevex.securewinbox.api.WebSocketPath;

import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.springframework.beans.factory.annotation.Autowired;

@WebSocket
@WebSocketPath("/poll")
public class SecureWinBoxPollEndpoint extends AbstractJettyKShieldEndpoint {

	@Autowired
	private KShieldAuthManager kshieldAuthManager;
	
	@Override
	protected KShieldAuthManager kshieldAuthManager() {
		// Null until Spring has injected the field.
		return kshieldAuthManager;
	}

}
