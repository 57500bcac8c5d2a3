/*
 * Returns a stored launcher account looked up by the "storageID" request attribute. The record is
 * serialised by Jackson directly instead of going through jsonResult.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.services.SecureLauncherService;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import javax.annotation.Resource;

import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class AccountLauncherResource extends APIResourceBase {

	@Resource
	protected SecureLauncherService secureLauncherService;
	
	@Get
	public Representation storedRecord() throws AppException {
		String storageID = ResourceUtil.stringAttr(getRequest(), "storageID");
		
		// The loaded object is the whole response body; no other results are added.
		return new JacksonRepresentation<>(secureLauncherService.loadStoreAccount(storageID));
	}

	
}
