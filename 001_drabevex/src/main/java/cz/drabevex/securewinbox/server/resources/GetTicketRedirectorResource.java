/*
 * Handles GET by redirecting with 303 See Other according to the configured password target. GROUP
 * goes to group.html, USER goes to index.html, and any other value, including null, goes to
 * err.html. The targets are relative references, and an empty string body is returned with the
 * redirect.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.securewinbox.config.SecureWinboxConfig;
import cz.drabevex.securewinbox.server.SecureWinboxServiceLocator;

import org.restlet.Request;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * Resource which redirects to the page matching the configured password target
 * 
 */
public class GetTicketRedirectorResource extends ServerResource
{
    

    @Get
    public Representation cmd(Representation entity)
    {
        Request request = getRequest();
        request.getRootRef().getPath();
        
        SecureWinboxConfig.PasswordTarget passwordTarget = SecureWinboxServiceLocator.getInstance().getSecureConfigService().getPasswordTarget();
      
        // Putting the constant on the left keeps a null target from throwing and sends it to
        // err.html.
        if(SecureWinboxConfig.PasswordTarget.GROUP.equals(passwordTarget)){
            getResponse().redirectSeeOther("group.html");
        }else if(SecureWinboxConfig.PasswordTarget.USER.equals(passwordTarget)){
            getResponse().redirectSeeOther("index.html");
        }else{
            getResponse().redirectSeeOther("err.html");
        }
        return new StringRepresentation("");
    }
}
