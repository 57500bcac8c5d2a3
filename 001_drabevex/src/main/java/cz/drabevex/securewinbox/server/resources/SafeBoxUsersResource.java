/*
 * Manages which users hold rights on a safe box whose id comes from the "id" attribute. GET lists
 * users with rights on the box and needs READ; the other three methods need MODIFY_ACL. OPTIONS
 * lists valid users who have no ACL record on the box yet, as candidates to add. POST applies a
 * batch of operations that set or clear the M and A flags or delete a user's record. PUT grants
 * READ to a list of user ids after checking an access key. GET, and POST and PUT after they change
 * something, answer through resutlListUsers, which splits users into box-level and parent-level
 * lists sorted by username with the current locale's collator.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.safe.model.ObjectPermissions;
import cz.drabevex.safe.model.User;
import cz.drabevex.safe.model.UserACLInfo;
import cz.drabevex.safe.service.AccessDeniedExeption;
import cz.drabevex.safe.validator.AccessKeyValidator;
import cz.drabevex.securewinbox.server.SecureWinboxServiceLocator;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.Put;

public class SafeBoxUsersResource extends AbstractSafeResource {

	public SafeBoxUsersResource() {
		enableTransaction();
	}

	@Get
	public Representation listUsersInGroup() {
		long id = longAttr("id");
		if (checkSafeBoxACL(id, ObjectPermissions.READ)) {
			// The list is built for the current user, whose own rights on the box decide which
			// rows are marked modifiable.
			resutlListUsers(id, currentUserId());

		} else {
			accessDenied();
		}
		return jsonRepresentation;
	}

	@Options
	public Representation listUsersNotInGroup() {
		long id = longAttr("id");
		if (checkSafeBoxACL(id, ObjectPermissions.MODIFY_ACL)) {
			// Anyone with an ACL record on the box counts as a member; the set lookup below relies
			// on User equality.
			Set<User> members = new HashSet<User>(aclService()
					.listUsersACLdefined(id));
			List<User> allUsers = userService().list();
			List<User> notMembers = new ArrayList<User>(allUsers.size()
					- members.size());
			for (User u : allUsers) {
				// Users rejected by FILTER_VALID_USER_KEY are left out as well; convert later also
				// drops deleted users.
				if (!members.contains(u)
						&& User.FILTER_VALID_USER_KEY.accept(u)) {
					notMembers.add(u);
				}
			}
			sortUsers(notMembers);
			putResult("users", convert(notMembers));
		} else {
			accessDenied();
		}
		return jsonRepresentation;
	}

	@Post
	public Representation changeAssingedACL(
			JacksonRepresentation<Map<String, Object>> entity)
			throws JsonParseException, JsonMappingException, IOException,
			AccessDeniedExeption, GeneralSecurityException {
		UserBoxRequest request = parseRequest(entity);
		User cu = currentUser();
		if (checkModifyACL(request, cu)) {
			// Each operation is a map with "type" and "data", and unknown types are skipped. E.g.
			// {"type":"delete","data":{"id":42}} removes user 42's record on the box, with the
			// current user passed as the actor.
			List<Map<String, Object>> operations = (List<Map<String, Object>>) request.json
					.get("operations");
			for (Map<String, Object> operation : operations) {
				String type = (String) operation.get("type");
				if ("modifyACL".equals(type)) {
					Map<String, Object> data = (Map<String, Object>) operation
							.get("data");
					modifyACL(data, request.boxId);

				} else if ("delete".equals(type)) {
					Map<String, Object> data = (Map<String, Object>) operation
							.get("data");
					long userId = getLong(data, "id");
					aclService()
							.removeACLRecord(request.boxId, userId, cu.getId());
				}
			}

			// After all operations run, the refreshed user lists of the box are returned.
			resutlListUsers(request.boxId, cu.getId());
		} else {
			// The denial message names the user given by "id" in the body, not the current user.
			User user = userService().get(request.userId);
			messages.addError(Localized.msg(
					"m:group.change.permission.denied",
					new Object[] { LDAP.parseUsernameFromDN(user.getDn()),
							user.getId() }));
			requestFailed("permission denied");
		}

		return jsonRepresentation;
	}

	/**
	 * Jackson gives small JSON integers as Integer and larger ones as Long, so both are accepted.
	 * Anything else, including a missing key, becomes 0.
	 */
	private long getLong(Map<String, Object> map, String key) {
		Object obj = map.get(key);
		if (obj instanceof Long) {
			return (Long) obj;
		} else if (obj instanceof Integer) {
			return (Integer) obj;
		} else {
			return 0;
		}
	}

	/**
	 * "M" stands for MODIFY and "A" for MODIFY_ACL, and any other type throws. E.g.
	 * {"id":7,"type":"A","value":true} adds MODIFY_ACL for user 7, while "value":false removes it.
	 */
	private void modifyACL(Map<String, Object> map, long boxId) {
		boolean value = (Boolean) map.get("value");
		String type = (String) map.get("type");
		long userId = getLong(map, "id");
		long perms;
		if ("M".equals(type))
			perms = ObjectPermissions.MODIFY;
		else if ("A".equals(type))
			perms = ObjectPermissions.MODIFY_ACL;
		else
			throw new IllegalArgumentException("unknown acl type: " + type);
		if (value)
			aclService()
					.addACLFlag(userId, boxId, currentUserId(), perms);
		else
			aclService().removeACLFlag(userId, boxId, currentUserId(), perms);
	}

	@Put
	public Representation addUserToGroup(
			JacksonRepresentation<Map<String, Object>> entity)
			throws JsonParseException, JsonMappingException, IOException,
			AccessDeniedExeption, GeneralSecurityException {
		UserBoxRequest request = parseRequest(entity);
		User cu = currentUser();
		if (checkModifyACL(request, cu)) {
			// One access key check covers the whole list; when it fails, no user is granted
			// anything.
			List<Integer> ids = (List<Integer>) request.json.get("ids");
			if (AccessKeyValidator.validate(request.accessKey, messages)) {
				for (Integer uid : ids) {
					// Each listed user gets READ on the box, with the current user passed as the
					// actor and the access key passed on to the ACL service.
					long userId = uid;
					aclService().setPermissions(
							userId,
							request.boxId,
							currentUserId(),
							request.accessKey,
							new ObjectPermissions(
									ObjectPermissions.READ), false);
				}

				resutlListUsers(request.boxId, cu.getId());
				// A single id gets the singular message; any other count, e.g. 3, fills the plural
				// message with that count.
				if (ids.size() == 1) {
					messages.addSuccess("m:group.user.added");
				} else {
					messages.addSuccess(Localized.msg(
							"m:group.users.added", new Object[] {ids.size() }));
				}
			} else {
				requestFailed("invalid password");
			}
		} else {
			User user = userService().get(request.userId);
			messages.addError(Localized.msg(
					"m:group.add.user.permission.denied",
					new Object[] { LDAP.parseUsernameFromDN(user.getDn()),
							user.getId() }));
			requestFailed("permission denied");
		}

		return jsonRepresentation;
	}

	/**
	 * Orders by the username parsed from each DN, using the given collator, not by the full DN
	 * string.
	 */
	private int compareUsers(Collator col, String dn1, String dn2) {
		return col.compare(LDAP.parseUsernameFromDN(dn1),
				LDAP.parseUsernameFromDN(dn2));
	}

	protected void sortUsers(final List<User> users) {
		final Collator col = getCurentLocaleCollator();
		Collections.sort(users, new Comparator<User>() {
			@Override
			public int compare(User o1, User o2) {
				return compareUsers(col, o1.getDnLower(), o2.getDnLower());

			}

		});
	}

	/**
	 * Builds a new collator for the current locale from the service locator's locale provider each
	 * time it is called.
	 */
	private Collator getCurentLocaleCollator() {
		final Collator col = Collator.getInstance(SecureWinboxServiceLocator
				.getInstance().getLocaleProvider().getCurrentLocale());
		return col;
	}

	protected void sortUserAclInfo(final List<UserACLInfo> users) {
		final Collator col = getCurentLocaleCollator();
		Collections.sort(users, new Comparator<UserACLInfo>() {
			@Override
			public int compare(UserACLInfo o1, UserACLInfo o2) {
				return compareUsers(col, o1.getUser().getDnLower(), o2
						.getUser().getDnLower());

			}

		});
	}

	/**
	 * A user can appear in both lists: in parentLevel when their effective ACL from parent levels
	 * is non-zero, and in safeBoxLevel when they hold a non-zero ACL on this box.
	 */
	protected void resutlListUsers(long boxId, long userId) {
		List<UserACLInfo> users = aclService().listUserACLInfo(boxId);
		sortUserAclInfo(users);
		List<UserInList> safeBoxLevel = new ArrayList<UserInList>(users.size());
		List<UserInList> parentLevel = new ArrayList<UserInList>(users.size());
		// These are the rights of the viewing user on the box, used by convertSafeBoxLevel to set
		// each row's modify flag.
		ObjectPermissions acl = aclService().safeBoxAcl(userId, boxId);
		for (UserACLInfo info : users) {
			User user = info.getUser();
			if (info.getParentLevelEffectiveACL() != 0) {
				parentLevel.add(converParentSafeBoxLevel(info));
			}
			if (info.getBoxLevelACL() != 0) {
				safeBoxLevel.add(convertSafeBoxLevel(acl, info));
			}
		}
		putResult("safeBoxLevel", safeBoxLevel);
		putResult("parentLevel", parentLevel);
		groupPageResult(safeBoxService().get(boxId));
	}

	/**
	 * One user row in a response: rights are printed strings, and modify tells the client whether
	 * the row may be edited.
	 */
	protected static class UserInList implements Serializable {
		private static final long serialVersionUID = 1L;
		long id;
		String username;
		String dn;
		String effectiveRights;
		String levelRights;
		boolean modify;

		public UserInList(long id, String username, String dn,
				String effectiveRights, String levelRights, boolean modify) {
			super();
			this.id = id;
			this.username = username;
			this.dn = dn;
			this.effectiveRights = effectiveRights;
			this.levelRights = levelRights;
			this.modify = modify;
		}

		public String getDn() {
			return dn;
		}

		public long getId() {
			return id;
		}

		public String getUsername() {
			return username;
		}

		public String getEffectiveRights() {
			return effectiveRights;
		}

		public String getLevelRights() {
			return levelRights;
		}

		public boolean isModify() {
			return modify;
		}

	}

	protected UserInList convertSafeBoxLevel(ObjectPermissions acl,
			UserACLInfo info) {
		User user = info.getUser();
		// A row is modifiable when the viewer may modify ACLs and the row is not the current user,
		// or when the row user's parent-level ACL includes the MODIFY_ACL bit. E.g. parent-level
		// MODIFY_ACL makes even the viewer's own row modifiable.
		boolean canModifyACL = (acl.canModifyACL() && user.getId() != currentUserId())
				|| (info.getParentLevelEffectiveACL() & ObjectPermissions.MODIFY_ACL) == ObjectPermissions.MODIFY_ACL;
		return new UserInList(user.getId(), LDAP.parseUsernameFromDN(user
				.getDn()), user.getDn(), printRights(info
				.getEffectiveACL()), printRights(info.getBoxLevelACL()),
				canModifyACL);
	}

	/**
	 * Parent-level rows show only the effective rights inherited from parent levels, with empty
	 * level rights, and are never modifiable.
	 */
	protected UserInList converParentSafeBoxLevel(UserACLInfo info) {
		User user = info.getUser();
		return new UserInList(user.getId(), LDAP.parseUsernameFromDN(user
				.getDn()), user.getDn(), printRights(info
				.getParentLevelEffectiveACL()), "", false);
	}

	/**
	 * Deleted users are dropped, and rights stay empty because these rows only offer users to add.
	 */
	protected List<UserInList> convert(List<User> members) {
		List<UserInList> users = new ArrayList<SafeBoxUsersResource.UserInList>(
				members.size());
		for (User user : members) {
			if (!user.isDeleted()) {
				users.add(new UserInList(user.getId(), LDAP
						.parseUsernameFromDN(user.getDn()), user.getDn(), "",
						"", false));
			}
		}
		return users;
	}

	/**
	 * userId is the "id" from the JSON body, while boxId is the "id" path attribute.
	 */
	protected static class UserBoxRequest {
		long userId;
		long boxId;
		String accessKey;
		// the whole parsed JSON request body
		Map<String, Object> json;

		public UserBoxRequest(long userId, long boxId, String accessKey,
				Map<String, Object> json) {
			super();
			this.userId = userId;
			this.boxId = boxId;
			this.accessKey = accessKey;
			this.json = json;
		}
	}

	protected boolean checkModifyACL(UserBoxRequest request, User cu) {
		return checkSafeBoxACL(request.boxId, ObjectPermissions.MODIFY_ACL);
	}

	protected UserBoxRequest parseRequest(
			JacksonRepresentation<Map<String, Object>> entity)
			throws JsonParseException, JsonMappingException, IOException {
		long id = longAttr("id");

		Map<String, Object> data = parseJSON(entity);
		// The body's "id" is cast to Integer, and a missing id becomes 0. The access key may be
		// null when the body has none.
		Integer uid = (Integer) data.get("id");
		long userId = uid != null ? uid : 0;

		String accessKey = (String) data.get("access_key");

		return new UserBoxRequest(userId, id, accessKey, data);
	}

}
