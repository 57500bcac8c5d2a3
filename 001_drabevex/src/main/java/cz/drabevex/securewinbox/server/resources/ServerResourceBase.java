/*
 * Base for the server's resources, adding two pieces of shared behaviour around Restlet's request
 * handling. Before content negotiation it compares the client's "contextID" header with the
 * server's current context and queues a reload warning when they differ. Any exception thrown
 * while handling is turned into a response status and an error body built with the same messages
 * store.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.ServerControlProvider;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import javax.annotation.Resource;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for a resources.
 */
public abstract class ServerResourceBase extends ServerResource {
	private static final Logger log = LoggerFactory.getLogger(ServerResourceBase.class);

	/** Messages store */
	protected final Messages messages = new Messages();

	/** Request status service */
	@Resource
	private RequestStatusService requestStatusService;

	/** Server controll provider */
	@Resource
	private ServerControlProvider server;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Representation doNegotiatedHandle() throws ResourceException {
		String contextID = server.getContextID();
		String clientContextID = ResourceUtil.stringHeader(getRequest(), "contextID", null);
		// A request without the header gets no warning, so only a client reporting a different
		// context is told to reload.
		if (clientContextID != null && ValueUtil.isNotEqual(clientContextID, contextID)) {
			messages.addWarning("m:warning.reload.needed");
		}
		return super.doNegotiatedHandle();
	}
	
	@Override
	protected void doCatch(final Throwable throwable) {
		// With no response to fill, the error can only be logged.
		if (getResponse() != null) {
			Status status = requestStatusService.toStatus(throwable, this);
			getResponse().setStatus(status);
			Representation errorEntity = requestStatusService.toRepresentation(status, getRequest(), getResponse(), messages);
			getResponse().setEntity(errorEntity);
		} else {
			log.error("missing request response in doCatch", throwable);
		}
	}

}
