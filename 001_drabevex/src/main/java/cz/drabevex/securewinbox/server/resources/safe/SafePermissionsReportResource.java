/*
 * Reports which rights a chosen user holds on the root safe box and on each box listed for that
 * user under the root. Each row bundles the user's ACL on the box with extra fields. These tell
 * whether the current user can read the box and who owns a private box. They also give the box's
 * domain name when it differs from the reported user's domain.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.beans.UserPermissionsReportResult;
import cz.drabevex.securewinbox.beans.UserRights;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST resource reporting a user's permissions to safe-boxes and safe-box groups
 */
@Component
@Scope("prototype")
public class SafePermissionsReportResource extends AbstractSafeResource
	{
	@Get
	public Representation accessedRecords() throws InvalidAttributeException
		{
		Integer userId = ResourceUtil.idAttr(getRequest(), "userId");
		User user = userService.load(userId);
		putResult("result", reportResults(user));
		userPropertiesService.saveLastPage(getRequest(), "safe-reports.page#access-report/");
		return jsonResult();
		}

	private List<UserPermissionsReportResult> reportResults(User user)
		{
		List<UserPermissionsReportResult> retList = new ArrayList<>();
		User currentUser = currentUser();
		Domain domain = domainService.load(user.getDomain());

		Box rootBox = boxService.getRootSafeBox();

		// rights for root of rootBoxes
		if (ValueUtil.isEqual(user.getDomain(), currentUser.getDomain()))
			{
			boolean domainRights = domain.getId().equals(currentUser().getDomain());
			retList.add(new UserPermissionsReportResult(domain, rootBox, userRights(rootBox, user), domainRights));
			}
		List<Box> userBoxes = boxService.listAllByUser(user, rootBox, currentUser);
		for (Box box : userBoxes)
			{
			retList.add(new UserPermissionsReportResult(box, userRights(box, user), canEditPerms(box),
					owner(box, user), foreignDomain(box, domain)));
			}
		return retList;
		}

	private String foreignDomain(Box box, Domain domain)
		{
		if (ValueUtil.isNotEqual(box.getDomainId(), domain.getId()))
			{
			return domainService.getDomainName(box.getDomainId());
			}
		return "";
		}

	private String owner(Box box, User user)
		{
		// The owner's full name is given only for a private box that the reported user does not
		// own; any other box gets an empty string.
		if (ValueUtil.isTrue(box.getPrivateBox()) && ValueUtil.isNotEqual(user.getId(), box.getOwnerUserId()))
			{
			User ownerUser = boxService.getOwner(box);
			return userService.makeFullName(ownerUser);
			}
		return "";
		}

	/**
	 * Decided by the current user's read permission on the box, not by the reported user's rights.
	 */
	private boolean canEditPerms(Box box)
		{
		return permissionService.getPerms(currentUser(), box).canRead();
		}

	private UserRights userRights(Box box, User user)
		{
		// Rights come from the reported user's ACL entry on the box.
		Acl acl = permissionService.getAcl(user, box);
		return new UserRights(user, acl);
		}
	}
