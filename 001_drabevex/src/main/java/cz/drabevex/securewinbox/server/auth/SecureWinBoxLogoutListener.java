/*
 * On logout, if the current user is flagged as white admin, the user service closes the white
 * boxes left unlocked for them; a missing user or any other user causes no action.
 */
package cz.drabevex.securewinbox.server.auth;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.services.UserContext;
import cz.drabevex.securewinbox.services.UserService;

import javax.annotation.Resource;

import org.restlet.Request;
import org.restlet.Response;

public class SecureWinBoxLogoutListener implements SecureWinBoxCookieAuthenticator.LogoutListener {

	@Resource
	private UserService userService;
	
	@Override
	public void onLoggedOut(Request request, Response response) {
		User currentUser = UserContext.currentUser();
		if (currentUser != null && ValueUtil.isTrue(currentUser.getWhiteAdmin())) {
			userService.closeUnlockedWhiteBoxesForAdmin(currentUser);
		}		
		
	}

}
