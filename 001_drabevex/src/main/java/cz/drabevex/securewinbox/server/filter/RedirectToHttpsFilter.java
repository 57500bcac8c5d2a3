/*
 * Redirects any request that arrived over a non-confidential protocol to the same host, path and
 * query over HTTPS, on the configured httpsPort. Confidential requests continue down the chain.
 */
package cz.drabevex.securewinbox.server.filter;

import cz.drabevex.libs.config.Config;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.routing.Filter;
import org.restlet.routing.Redirector;

/**
 * Filter which redirects request to HTTPS protocol.
 * 
 * 
 */
public class RedirectToHttpsFilter extends Filter {

	final int port;
	
	public RedirectToHttpsFilter(Context ctx, Config config) {
		super(ctx);
		port = config.getInt("httpsPort");
	}
	
	@Override
	protected int beforeHandle(Request request, Response response) {
		if (!request.getProtocol().isConfidential()) {
			/* Prepare HTTPS URL to redirect to */
			String target = "https://"
					+ request.getHostRef().getHostDomain() +
					((port != 443) ? (":" + port) : "") +
					request.getResourceRef().getPath() +
					(request.getResourceRef().hasQuery() ? ("?" + request.getResourceRef().getQuery()) : "");
			/* Redirect to target URL */
			Redirector redirector = new Redirector(getContext(), target, Redirector.MODE_CLIENT_SEE_OTHER);
			redirector.handle(request, response);
			// STOP keeps the next restlet from running, because the redirector has already written
			// the 303 response.
			return Filter.STOP;
		} else {
			return Filter.CONTINUE;
		}
	}
	
}
