package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.logging.AuditEvent;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;

import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ActivateWhiteBoxResource extends AbstractSafeResource implements Transactional {
	
	/**
	 * Creating the white box needs the caller's access code. The response tells the client to open
	 * the white box group page.
	 */
	@Post
	public Representation activateWhiteBox() throws AppException {
		AccessCode<User> accessCode = getRequestAccessCode();
		boxService.createWhiteBox(accessCode);
		
		auditService.audit(AuditEvent.WHITE_ENVELOPE_ACTIVATE, userService.makeFullName(currentUser()));
		
		putResult("targetURL", "safe-search.page#$whitebox$/group/");
		return jsonResult();
	}
}
