/*
 * POST endpoint that creates officer keys for white-box administrators in the current user's
 * domain. The admins' access codes come from the request entity, and the list of new admins is
 * used only for auditing. After the keys are created, the white boxes' status is refreshed.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.UserUtil.FullNameVariant;

import java.util.List;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class AddWhiteAdminsResource extends AbstractSafeResource implements Transactional {
	
	@Resource private PasswordManager<Integer, Integer, User> passwordManager;

	@Post
	public Representation addWhiteBoxAdmins(Representation entity) throws AppException {
		
		ReadOnlyDomain domain = userService.getUserDomain(currentUser());
		List<AccessCode<User>> whiteAdmins = getWhiteAdmins(entity, domain);
		// The list of new admins is read before createOfficerKeys runs.
		List<User> newWhiteAdmins = userService.listNewWhiteAdmins(domain);
		
        passwordManager.createOfficerKeys(whiteAdmins);
		
        for (User newWhiteAdmin : newWhiteAdmins) {
    		// One audit entry is written per new admin, and each one carries a description of the
    		// whole admin list passed to createOfficerKeys.
    		auditService.audit(AuditEventSafe.WHITE_ADMINS_ADD, userService.makeFullName(newWhiteAdmin, FullNameVariant.REDUCED), createAdminsDescription(whiteAdmins));
        }
		
		// The status refresh runs only after the keys exist, so it sees the newly added admins.
		updateWhiteBoxesStatus();
		
		messages.addSuccess("m:whitebox.admins.added");
		return jsonResult();
	}

}
