/*
 * For every request whose path ends in .page, asks the user service to restore the current user if
 * it is marked deleted, then hands the request to the default Filter handling.
 */
package cz.drabevex.securewinbox.server.filter;

import cz.drabevex.safe.service.SafeServiceLocator;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.routing.Filter;

public class UnDeleteUserFilter extends Filter
{
    @Override
    protected int beforeHandle(Request request, Response response)
    {
        boolean isLabel = request.getResourceRef().getRemainingPart(false, false).endsWith(".page");
        if(isLabel)
        {
            SafeServiceLocator.getInstance().getUserService().undeleteCurrentWhenIsDeleted();
        }

        return super.beforeHandle(request, response);
    }
}
