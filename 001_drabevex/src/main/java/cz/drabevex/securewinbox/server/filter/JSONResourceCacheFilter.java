/*
 * After the next handler runs, adds a no-cache directive to each response whose entity media type
 * is compatible with application/json. Responses with no entity or another media type are left as
 * they are.
 */
package cz.drabevex.securewinbox.server.filter;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CacheDirective;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.routing.Filter;

/**
 * Makes sure all JSON resources will have "no-cache" headers.
 * 
 * 
 */
public class JSONResourceCacheFilter extends Filter {

    public JSONResourceCacheFilter(Context ctx) {
        super(ctx);
    }

    @Override
    protected void afterHandle(Request request, Response response) {
        Representation rEnt = response.getEntity();
        if (rEnt != null) {
            MediaType mediaType = response.getEntity().getMediaType();
            // The check runs in afterHandle, so it sees the media type the resource actually
            // produced.
            if (MediaType.APPLICATION_JSON.isCompatible(mediaType)) {
                /* Set the no-cache directive to all JSON responses */
                response.getCacheDirectives().add(CacheDirective.noCache());
            }
        }

    }

}
