/*
 * Keeps clients on the setup pages while there is no configuration. An empty remaining path, and
 * any path ending in .page other than the listed allowed pages, is redirected to the welcome page
 * and processing stops. Everything else, including paths not ending in .page, continues down the
 * chain.
 */
package cz.drabevex.securewinbox.server.filter;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.routing.Filter;

/**
 * Serves as entry point when there is not configuration from web ui. Just
 * redirects to welcome page.
 */
public class EmptyConfigurationFilter extends Filter
{

    @Override
    protected int beforeHandle(Request request, Response response)
    {
        String path = request.getResourceRef().getRemainingPart(false, false);
        if("".equals(path)){
            response.redirectSeeOther("static/welcome.page");
            return STOP;
        }
        // The checks use endsWith, so any prefix passes: "static/config.page" is allowed, while
        // "static/index.page" is redirected.
        if((path.endsWith(".page"))
                && !path.endsWith("startupAuth.page")
                && !path.endsWith("config.page")
                && !path.endsWith("welcome.page")
                && !path.endsWith("about.page")
                && !path.endsWith("logs.page")
                && !path.endsWith("logview.page")
                && !path.endsWith("addFirstUser.page")
                ){
            response.redirectSeeOther("static/welcome.page");
            return STOP;
        }
        return super.beforeHandle(request, response);
    }
}
