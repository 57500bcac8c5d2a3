/*
 * Serves a GET that lists the users, other than the owner, who hold keys to one user's whitebox
 * and have the white-admin flag, together with the officer quorum of the owner's domain. The user
 * id comes from the request and defaults to the caller. Access is checked before the whitebox is
 * looked up, and the result is returned as JSON.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.beans.UserInfo;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.UserUtil;

import java.util.ArrayList;
import java.util.List;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Handles listing of Security Officers with access to the private key of the
 * whitebox of a user.
 *
 */
@Component
@Scope("prototype")
public class WhiteBoxesKeysResource extends AbstractSafeResource {
	
	@Get
	public Representation listSecurityOfficersWithKeys() throws AppException {
		// With no userId attribute the caller's own id is used, so the caller's own whitebox is
		// listed and the access check below passes.
		Integer userId = ResourceUtil.idAttr(getRequest(), "userId", currentUserId());
		User cu = currentUser();
		Integer cuDomainId = cu.getDomain();
		User owner = userService.load(userId);
		Integer ownerDomainId = owner.getDomain();
		// other users' whiteboxes: auditors of the same or the system domain, officers of the same domain
		if (ValueUtil.isNotEqual(userId, currentUserId()) && (!cu.getAuditor()
				|| !ValueUtil.isEqual(cuDomainId, ownerDomainId) && !domainService.isSystemDomain(cuDomainId))
				&& (!cu.getWhiteAdmin() || !ValueUtil.isEqual(cuDomainId, ownerDomainId))) {
			// Access is denied only if all three tests fail: the box belongs to someone else, the
			// caller is not an auditor of the owner's domain or of a system domain, and the caller
			// is not a white admin of the owner's domain.
			throw new AccessDeniedException();
		}
		Box whitebox = whiteBoxService.getWhiteBox(userId);
		if (whitebox == null) {
			// A user without a whitebox gets an application error instead of a null dereference
			// further down.
			throw new AppException("User has no White Envelope");
		}
		safeBoxResult(whitebox, currentUser());
		List<User> usersWithKeys = boxService.listUsersWithBoxKeys(whitebox.getId());  
		List<UserInfo> officersWithKeys = new ArrayList<>(usersWithKeys.size());
		for (User user: usersWithKeys) {
			// Only key holders with the white-admin flag are kept, and the owner is skipped even
			// if they have that flag.
			if (user.getWhiteAdmin() && ValueUtil.isNotEqual(user.getId(), userId)) {
				officersWithKeys.add(new UserInfo(null, user, userService.makeFullName(user, UserUtil.FullNameVariant.REDUCED)));
			}
		}
		putResult("officersWithKeys", officersWithKeys);
		ReadOnlyDomain domain = domainService.getReadOnly(ownerDomainId);
		// The quorum comes from the owner's domain, which can differ from the caller's domain when
		// a system-domain auditor is asking.
		putResult("officerQuorum", domain.getOfficerQuorum());
		return jsonResult();
	}
}
