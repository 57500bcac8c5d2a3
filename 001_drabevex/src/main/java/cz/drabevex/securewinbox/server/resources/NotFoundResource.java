/*
 * Answers a request of any method to an unknown resource with 404 and a message naming the
 * unmatched rest of the URI. The answer's form follows the request's media type: a JSON error
 * message, a redirect to the static not-found page for HTML, or plain text.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.EmptyRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Patch;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class NotFoundResource extends APIResourceBase {

	@Get
	@Post
	@Put
	@Options
	@Delete
	@Patch
	public Representation notFound(Representation entiry) {
		final Request request = getRequest();
		final Response response = getResponse();
		final MediaType mediaType = ResourceUtil.getMediaType(request);
		
		final String uri = request.getResourceRef().getRemainingPart(false, false);
		final String msg = "Invalid or missing resource '" + uri + "' URI";
		response.setStatus(Status.CLIENT_ERROR_NOT_FOUND, msg);
		
		// JSON is tested first, so a media type compatible with both JSON and HTML gets the JSON
		// answer.
		if (MediaType.APPLICATION_JSON.isCompatible(mediaType)) {
			messages.addError(msg);
			return jsonResult();
		} else if (MediaType.TEXT_HTML.isCompatible(mediaType)) {
			// redirectSeeOther replaces the 404 set above with 303 See Other. The unmatched URI
			// travels URL-encoded in the "page" parameter.
			response.redirectSeeOther(RequestUtils.getRootPath(request) + "/static/not-found.page" + "?page=" + Reference.encode(uri));
			return new EmptyRepresentation();
		} else {
			return new StringRepresentation(msg);
		}
	}

}
