package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.ResourceNotAvailableException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Handles accounts in whiteBox of the current user. If the current user is not a white user,
 * the property "uninitializedWhiteEnvelope" => true is sent to the client
 * indicating that the user does not have white envelope.
 * To access white envelope of other user administrator role is required.
 *
 */
@Component
@Scope("prototype")
public class WhiteBoxAccountsResource extends AbstractSafeResource implements Transactional {
	
	@Get
	public Representation listAccounts() throws AppException {
		// The userId attribute is optional. Null means the current user's own whitebox, and any
		// given id means another user's whitebox.
		Integer userId = ResourceUtil.idAttr(getRequest(), "userId", null);
		User whiteUser;
		if (userId != null) {
			// Reading a whitebox by explicit id needs the whiteAdmin flag on the current user.
			// This holds even when the id is the user's own.
			if (ValueUtil.isNotTrue(currentUser().getWhiteAdmin())) {
				throw new AccessDeniedException();
			}
			whiteUser = userService.load(userId);
		} else {
			whiteUser = currentUser();
			// A user without a whitebox gets a flag, not an error. The method returns before any
			// box lookup.
			if (!SwbRole.isWhiteUser(whiteUser)) {
				putResult("uninitializedWhiteEnvelope", true);
				return jsonResult();
			}
		}
		Box safeBox = userService.getWhiteBoxForUser(whiteUser);
		// A deleted whitebox is reported as unavailable, so nothing is listed from it.
		if (boxService.isDeleted(safeBox)) {
			throw new ResourceNotAvailableException("SafeBox: id=" + safeBox.getId());
		}
		currentSafeBoxResult(safeBox);
		currentPathResult(safeBox, currentUser());
		putResult("records", convert(accountService.listBySafeBox(safeBox.getId()), safeBox));
		putResult("customRecordColumn", boxService.getCustomRecordColumn(safeBox, whiteUser));
		putResult("hasPrivateKeyBackup", whiteBoxService.hasPrivateKeyBackup(whiteUser.getId()));
		// The name-update hint is added only when the listed whitebox belongs to the current user.
		if (whiteUser.getId().equals(currentUserId())) {
			putResult("whiteboxNameToUpdate", whiteBoxService.isWhiteboxNameToUpdate(whiteUser));
		}
		saveLastPage(safeBox);
		return AccountFilter.apply(jsonResult(), true);
	}
}
