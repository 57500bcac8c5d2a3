/*
 * Lists, for a white admin, the white box of each user they manage, excluding the admin's own, and
 * presents them under the white boxes root box. Each entry is paired with the flag
 * userService.recoverUserWhiteBox returns for that box and user.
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

	/**
	 * Returns white boxes of the users managed by the current white admin
	 */
	@Get
	public Representation browse() {
		User whiteAdmin = currentUser();
		// Any user without the white admin role is refused before users are listed.
		if (!SwbRole.isWhiteAdmin(whiteAdmin)) {
			throw new AccessDeniedException();
		}
		
		// list users to manage
		List<User> whiteUsers = userService.listWhiteUsers(whiteAdmin);
		List<SafeBoxData> whiteBoxes = new ArrayList<>(whiteUsers.size());
		for (User whiteUser : whiteUsers) {
			// skip white admin itself	
			if (ValueUtil.isNotEqual(whiteAdmin.getId(), whiteUser.getId())) {
				Box whiteBox = userService.getWhiteBoxForUser(whiteUser);
				boolean recover = userService.recoverUserWhiteBox(whiteBox, whiteUser);
				whiteBoxes.add(new SafeBoxData(whiteBox, recover));
			}
		}
		
		// current safe box
		Box rootBox = boxService.getWhiteBoxesRoot();
		// The root box, not any user's box, is reported as the current safe box and path.
		currentSafeBoxResult(rootBox);
		
		// add current path
		currentPathResult(rootBox);
	
		// result white users
		putResult("safeboxes", whiteBoxes);
		
		return jsonResult();
	}
	
}
