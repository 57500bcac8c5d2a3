/*
 * Stand-in for the KShield client library's AbstractJettyKShieldEndpoint (KShield is an outside
 * authentication server whose client library cannot be had here): a Jetty WebSocket endpoint that
 * answers each message with the poll result for the client's address.
 */
package cz.drabevex.kshield.notification;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;

public abstract class AbstractJettyKShieldEndpoint {

	protected abstract KShieldAuthManager kshieldAuthManager();

	@OnWebSocketMessage
	public void onMessage(Session session, String kshieldAuth) throws IOException {
		InetSocketAddress remote = session.getRemoteAddress();
		String ipAddress = remote != null ? remote.getAddress().getHostAddress() : null;
		boolean authenticated = kshieldAuth != null && !kshieldAuth.isEmpty();
		session.getRemote().sendString(kshieldAuthManager().poll(ipAddress, kshieldAuth, authenticated));
	}
}
