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
 * Resource for white box records handling API
 */
@Component
@Scope("prototype")
public class WhiteBoxAccountsResource extends AbstractSafeResource implements Transactional {
		
	/**
	 * Returns list of accounts in the white box of the requested user, or of the current user if none is given
	 */
	@Get
	public Representation listAccounts() throws AppException {
		// fetch white box of requested or current user
		Integer userId = ResourceUtil.idAttr(getRequest(), "userId", null);
		// With no "userId", the current user's own white box is listed without further checks.
		User whiteUser;
		if (userId != null) {
			whiteUser = userService.load(userId);
			// Access to another user's white box depends on canManageWhiteBox.
			if (!canManageWhiteBox(currentUser(), whiteUser)) {
				throw new AccessDeniedException();
			}
		} else {
			whiteUser = currentUser();
		}
		Box safeBox = userService.getWhiteBoxForUser(whiteUser);
		// A deleted white box is reported as not available rather than listed.
		if (boxService.isDeleted(safeBox)) {
			throw new ResourceNotAvailableException("SafeBox: id=" + safeBox.getId());
		}
		
		// add current safe box result
		currentSafeBoxResult(safeBox);
		
		// add current path
		currentPathResult(safeBox);
		
		// prepare accounts list
		putResult("records", convert(accountService.listBySafeBox(safeBox.getId()), safeBox));
	
		// save last page
		saveLastPage(safeBox);
				
		return jsonResult();
	}
	
	/**
	 * Checks whether the given user may view the white box of the requested user
	 */
	private boolean canManageWhiteBox(User user, User whiteUser) {
		// A user may always view their own white box.
		if (whiteUser == null || !ValueUtil.isNotEqual(user.getId(), whiteUser.getId())) {
			return true;
		}
		// For any other user, only a white admin may view the box, and only for users returned by
		// listWhiteUsers for that admin.
		if (!SwbRole.isWhiteAdmin(user)) {
			return false;
		}
		for (User managed : userService.listWhiteUsers(user)) {
			if (!ValueUtil.isNotEqual(managed.getId(), whiteUser.getId())) {
				return true;
			}
		}
		return false;
	}
	
}
