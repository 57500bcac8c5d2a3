/*
 * Base class for box resources: it injects the services below and fills response results through
 * putResult for the box the caller works with. safeBoxResult puts the "currentSafeBox" map and
 * then the "path" entry, and it defaults the user to currentUser(). Other helpers convert accounts
 * to AccountData, read the Security Officers and their access codes from a JSON entity, and throw
 * AccessDeniedException when the current user cannot read a box. The owner and domain helpers give
 * the text shown in box lists, with empty strings where nothing needs to be shown.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.beans.AccountData;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.services.AccountService;
import cz.drabevex.securewinbox.services.AuditService;
import cz.drabevex.securewinbox.services.BoxMetaService;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.LicenseService;
import cz.drabevex.securewinbox.services.NotificationService;
import cz.drabevex.securewinbox.services.PermissionService;
import cz.drabevex.securewinbox.services.TagService;
import cz.drabevex.securewinbox.services.UserPropertiesService;
import cz.drabevex.securewinbox.services.WhiteBoxService;
import cz.drabevex.securewinbox.utils.AuthUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.SafeUtil;
import cz.drabevex.securewinbox.utils.UserUtil.FullNameVariant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.restlet.representation.Representation;

/**
 * Abstract base class for resources working with boxes.
 */
public abstract class AbstractSafeResource extends APIResourceBase {

	@Resource
	protected LicenseService licenseService;
	
	@Resource
	protected AccountService accountService;

	@Resource
	protected TagService tagService;

	@Resource
	protected UserPropertiesService userPropertiesService;
	
	@Resource
	protected AuditService auditService;
	
	@Resource
	protected NotificationService notificationService;
	
	@Resource
	protected PermissionService permissionService;
	
	@Resource
	protected BoxMetaService boxMetaService;
	
	@Resource
	protected DomainService domainService;

	@Resource
	protected WhiteBoxService whiteBoxService;

	protected void safeBoxResult(Box safeBox) {
		safeBoxResult(safeBox, currentUser());
	}

	/**
	 * The box map is put first and the path second; the explicit user only affects the path,
	 * because currentSafeBoxResult always uses currentUser().
	 */
	protected void safeBoxResult(Box safeBox, User user) {
		currentSafeBoxResult(safeBox);
		currentPathResult(safeBox, user);
	}

	protected void currentPathResult(Box box) {
		currentPathResult(box, currentUser());
	}

	protected void currentPathResult(Box box, User user) {
		putResult("path", boxService.getPath(box, user));
	}

	/**
	 * The domain sub-map describes the current user's domain, not the box's domain. The owner
	 * sub-map is added only when boxService finds an owner.
	 */
	protected void currentSafeBoxResult(Box safeBox) {
		Map<String, Object> map = new HashMap<>();
		map.put("id", safeBox.getId());
		map.put("name", safeBox.getName());
		map.put("parentId", safeBox.getParentId());

		// record ownership and domain ID
		User owner = boxService.getOwner(safeBox);
		if (owner != null) {
			Map<String, Object> ownerMap = new HashMap<>(4);
			ownerMap.put("id", owner.getId());
			ownerMap.put("uuid", owner.getUuid());
			ownerMap.put("name", userService.makeFullName(owner, FullNameVariant.REDUCED));
			ownerMap.put("username", owner.getUsername());
			
			map.put("owner", ownerMap);
		}
		Map<String, Object> domainMap = new HashMap<>(4);
		ReadOnlyDomain domain = userService.getUserDomain(currentUser());
		domainMap.put("id", domain.getId());
		domainMap.put("name", domain.getName());
		domainMap.put("privateBox", domain.getPrivateBox());
		
		map.put("domain", domainMap);
		
		map.put("privateBox", safeBox.getPrivateBox());
		map.put("deleted", safeBox.getDeleted());
		map.put("type", safeBox.getType());
		// True only for a non-root box whose parent is the root, so the root box itself always
		// reports false.
		map.put("parentIsRoot", !boxService.isRootBoxId(safeBox.getId()) &&
				boxService.isRootBoxId(safeBox.getParentId()));
		map.put("passwordPattern", safeBox.getPasswordPattern());
		// Holds the pattern that boxService resolves for this box and user, while
		// "passwordPattern" above is the box's own raw field.
		map.put("usePasswordPattern", boxService.getPasswordPattern(safeBox, currentUser()));
		map.put("parentPasswordPattern", boxService.getParentPasswordPattern(safeBox, currentUser()));
	
		// ACL strings are added only for a valid ID, so a box without a valid ID has no "boxACL"
		// or "parentACL"; the parent ACL loads the parent group first.
		if (ValueUtil.isValidID(safeBox.getId())) {
			map.put("boxACL", permissionService.getPerms(currentUser(), safeBox).print());
			map.put("parentACL", permissionService.getPerms(currentUser(), boxService.loadSafeGroup(safeBox.getParentId())).print());
		} 

		// WHITEBOX record
		if (safeBox.getType() == BoxType.WHITEBOX) {
			map.put("recover", userService.whiteBoxRecoveryRequired(owner));
			// This flag goes into the top-level results, not into the box map.
			putResult("whiteBoxOpened", userService.isWhiteBoxOpened(owner));
		}

		// WATCHED Box
		map.put("watched", boxMetaService.isWatched(safeBox, currentUser()));
		
		putResult("currentSafeBox", map);
	}

