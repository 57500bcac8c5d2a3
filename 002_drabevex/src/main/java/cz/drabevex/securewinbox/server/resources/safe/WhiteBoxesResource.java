/*
 * For callers with the white-admin role, builds a JSON list of the whiteboxes of the white users
 * returned for that admin, each with a recovery-required flag, sorted, together with root-box,
 * path and editability information. Other callers are refused before anything is loaded.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.beans.SafeBoxData;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.server.security.SwbRole;

import java.util.ArrayList;
import java.util.List;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class WhiteBoxesResource extends AbstractSafeBoxResource implements Transactional {
	
	@Get
	public Representation browse() {
		User whiteAdmin = currentUser();
		if (!SwbRole.isWhiteAdmin(whiteAdmin)) {
			throw new AccessDeniedException();
		}
		List<User> whiteUsers = userService.listWhiteUsers(whiteAdmin);
		List<SafeBoxData> whiteBoxes = new ArrayList<>(whiteUsers.size());
		for (User whiteUser: whiteUsers) {
			Box whiteBox = userService.getWhiteBoxForUser(whiteUser);
			// Recovery is computed while the box still has its real id, before the id can be
			// overwritten below.
			boolean recover = userService.whiteBoxRecoveryRequired(whiteBox, whiteUser);
			if (ValueUtil.isEqual(whiteAdmin.getId(), whiteUser.getId())) {
				// the admin's own white box is sent with id -1
				whiteBox.setId(-1); 
			}
			whiteBoxes.add(new SafeBoxData(whiteBox, recover));
		}
		// Sorting happens only after every entry, including any -1 entry, has been added.
		boxService.sortSafeBoxesData(whiteBoxes);
		Box rootBox = boxService.getWhiteBoxesRoot();
		currentSafeBoxResult(rootBox);
		currentPathResult(rootBox, currentUser());
		putResult("whiteBoxEditable", userService.isEditableWhiteBoxes(currentUser()));
		putResult("safeboxes", whiteBoxes);
		return jsonResult();
	}
}
