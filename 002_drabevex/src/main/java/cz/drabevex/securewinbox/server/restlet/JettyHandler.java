package cz.drabevex.securewinbox.server.restlet;

import cz.drabevex.libs.restlet.auth.Session;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jetty handler passing each request to the Restlet server helper as a new
 * {@link SecuredJettyServerCall} and clearing the request-scoped thread state
 * afterwards.
 */
public class JettyHandler extends AbstractHandler {
	
	private static final Logger log = LoggerFactory.getLogger(JettyHandler.class);
	
    /** The wrapped Jetty server helper. */
    private final HttpServerHelper helper;
    private final Server restletServer;

    /**
     * Constructor.
     *
     * @param helper
     *     Wrapped Jetty server helper.
     * @param restletServer
     *     The Restlet server the calls are created for.
     */
    public JettyHandler(HttpServerHelper helper, Server restletServer) {
        this.helper = helper;
        this.restletServer = restletServer;
    }

    /**
     * Handles a call.
     *
     * @param target
     *            The target of the request - either a URI or a name.
     * @param request
     *            The Jetty mutable Restlet request. It provides only access to
     *            the very basic properties of the request: URI, protocol and
     *            HTTP method.
     * @param servletRequest
     *            The original servlet request.
     * @param servletResponse
     *            The original servlet response.
     */
    @Override
    public void handle(String target, Request request,
            HttpServletRequest servletRequest,
            HttpServletResponse servletResponse)
            throws IOException, ServletException {
    	HttpChannel httpChannel = request.getHttpChannel();
    	// The servlet request may be a wrapper. In that case the channel's own request is used, so
    	// the handled flag is set on the Jetty base request.
    	Request baseRequest = servletRequest instanceof Request ? (Request)servletRequest
    			: httpChannel.getRequest();
        try {
        	Server server = helper.getHelped();
        	// Requests that arrive before the Restlet chain has started, or after it has stopped,
        	// get a 503 and are not passed to the helper.
        	boolean readyToHandle = server.getNext().isStarted();
    		if (log.isDebugEnabled() && !readyToHandle) {
    			log.debug(server.getNext().getClass().getSimpleName() + " started: " + readyToHandle);
    		}
    		if (readyToHandle) {
    			helper.handle(new SecuredJettyServerCall(restletServer, httpChannel));
    		} else {
    			if (log.isDebugEnabled()) {
    				log.debug("recevied request " + request + " for closed server");
    			}
    			httpChannel.getResponse().sendError(HttpStatus.SERVICE_UNAVAILABLE_503, "not ready to handle requests");
    		}
        	// The request is marked handled in both branches, so Jetty passes it to no other
        	// handler.
        	baseRequest.setHandled(true);
        } finally {
        	// Cleanup runs in finally because Jetty reuses pooled threads. Without it, user and
        	// session state from this request could leak into the next request served on the same
        	// thread, even after an exception.
        	UserContext.clear(); //clear request-scoped variable from thread local storage
        	Session.clearCurrent();
        }
    }
}