	protected void addBoxSuccess(Box safeBox, String op) {
		// The message key is "m:" + lowercased box type + "." + op; for example, a type string
		// "Safebox" with op "created" gives "m:safebox.created", with the box name and ID as
		// arguments.
		messages.addSuccess(Localized.msg("m:"+SafeUtil.boxType(safeBox).toLowerCase()+"."+op,
				new Object[]{safeBox.getName(), safeBox.getId()}));
		
	}
	
	protected void saveLastPage(Box safeBox) {
		// Nothing is stored for API-login sessions or a null box; the root box stores the group
		// list page.
		if (AuthUtil.wasAuthenticatedUsingApiLogin(getRequest())) return;
		if (safeBox != null) {			
			if (ValueUtil.isNotEqual(safeBox.getId(), boxService.getRootBoxId())) {
				// Groups store a "groups/" page, while accounts and safe boxes store a "group/"
				// page; any other type stores nothing.
				switch(safeBox.getType()) {
				case SAFEBOX_GROUP:
					userPropertiesService.saveLastPage(getRequest(), "safe-search.page#$groupbrowse$/groups/" + safeBox.getId());
					break;
				case ACCOUNT:
				case SAFEBOX:
					userPropertiesService.saveLastPage(getRequest(), "safe-search.page#$groupbrowse$/group/" + safeBox.getId());
					break;
				default:
					break;
				}
			} else {
				userPropertiesService.saveLastPage(getRequest(), "safe-search.page#groups/");
			}
		}
	}
	
	/**
	 * Keeps the input order and performs one tag lookup per account.
	 */
	protected List<AccountData> convert(List<SafeAccount> accounts, Box currentSafeBox) {
		List<AccountData> accountData = new ArrayList<AccountData>(accounts.size());
		for (SafeAccount account: accounts) {
			accountData.add(convert(account, currentSafeBox));
		}
		return accountData;
	}

	protected AccountData convert(SafeAccount account, Box currentSafeBox) {
		Collection<String> tagNames = tagService.readBoxTagNames(account.getId());
		// The pattern comes from the shared box, so it is the same for every account in a list.
		String pwdPattern = boxService.getPasswordPattern(currentSafeBox, currentUser());
		return new AccountData(account, currentSafeBox, tagNames, pwdPattern);
	}

