package cz.drabevex.securewinbox.server.filter;

import cz.drabevex.securewinbox.utils.ResourceUtil;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.routing.Filter;
import org.restlet.service.StatusService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns thrown errors into response statuses and adds a status representation to error responses
 * that have no entity.
 */
public class RequestStatusFilter extends Filter {

	private static final Logger log = LoggerFactory.getLogger(RequestStatusFilter.class);
	
	private final StatusService statusService;
	
	public RequestStatusFilter(Context context, StatusService statusService) {
		super(context);
		this.statusService = statusService;
	}

	@Override
    public void afterHandle(Request request, Response response) {
        // A null status counts as success, so status.isError() below never sees null.
        if (response.getStatus() == null) {
            // If no error occurred, set the status to success
            response.setStatus(Status.SUCCESS_OK);
        }
        // If response has a ClientError or a ServerError creates an error
        // representation
        Status status = response.getStatus();
        try {
            // For requests whose media type is compatible with JSON, a 303 See Other also counts
            // as an error and gets a representation.
            boolean isErrorStatus = status.isError()
            		|| (MediaType.APPLICATION_JSON.isCompatible(ResourceUtil.getMediaType(request)) && 
            			status.equals(Status.REDIRECTION_SEE_OTHER));
            // An entity already set by the handler is never replaced.
            if (isErrorStatus && (response.getEntity() == null)) {
                response.setEntity(getStatusService().toRepresentation(
                        status, request, response));
            }
        } catch (Exception e) {
            // A failure to build the representation is only logged, and the response keeps its
            // status.
            log.warn(
                            "Unable to get the custom status representation",
                            e);
        }
	}

    /**
     * Main handle method. This implementation call the handle methods of the
     * attached next Handler. Handles thrown errors as well.
     * 
     * @param request
     *            The request to handle.
     * @param response
     *            The response to update.
     */
    @Override
    protected int doHandle(Request request, Response response) {
        // Any Throwable from downstream, Errors included, is mapped to a status by the status
        // service. CONTINUE is always returned, so afterHandle still runs.
        try {
            super.doHandle(request, response);
        } catch (Throwable throwable) {
        	throwable.printStackTrace();
            Status status = getStatusService().toStatus(throwable, request,
                    response);
            if (status.isClientError()) {
            	log.warn("client error: " + status.getReasonPhrase());
            } else {
            	log.warn("server error: " + status.getReasonPhrase());
            }
            if (response != null) {
                response.setStatus(status);
            }
        }
        return Filter.CONTINUE;
    }

	public StatusService getStatusService() {
		return statusService;
	}
	
}
