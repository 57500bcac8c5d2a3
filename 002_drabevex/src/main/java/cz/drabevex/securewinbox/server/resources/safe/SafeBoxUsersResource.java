/*
 * Serves the REST endpoints that read and change which users hold which permissions on one safe
 * box. GET lists current holders, and OPTIONS lists users who could be added. POST applies a batch
 * of delete, add and modify operations, and PUT gives read, secure read and share to a list of
 * user ids. Every handler first checks the caller's rights on the box, and the writing handlers
 * pass the caller's decrypted key pair to permissionService and audit each change. Three handlers
 * end by rebuilding the holder list through usersPermissionResult, which fills the JSON result.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.DecryptedUserKeyPair;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.beans.UserPermissions;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.PermissionTemplate;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Usertag;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.services.DomainSet;
import cz.drabevex.securewinbox.services.PermissionTemplateService;
import cz.drabevex.securewinbox.services.UsertagService;
import cz.drabevex.securewinbox.utils.AuthUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.UserUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SafeBoxUsersResource extends AbstractSafeResource
        implements Transactional {
    /**
     * Used only by the POST and PUT handlers, to decrypt the caller's key pair from the request
     * access code before any grant or revoke.
     */
    @Resource
    private PasswordManager<Integer, Integer, User> passwordManager;
    @Resource
    private PermissionTemplateService permissionTemplateService;
    @Resource
    private UsertagService usertagService;

    @Get
    public Representation listPermissions() throws AppException {
        // The "auditor" query flag defaults to false. Asking for it without the auditor role is
        // refused. An auditor skips the read and grant checks below, but the access is audited
        // instead.
        boolean auditor = ResourceUtil.boolParam(getReference(), "auditor", false);
        if (auditor && ValueUtil.isNotTrue(currentUser().getAuditor())) {
            throw new AccessDeniedException("Current user is not Auditor");
        }
        // Without a safeBoxId attribute the root box is used.
        Integer safeBoxId = ResourceUtil.idAttr(getRequest(), "safeBoxId", boxService.getRootBoxId());
        Box safeBox = boxService.loadSafeBox(safeBoxId);
        User currentUser = currentUser();
        if (auditor) {
            auditService.audit(AuditEventSafe.AUDITOR_ACCESS_BOX_PERMISSIONS, safeBox);
        } else {
            // Because && binds tighter than ||, this reads as cannotRead || (isRoot &&
            // cannotGrant). Any box needs read, and the root box also needs grant.
            if (permissionService.getPerms(currentUser, safeBox).cannotRead() ||
                    boxService.isRootBoxId(safeBoxId) && permissionService.getPerms(currentUser, safeBox).cannotGrant()) {
                throw new AccessDeniedException("m:access.denied", "You do not have permissions to view Safe Box id " + safeBoxId);
            }
        }
        usersPermissionResult(safeBox, currentUser);
        return jsonResult();
    }

    @Options
    public Representation listPossibleSafeBoxUsers() throws AppException {
        Integer safeBoxId = ResourceUtil.idAttr(getRequest(), "safeBoxId", boxService.getRootBoxId());
        Box safeBox = boxService.loadSafeBox(safeBoxId);
        User currentUser = currentUser();
        // Listing candidates needs grant rights, since its only use is to pick users to share
        // with.
        if (permissionService.getPerms(currentUser, safeBox).cannotGrant()) {
            throw new AccessDeniedException("m:access.denied", "You do not have permissions to grant access to Safe Box id " + safeBoxId);
        }
        // Users who already hold rights on the box are left out of the candidate list.
        Set<Integer> trustees = permissionService.listTrusteeUsersSet(safeBox);
        List<PermissionResult> result;
        ReadOnlyDomain domain = userService.getCachedUserDomain(currentUser);
        if (ValueUtil.isTrue(domain.getEnableSharing())) {
            // For the root box, candidates come only from the caller's own domain. For other boxes
            // they come from every domain the caller may see.
            Set<Integer> domains = boxService.isRootBoxId(safeBox.getId())
                    ? Collections.singleton(domain.getId()) // Only domain of the currently logged-in user
                    : domainService.visibleDomainSet(currentUser);  // All domains where the currently logged-in user is enabled to see

            // Drops the caller, existing trustees and users without a valid key pair. Each
            // candidate shows its domain name whenever more than one domain is searched.
            result = userService.list(new DomainSet(domains), null, false).stream()
                    .filter(user -> ValueUtil.isNotEqual(user.getId(), currentUserId()))
                    .filter(user -> !trustees.contains(user.getId()))
                    .filter(userService::hasValidKeyPair)
                    .map(u -> convert(u, domains))
                    .collect(Collectors.toList());
            sortUserRights(result);
        } else {
            // With sharing disabled for the caller's domain, the list is empty rather than
            // refused.
            result = Collections.emptyList(); // Sharing is disabled
        }
        putResult("users", result);
        return jsonResult();
    }

    @Post
    public Representation changeAssignedACL(Representation entity) throws AppException {
        Integer boxId = ResourceUtil.idAttr(getRequest(), "safeBoxId", boxService.getRootBoxId());
        Box safeBox = boxService.loadSafeBox(boxId);
        User currentUser = currentUser();
        // Also refuses a root-box request from a user who is neither a configuration admin nor a
        // user manager, even if they hold grant rights.
        if (hasNotGrantPerms(currentUser, safeBox)) {
            throw new AccessDeniedException(Localized.msg("m:group.change.permission.denied", safeBox.getName()),
                    "You do not have permissions to modify permissions for Safe Box '" + safeBox.getName() + "'!");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> data = ResourceUtil.parseJSON(entity);
        List<Map<String, Object>> operations = ResourceUtil.listOfMapsAttr(data, "operations");

        // A user id is in at most one of these two collections: each operation removes the user
        // from the other one, so the last operation for a user wins. For example, [modify 5,
        // delete 5] leaves 5 only in deleteRights, and [delete 5, add 5] leaves 5 only in
        // modifyRights.
        Set<Integer> deleteRights = new HashSet<>();
        Map<Integer, PermissionsChange<User>> modifyRights = new HashMap<>();

        for (Map<String, Object> operation : operations) {
            String type = ResourceUtil.stringAttr(operation, "op");
            Integer userId = ResourceUtil.idAttr(operation, "userId");
            // The user is loaded for every operation, including unknown op types, which the
            // default branch then ignores.
            User user = userService.load(userId);
            switch (type) {
                case "delete": {
                    if (userService.sameUser(currentUser, user)) {
                        throw new AccessDeniedException("The logged-in user can not delete its own permissions.");
                    }
                    deleteRights.add(user.getId());
                    modifyRights.remove(user.getId());
                    break;
                }
                case "add": {
                    // Registers the user for a grant based on their current ACL, with
                    // Permissions.NONE applied. Any earlier delete for the user is dropped.
                    modifyRights.compute(user.getId(), (key, val) -> updateRights(user, safeBox, Permissions.NONE, true, val));
                    deleteRights.remove(user.getId());
                    break;
                }
                case "modify": {
                    String permStr = ResourceUtil.stringAttr(operation, "perm");
                    boolean grant = ResourceUtil.boolAttr(operation, "grant");
                    Permissions perms = Permissions.parse(permStr);
                    // A perm string that parses to a zero ACL is taken as unknown and rejects the
                    // whole request before anything is written.
                    if (perms.getAcl() == 0) {
                        throw new InvalidAttributeException("Unknown ACL type: " + permStr);
                    }
                    if (safeBox.getType() == BoxType.SAFEBOX) {
                        // On boxes of type SAFEBOX, share may be granted but never revoked.
                        if (perms.canShare() && !grant) { // Active permission "share" must not be disable
                            throw new AccessDeniedException("m:access.denied", "Share (Inherited) permission can not be revoked to box type Safe Box.");
                        }
                    }
                    // The caller may not change their own grant or read bits, so they cannot lock
                    // themselves out or raise their own administrative rights.
                    if (userService.sameUser(currentUser, user) && (perms.canGrant() || perms.canRead())) {
                        throw new AccessDeniedException("m:access.denied", "The logged-in user can not change its own user rights R and A.");
                    }
                    // Several modify operations for the same user accumulate in one
                    // PermissionsChange through updateRights.
                    modifyRights.compute(user.getId(), (key, val) -> updateRights(user, safeBox, perms, grant, val));
                    deleteRights.remove(user.getId());
                    break;
                }
                default: {
                    break;
                }
            }

        }

        AccessCode<User> accessCode = getRequestAccessCode();
        // The key pair is decrypted once for the whole batch and closed by try-with-resources
        // after the last write.
        try (DecryptedUserKeyPair<User> decryptedKeyPair = passwordManager.decryptUserKeyPair(accessCode)) {
            if (boxService.isRootBoxId(safeBox.getId())) {
                // The root-box checks run after every operation is parsed but before any revoke or
                // grant. A refused request therefore writes nothing.
                if (rootBoxWithoutPermsToEdit(accessCode.getUser(), true)) {
                    throw new AccessDeniedException("You do not have permissions to edit User permissions in the root box!");
                }
                if (!deleteRights.isEmpty()) {
                    throw new AccessDeniedException("User cannot be deleted from the root box!");
                }
            }

            // Deletions run before modifications. The two sets never share a user, so the order
            // does not change the outcome for any one user.
            deleteRights.forEach(userId -> {
                User user = userService.load(userId);

                // The permissions are read before the revoke so that the audit record holds the
                // rights that were removed.
                Permissions origPerms = permissionService.getPerms(user, safeBox);

                permissionService.revokePerms(user, safeBox, decryptedKeyPair);
                auditService.auditPermissions(AuditEventSafe.REMOVE_SAFEBOX_PERMISSIONS_FOR_USER, safeBox, user, origPerms);
            });

            modifyRights.values().forEach(change -> {
                User user = change.getTrustee();

                // The permissions are read before the grant so that the audit event can record
                // both the old and the new permissions.
                Permissions origPerms = permissionService.getPerms(user, safeBox);
                Permissions changePerms = change.getPerms();

                permissionService.grantPerms(user, safeBox, changePerms, decryptedKeyPair);
                auditService.auditPermissions(AuditEventSafe.CHANGE_SAFEBOX_PERMISSIONS_FOR_USER, safeBox, user, origPerms, changePerms);
            });
        }
        // The refreshed holder list is returned so that the client sees the state after the
        // change.
        usersPermissionResult(safeBox, currentUser);
        messages.addSuccess("m:users.acl.modified");
        return jsonResult();
    }

    private boolean hasNotGrantPerms(User currentUser, Box safeBox) {
        return permissionService.getPerms(currentUser, safeBox).cannotGrant() || rootBoxWithoutPermsToEdit(currentUser, boxService.isRootBoxId(safeBox.getId()));
    }

    /**
     * For the first operation on a user, the change starts from the user's current ACL on the box.
     * Later operations reuse the object already in the map, so their updates stack in request
     * order.
     */
    private PermissionsChange<User> updateRights(User user, Box safeBox, Permissions perms, boolean grant, PermissionsChange<User> val) {
        PermissionsChange<User> change;
        if (val != null) {
            change = val;
        } else {
            change = new PermissionsChange<>(user, permissionService.getAcl(user, safeBox));
        }
        change.update(perms, grant);
        return change;
    }

    @Put
    public Representation shareSafeBox(Representation entity) throws AccessDeniedException, AppException {
        // Unlike the other handlers, PUT has no root-box default: safeBoxId must be given.
        Integer boxId = ResourceUtil.idAttr(getRequest(), "safeBoxId");
        Box safeBox = boxService.loadSafeBox(boxId);
        User currentUser = currentUser();
        if (hasNotGrantPerms(currentUser, safeBox)) {
            throw new AccessDeniedException(Localized.msg("m:group.add.user.permission.denied", currentUser.getUsername(), currentUser.getId()), "You do not have permissions to modify permissions for Safe Box '" + safeBox.getName() + "'!");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> data = ResourceUtil.parseJSON(entity);
        List<Integer> userIdList = ResourceUtil.listOfIntsAttr(data, "ids");

        AccessCode<User> accessCode = getRequestAccessCode();
        try (DecryptedUserKeyPair<User> decryptedKeyPair = passwordManager.decryptUserKeyPair(accessCode)) {
            userIdList.stream()
                    .map(id -> userService.load(id))
                    .forEach(user -> {
                        // The three rights are added to the user's current permissions, so rights
                        // the user already holds are kept. A user who already has all three is
                        // granted the same set again and is still audited.
                        Permissions perms = permissionService.getPerms(user, safeBox)
                                .plus(Permissions.READ)
                                .plus(Permissions.SEC_READ)
                                .plus(Permissions.SHARE);
                        permissionService.grantPerms(user, safeBox, perms, decryptedKeyPair);
                        // Each newly shared user gets the box's default watch settings.
                        boxMetaService.initializeDefaultWatching(safeBox, user);
                        auditService.auditPermissions(AuditEventSafe.ADD_SAFEBOX_PERMISSIONS_FOR_USER, safeBox, user, perms);
                    });
        }
        usersPermissionResult(safeBox, currentUser);
        // One id gives the singular message; any other count, including zero, gives the plural
        // message with that count.
        if (userIdList.size() == 1) {
            messages.addSuccess("m:group.user.added");
        } else {
            messages.addSuccess(Localized.msg("m:group.users.added", userIdList.size()));
        }
        return jsonResult();
    }

    private void usersPermissionResult(Box box, User currentUser) {
        List<UserPermissions> permissions = permissionService.listPermissions(box);
        // Maps usertag id to the box's template. Collectors.toMap throws IllegalStateException if
        // two templates share a usertag id.
        final Map<Integer, PermissionTemplate> templates = permissionTemplateService.list(box.getId())
                .stream()
                .collect(Collectors.toMap(PermissionTemplate::getUsertagId, Function.identity()));
        boolean isRootBox = boxService.isRootBoxId(box.getId());

        if (isRootBox) { // Filter out users from other domains
            // On the root box, only holders from the caller's own domain are listed.
            permissions.removeIf(rights -> ValueUtil.isNotEqual(rights.getUser().getDomain(), currentUser.getDomain()));
        }

        List<PermissionResult> result = new ArrayList<>(permissions.size());

        Integer currentUserId = currentUser.getId();
        Permissions currentUserPerms = permissionService.getPerms(currentUser, box);
        boolean rootBoxWithoutPermsToEdit = rootBoxWithoutPermsToEdit(currentUser, isRootBox);
        for (UserPermissions info : permissions) {
            // A user is shown if they hold any direct, inherited or effective right.
            if (!info.getRights().hasAny() && !info.getInheritedRights().hasAny() && !info.getEffectiveRights().hasAny()) {
                continue; // do not display users with no permissions
            }
            final Permissions modifiablePermissions;
            final String unmodifiableReason;
            User user = info.getUser();
            Integer userId = user.getId();
            // The per-row modifiable set tells the client which bits it may offer to toggle.
            // Callers without grant rights, or root-box callers who are neither admin nor user
            // manager, get NONE on every row.
            if (currentUserPerms.canGrant() && !rootBoxWithoutPermsToEdit) {
                if (ValueUtil.isEqual(userId, currentUserId)) {
                    // The caller's own row gets a reduced set, which matches the POST handler's
                    // refusal to let users change some of their own rights.
                    modifiablePermissions = Permissions.ALL.minus(2).minus(8);
                    unmodifiableReason = null;
                } else if (isRootBox && !userService.hasValidKeyPair(user)) {
                    modifiablePermissions = Permissions.ALL.minus(1);
                    unmodifiableReason = "m:users.noAccessCode";
                } else {
                    modifiablePermissions = Permissions.ALL;
                    unmodifiableReason = null;
                }
            } else { // no grant rights => permissions can not be modified
                modifiablePermissions = Permissions.NONE;
                unmodifiableReason = null;
            }
            List<String> appliedTags = null;
            // Applied tags are computed only outside the root box; for the root box they stay
            // null.
            if (!isRootBox) {
                appliedTags = computeAppliedTags(info, templates);
            }

            PermissionResult data = convert(info, modifiablePermissions, appliedTags, isRootBox, unmodifiableReason);
            result.add(data);
        }
        // All rows are sorted the same way as the candidate list, by lower-cased full name under
        // the request collator.
        sortUserRights(result);
        putResult("safeBoxLevel", result);
        // Safe box details are returned only for requests not authenticated by the API login
        boolean apiReq = AuthUtil.wasAuthenticatedUsingApiLogin(getRequest());
        if (!apiReq) {
            // Adds the box's own details to the same JSON result.
            safeBoxResult(box, currentUser);
        }
    }

    /**
     * Returns the names of the user's tags that have a permission template on this box. It returns
     * null rather than an empty list when none match.
     */
    private List<String> computeAppliedTags(UserPermissions info, Map<Integer, PermissionTemplate> templates) {
        List<String> appliedTags = null;

        Collection<Usertag> usertags = usertagService.listUsertags(info.getUser());
        for (Usertag tag : usertags) {
            if (templates.containsKey(tag.getId())) {
                if (appliedTags == null) {
                    appliedTags = new ArrayList<>();
                }
                appliedTags.add(tag.getName());
            }
        }
        return appliedTags;
    }

    /**
     * Returns true only for the root box when the user is neither a configuration admin nor a user
     * manager. Other boxes always return false.
     */
    private boolean rootBoxWithoutPermsToEdit(User currentUser, boolean isRootBox) {
        if (!isRootBox) {
            return false;
        }
        return ValueUtil.isNotTrue(currentUser.getCfgAdmin()) && ValueUtil.isNotTrue(currentUser.getRoleUsermgr());
    }

    private PermissionResult convert(UserPermissions info, Permissions modifiablePermissions, List<String> appliedTags, boolean rootBox, String unmodifiableReason) {
        // Holder rows use the reduced full-name form, and the domain name is empty for users in
        // the caller's domain.
        return new PermissionResult(info, userService.makeFullName(info.getUser(), UserUtil.FullNameVariant.REDUCED),
                getDomainName(info.getUser()), modifiablePermissions, appliedTags, rootBox, unmodifiableReason);
    }

    private PermissionResult convert(User user, Collection<Integer> visibleDomains) {
        // The domain name is forced on when the candidates span more than one domain. Otherwise it
        // is shown only for users outside the caller's domain.
        return new PermissionResult(user, userService.makeFullName(user, UserUtil.FullNameVariant.REDUCED), getDomainName(user, visibleDomains.size() > 1));
    }

    private String getDomainName(User user) {
        return getDomainName(user, false);
    }

    // Empty name for users of the current user's domain, unless alwaysReturn is set
    private String getDomainName(User user, boolean alwaysReturn) {
        String domainName = "";
        // For example, with alwaysReturn false, a user in the caller's domain gets "" and a user
        // in another domain gets that domain's cached name.
        if (alwaysReturn || ValueUtil.isNotEqual(currentUser().getDomain(), user.getDomain())) {
            domainName = userService.getCachedUserDomain(user).getName();
        }
        return domainName;
    }

    private int compareUsers(Collator col, PermissionResult u1, PermissionResult u2) {
        // Both names are lower-cased before the collator compares them, so case does not affect
        // the order.
        return col.compare(u1.getFullName().toLowerCase(), u2.getFullName().toLowerCase());
    }

    private void sortUserRights(List<PermissionResult> users) {
        // collator() is called once per comparison rather than once per sort.
        users.sort((u1, u2) -> compareUsers(collator(), u1, u2));
    }

}
