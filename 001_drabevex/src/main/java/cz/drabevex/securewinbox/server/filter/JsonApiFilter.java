package cz.drabevex.securewinbox.server.filter;

import cz.drabevex.securewinbox.utils.ResourceUtil;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.routing.Filter;

/**
 * Makes every request of a JSON-only application ask for JSON, so its resources and its error
 * handling answer in JSON whatever the client's Accept header says.
 */
public class JsonApiFilter extends Filter {

	public JsonApiFilter(Context context) {
		super(context);
	}

	@Override
	protected int beforeHandle(Request request, Response response) {
		ResourceUtil.addAcceptedMedia(request, MediaType.APPLICATION_JSON);
		return CONTINUE;
	}
}
