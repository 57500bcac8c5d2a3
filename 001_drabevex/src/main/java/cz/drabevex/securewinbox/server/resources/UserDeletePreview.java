package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.securewinbox.services.SecureWinBoxService;

import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Resource for preview of the data that would be deleted together with the current user.
 */
@Component
@Scope("prototype")
public class UserDeletePreview extends APIResourceBase {
	
	@Resource
	SecureWinBoxService swbService;
	
	/**
	 * Returns whether the current user has any keys and the preview of data to be deleted.
	 */
	@Get
	public Representation userAction(Representation entity) {
		
		// Only the current user is covered. The list form matches what the service methods take.
		List<Integer> users = Collections.singletonList(currentUser().getId());
	
		// hasKeys is reported apart from the preview, so the client can treat key owners
		// separately.
		putResult("hasKeys", swbService.hasAnyKeysFor(users));
		putResult("preview", swbService.previewDelete(users, false));
		
		return jsonResult();
	}
}
