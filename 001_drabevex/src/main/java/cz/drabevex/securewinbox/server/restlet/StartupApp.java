/*
 * Placeholder Restlet application that answers every request while the server is still starting. A
 * single default route catches all paths and replies with a not-found status. Clients whose media
 * type is compatible with JSON get a JSON error message; all others get an HTML page.
 */
package cz.drabevex.securewinbox.server.restlet;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.securewinbox.AppInfo;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.StringRepresentation;
import org.restlet.routing.Router;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartupApp extends Application {
	
	static final Logger log = LoggerFactory.getLogger(StartupApp.class);
	
	public StartupApp() {
	}
	
	@Override
	public Restlet createInboundRoot() {
		Router router = new Router(getContext());
		// attachDefault makes this anonymous Restlet match any path, so no other route needs to be
		// registered.
		router.attachDefault(new Restlet(getContext()) {
			@Override
			public void handle(Request request, Response response) {
			    String message = AppInfo.getDisplayName() + " is starting...";
			    log.debug("{} Unable to process request! startup in progress...", request.getResourceRef().getHostIdentifier());
			    MediaType mt = ResourceUtil.getMediaType(request);
				// mt is the type ResourceUtil derives from the request; a JSON-compatible type
				// gets a body whose "msg" array holds one ERROR message with code 0 and the
				// starting text.
				if (mt.isCompatible(MediaType.APPLICATION_JSON)) {
					String json = JsonUtils.object().array("msg", new Message(Message.Severity.ERROR, 0, null, message)).toString();
					response.setEntity(new StringRepresentation(json, MediaType.APPLICATION_JSON));
				} else {
					// The HTML body is an inline image embedded as a data URI, followed by the
					// message text.
					String content = "<img width=\"16\" height=\"11\" title=\"\" alt=\"\" src=\"data:image/gif;base64,R0lGODlhEAALAPQAAP///wAAANra2tDQ0Orq6gYGBgAAAC4uLoKCgmBgYLq6uiIiIkpKSoqKimRkZL6+viYmJgQEBE5OTubm5tjY2PT09Dg4ONzc3PLy8ra2tqCgoMrKyu7u7gAAAAAAAAAAACH/C05FVFNDQVBFMi4wAwEAAAAh/hpDcmVhdGVkIHdpdGggYWpheGxvYWQuaW5mbwAh+QQJCwAAACwAAAAAEAALAAAFLSAgjmRpnqSgCuLKAq5AEIM4zDVw03ve27ifDgfkEYe04kDIDC5zrtYKRa2WQgAh+QQJCwAAACwAAAAAEAALAAAFJGBhGAVgnqhpHIeRvsDawqns0qeN5+y967tYLyicBYE7EYkYAgAh+QQJCwAAACwAAAAAEAALAAAFNiAgjothLOOIJAkiGgxjpGKiKMkbz7SN6zIawJcDwIK9W/HISxGBzdHTuBNOmcJVCyoUlk7CEAAh+QQJCwAAACwAAAAAEAALAAAFNSAgjqQIRRFUAo3jNGIkSdHqPI8Tz3V55zuaDacDyIQ+YrBH+hWPzJFzOQQaeavWi7oqnVIhACH5BAkLAAAALAAAAAAQAAsAAAUyICCOZGme1rJY5kRRk7hI0mJSVUXJtF3iOl7tltsBZsNfUegjAY3I5sgFY55KqdX1GgIAIfkECQsAAAAsAAAAABAACwAABTcgII5kaZ4kcV2EqLJipmnZhWGXaOOitm2aXQ4g7P2Ct2ER4AMul00kj5g0Al8tADY2y6C+4FIIACH5BAkLAAAALAAAAAAQAAsAAAUvICCOZGme5ERRk6iy7qpyHCVStA3gNa/7txxwlwv2isSacYUc+l4tADQGQ1mvpBAAIfkECQsAAAAsAAAAABAACwAABS8gII5kaZ7kRFGTqLLuqnIcJVK0DeA1r/u3HHCXC/aKxJpxhRz6Xi0ANAZDWa+kEAA7AAAAAAAAAAAA\" />&nbsp;" + message;
				
					// The meta refresh makes a browser reload the page every second for as long as
					// this application answers.
					response.setEntity(new StringRepresentation(
							"<html><head><meta http-equiv='refresh' content='1'><title>" + AppInfo.getDisplayName() + "</title></head><body>" + content + "</body></html>",
							MediaType.TEXT_HTML));
				}
				// Both bodies are sent with 404, so during startup clients see a failure status
				// instead of a successful response.
				response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			}
		});
		return router;
	}
}
