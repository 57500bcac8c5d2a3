/*
 * Reports whether the current session has a user ID. If so, it returns that ID plus one role flag
 * each: SAB_USER for SWB_USER, SAB_ADMIN for SWB_ADMIN, and CFG_ADMIN for CFG_ADMIN.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.securewinbox.server.security.SwbRole;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * checks if user is authenticated and what roles does this user have
 */
@Component
@Scope("prototype")
public class LoginStatusResource extends APIResourceBase {

	@Get
	public Representation cmd(Representation entity) {
		String uid = Session.getCurrent().getUid();
		// An anonymous session yields only authenticated=false, with no uid or role keys at all.
		if (uid != null) {
			// application specific login information
			putResult("authenticated", Boolean.TRUE);
			putResult("uid", uid);
			putResult("SAB_USER", isInRole(SwbRole.SWB_USER.name()));
			putResult("SAB_ADMIN", isInRole(SwbRole.SWB_ADMIN.name()));
			putResult("CFG_ADMIN", isInRole(SwbRole.CFG_ADMIN.name()));
		} else {
			putResult("authenticated", Boolean.FALSE);
		}
		return jsonResult();
	}
	
}
