/*
 * Jetty handler that forwards each HTTP request into Restlet through the given HttpServerHelper,
 * but only once the helped server's next Restlet has started; until then it answers 503. In both
 * cases it marks the Jetty request handled and then clears UserContext.
 */
package cz.drabevex.securewinbox.server.restlet;

import cz.drabevex.securewinbox.services.UserContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.restlet.Server;
import org.restlet.engine.adapter.HttpServerHelper;
import org.restlet.ext.jetty.internal.JettyServerCall;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyHandler extends AbstractHandler {

	private static final Logger log = LoggerFactory.getLogger(JettyHandler.class);
	
    private final HttpServerHelper helper;
    /**
     * Passed to every JettyServerCall; JettyServerHelper constructs this handler with its own
     * helped server here.
     */
    private final Server restletServer;

    public JettyHandler(HttpServerHelper helper, Server restletServer) {
    	this.helper = helper;
    	this.restletServer = restletServer;
	}

    /*
     * Sets the "handled" property of the Jetty request to true to indicate
     * that the current request has been handled and to avoid 404 error.
     */

    public void handle(String target, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        
    	HttpChannel<?> channel = HttpChannel.getCurrentHttpChannel();
        // A wrapped servlet request is not a Jetty Request, so the channel's request is used
        // instead to reach setHandled.
        Request jettyRequest = request instanceof Request ? (Request) request : channel.getRequest();
        try {
		    final org.restlet.Server server = (org.restlet.Server) helper.getHelped();
		    boolean serverOpen = server.getNext().isStarted();
			if (log.isDebugEnabled() && !serverOpen)
				log.debug(server.getNext().getClass().getSimpleName() + " started: " + serverOpen);
			// getNext() is the Restlet the server dispatches to; while it is not started, the
			// request is refused with 503 instead of being passed to the helper.
			if (serverOpen) {
		        helper.handle(new JettyServerCall(restletServer, channel));
		    } else  {
		    	if (log.isDebugEnabled())
		    		log.debug("recevied request " + baseRequest + " for closed server");
		    	channel.getResponse().sendError(HttpStatus.SERVICE_UNAVAILABLE_503, "not ready to handle requests");
		    }
		    jettyRequest.setHandled(true);
        } finally {
        	// This sits in finally so it also runs when the helper throws, and no user set during
        	// this request stays in UserContext.
        	UserContext.clear();
        }
    }
}
