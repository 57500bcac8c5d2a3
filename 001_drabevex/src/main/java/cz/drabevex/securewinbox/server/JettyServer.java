/*
 * Restlet server bound to one protocol, address and port in a child context of the component,
 * served through JettyServerHelper, with a flag for WebSocket support.
 */
package cz.drabevex.securewinbox.server;

import cz.drabevex.securewinbox.server.restlet.JettyServerHelper;

import java.util.Collections;

import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;

public class JettyServer extends Server
{
	private boolean webSockets;

	public JettyServer(final Component component, final Protocol protocol, final String address, final int port)
	{
		super(component.getContext().createChildContext(), Collections.singletonList(protocol), address, port, component, JettyServerHelper.class.getName());
	}

	public boolean isWebSocketEnabled()
	{
		return webSockets;
	}

	/**
	 * Nothing here clears the flag, so once set it stays true.
	 */
	public void enabledWebSocket()
	{
		this.webSockets = true;
	}
}
