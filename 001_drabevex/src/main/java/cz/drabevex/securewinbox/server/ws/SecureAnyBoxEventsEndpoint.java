/*
 * Keeps the manager's set of open connections current: the endpoint joins it on connect and leaves
 * on close or error. The manager's fire then calls send, matching events by the user id the
 * creator set.
 */
package cz.drabevex.securewinbox.server.ws;

import javax.annotation.Resource;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

/**
 * One browser's event connection; registered with the events manager while it is open.
 */
public class SecureAnyBoxEventsEndpoint extends WebSocketAdapter {

	@Resource
	private SecureAnyBoxEventsManager eventsManager;

	private Integer userId;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	@Override
	public void onWebSocketConnect(Session session) {
		super.onWebSocketConnect(session);
		// Registered after super has stored the session, so a send from fire can already reach the
		// remote end.
		eventsManager.register(this);
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		eventsManager.unregister(this);
		super.onWebSocketClose(statusCode, reason);
	}

	@Override
	public void onWebSocketError(Throwable cause) {
		eventsManager.unregister(this);
		super.onWebSocketError(cause);
	}

	public void send(String text) {
		if (isConnected()) {
			// Sends asynchronously; while the socket is not connected the text is dropped.
			getRemote().sendStringByFuture(text);
		}
	}
}