	/**
	 * Parse request to find Security Officers and validate them.
	 * 
	 * @param entity
	 * @param domain
	 * @return Security Officers with their access codes
	 * 
	 * @throws AppException
	 */
	protected List<AccessCode<User>> getWhiteAdmins(Representation entity, ReadOnlyDomain domain) throws AppException {
		
		// The quorum sets how many officers are needed: the current user is officer 1 with
		// "accessCode1", and officer n (from 2 up to the quorum) is read from "username" + n and
		// "accessCode" + n.
		final int whiteAdminCount = domain.getOfficerQuorum();
		Set<Integer> adminsSet = new HashSet<>(whiteAdminCount);
		List<AccessCode<User>> whiteAdmins = new ArrayList<AccessCode<User>>(whiteAdminCount);
		// admin1 || currentUser
		Map<String, Object> data = ResourceUtil.parseJSON(entity);
		
		whiteAdmins.add(new AccessCode<User>(currentUser(), 
				ResourceUtil.stringAttr(data, "accessCode1")));
		adminsSet.add(currentUserId());
		
		// A quorum of 1 skips this loop, leaving only the current user.
		for (int i = 1; i < domain.getOfficerQuorum(); i++) {
			String username = ResourceUtil.stringAttr(data, "username" + (i+1));
			String accessCode = ResourceUtil.stringAttr(data, "accessCode" + (i+1));
			User whiteAdmin = userService.getByUsername(domain.getId(), username);
			whiteAdmins.add(new AccessCode<User>(whiteAdmin, accessCode));
			adminsSet.add(whiteAdmin.getId());
		}
		
		// A repeated user ID makes the set smaller than the list; for example, quorum 3 with IDs
		// 5, 7, 5 gives a set of size 2 against a list of 3, so the request is rejected.
		if (adminsSet.size() < whiteAdmins.size()) {
			throw new AppValidationException("m:errors.duplicate.white.admin", 
					"Duplicate Security Officer used");
		}
		return whiteAdmins;
	}

	protected String createAdminsDescription(List<AccessCode<User>> whiteAdmins) {
		// Builds quoted names separated by ", ", for example 'Ann B', 'Carl D'; the separator is
		// added only once the buffer is non-empty.
		StringBuilder buffer = new StringBuilder(whiteAdmins.size() * 40);
		for (AccessCode<User> wac: whiteAdmins) {
			if (buffer.length() > 0) 
				buffer.append(',').append(' ');
			buffer.append('\'').
				append(userService.makeFullName(wac.getUser(), FullNameVariant.REDUCED))
				.append('\'');
		}		
		return buffer.toString();
	}
	
	/**
	 * Check permissions for Safe Group and throw exception.
	 * 
	 * @param box
	 */
	protected void checkSafeGroupAccess(Box box) {
		if (permissionService.getPerms(currentUser(), box).cannotRead()) {
			throw new AccessDeniedException("You do not have permissions to view Safe Box Group '"+box.getName()+"'!");
		}
	}

	/**
	 * Check permissions for Safe Box and throw exception.
	 * 
	 * @param box
	 */
	protected void checkSafeBoxAccess(Box box) {
		if (permissionService.getPerms(currentUser(), box).cannotRead()) {
			throw new AccessDeniedException("You do not have permissions to view Safe Box '"+box.getName()+"'!");
		}
	}
	
	protected String getBoxDomain(User currentUser, Box box) {
		boolean isSameDomain = ValueUtil.isEqual(box.getDomainId(), currentUser.getDomain());
		// Gives an empty string when the box is in the user's own domain, so only foreign boxes
		// show a domain name.
		return isSameDomain ? "" : domainService.getDomainName(box.getDomainId());
	}

	protected String getBoxDomainName(User currentUser, Box box) {
		return getBoxDomain(currentUser, box);
	}

	/** Marks the box deleted when it or any of its parents is deleted. */
	protected void initBoxDeleted(Box box) {
		box.setDeleted(boxService.isDeleted(box));
	}

	/** For Box lists. */
	protected String getOwnerUsername(User currentUser, Box safeBox) {
		User retUser = getOwner(currentUser, safeBox);
		if (retUser != null) {
			return retUser.getUsername();
		}
		return "";
	}

	protected String getOwnerFullname(User user, Box box) {
		User retUser = getOwner(user, box);
		if (retUser != null) {
			return userService.makeFullName(retUser, FullNameVariant.REDUCED);
		}
		return "";
	}

	/**
	 * An owner is returned only for a private box that someone else owns; otherwise null, which
	 * the callers turn into "".
	 */
	private User getOwner(User user, Box box) {
		if (ValueUtil.isTrue(box.getPrivateBox()) 
				&& ValueUtil.isNotEqual(user.getId(), box.getOwnerUserId())) {
			return boxService.getOwner(box);
		}
		return null;
	}
}
