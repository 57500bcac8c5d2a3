package cz.drabevex.securewinbox.server.ws;

import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.eclipse.jetty.websocket.server.WebSocketHandler;

/**
 * Jetty handler taking the WebSocket upgrade requests (ahead of the Restlet handler); the event
 * connections are made by the application's {@link SecureAnyBoxWebSocketCreator}.
 */
public class SecureAnyBoxWebSocketHandler extends WebSocketHandler {

	@Override
	public void configure(WebSocketServletFactory factory) {
		SecureAnyBoxWebSocketCreator creator = SecureAnyBoxWebSocketCreator.getInstance();
		if (creator != null) {
			factory.setCreator(creator);
		}
	}
}
