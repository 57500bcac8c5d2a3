/*
 * Prototype-scoped REST resource that answers a JSON GET with the rights of the current user, as
 * given by the user service.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.securewinbox.beans.UserRightInfo;

import java.util.List;

import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class UserRightsResource extends APIResourceBase {

    @Get("json")
    public List<UserRightInfo> getRights() {
        return userService.getUserRights(currentUser());
    }

}
