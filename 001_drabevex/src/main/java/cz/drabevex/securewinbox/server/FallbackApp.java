/*
 * Restlet application whose router sends every request to one default endpoint. That endpoint
 * answers 404, with a message saying that the requested host name is not assigned to any web
 * interface. Clients whose media type is compatible with JSON get the message inside a Messages
 * list under "msg"; all others get a small HTML page.
 */
package cz.drabevex.securewinbox.server;

import com.fasterxml.jackson.annotation.JsonInclude;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.HashMap;
import java.util.Map;

import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.StringRepresentation;
import org.restlet.routing.Router;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FallbackApp extends Application
{
	private final static Logger log = LoggerFactory.getLogger(FallbackApp.class);

	public FallbackApp()
	{

	}

	@Override
	public Restlet createInboundRoot()
	{
		final Router router;

		router = new Router(getContext());

		final Logger logger = log;

		final Restlet defaultEndpoint = new Restlet(getContext())
		{
			@Override
			public void handle(final Request request, final Response response)
			{
				// The host name is taken from the request's resource reference and appears in both
				// the log line and the response body.
				final String hostname = request.getResourceRef().getHostDomain();
				final String errorMessage;

				errorMessage = "Hostname '" + hostname + "' is not assigned to any web interface!";

				// The check skips building the long debug string when debug logging is off.
				if (logger.isDebugEnabled())
					logger.debug(request.getResourceRef().getHostIdentifier() + " Unable to process request! - " + errorMessage + " To resolve this issue, you may add '" + hostname + "'+ in Configuration -> General -> Web interface -> Hostnames");

				final MediaType mediaType = ResourceUtil.getMediaType(request);

				if (mediaType.isCompatible(MediaType.APPLICATION_JSON))
				{
					final Map<String, Object> result = new HashMap<>();
					final JacksonRepresentation<Map<String, Object> > jsonRepresentation = new JacksonRepresentation<>(result);
					final Messages messages = new Messages();

					messages.addError(errorMessage);
					result.put("msg", messages.getMessages());

					// NON_NULL drops null-valued fields from the JSON output.
					jsonRepresentation.getObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
					response.setEntity(jsonRepresentation);
				}
				else
				{
					response.setEntity(new StringRepresentation("<head><title>SecureAnyBox</title></head><body>Error: " + errorMessage + "</body>", MediaType.TEXT_HTML));
				}

				// The 404 status is set after either branch, so JSON and HTML replies carry the
				// same status.
				response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			}
		};
		router.attachDefault(defaultEndpoint);

		return router;
	}
}
