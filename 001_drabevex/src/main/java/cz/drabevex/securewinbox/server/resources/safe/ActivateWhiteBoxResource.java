/*
 * POST endpoint that uses the required request access code to create the white box for the current
 * user. It audits the activation under the user's reduced full name and returns the client page
 * where the white box is shown.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.UserUtil.FullNameVariant;

import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ActivateWhiteBoxResource extends AbstractSafeResource implements Transactional {
	
	@Post
	public Representation activateWhiteBox() throws AppException {
		AccessCode<User> accessCode = getRequestAccessCode();
		whiteBoxService.createWhiteBox(accessCode);
		
		auditService.audit(AuditEventSafe.WHITE_ENVELOPE_ACTIVATE, userService.makeFullName(currentUser(), FullNameVariant.REDUCED));
		
		// The value is a client-side page and fragment for the caller to open next, not a server
		// route.
		putResult("targetURL", "safe-search.page#$whitebox$/group/");
		return jsonResult();
	}
}
