/*
 * Rewrites the Jetty response head so that each Set-Cookie header goes out with "; SameSite=lax"
 * appended.
 */
package cz.drabevex.securewinbox.server.restlet;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.HttpChannel;
import org.restlet.Response;
import org.restlet.Server;
import org.restlet.ext.jetty.internal.JettyServerCall;

/**
 * Custom session cookie handling.
 * 
 */
public class SecuredJettyServerCall extends JettyServerCall {

	@Override
	protected void writeResponseHead(Response response) throws IOException {
		org.eclipse.jetty.server.Response resp = getChannel().getResponse();
		
		// replace cookie settings by extended ones (with attribute SameSite)
		Collection<String> cookies = resp.getHeaders("Set-Cookie");
		// The values are collected before the header is cleared, so re-adding them does not
		// duplicate any cookie.
		resp.setHeader(HttpHeader.SET_COOKIE, null);
		for (String value : cookies) {
			// Example: "sid=abc; Path=/" is sent as "sid=abc; Path=/; SameSite=lax".
			resp.addHeader("Set-Cookie", value + "; SameSite=lax");
		}
	}
	
	public SecuredJettyServerCall(Server server, HttpChannel channel) {
		super(server, channel);
	}

	
}
