/*
 * Manages which users can access a safe box and with what rights. GET lists users holding any
 * rights, OPTIONS lists users the box could still be shared with, POST applies a batch of
 * add/modify/delete ACL operations, and PUT gives a list of users read and share rights. Every
 * changing handler first requires grant permission, then validates the request's access code
 * through the password manager before calling permissionService. The root box has extra rules:
 * only config admins or user managers may edit its rights, nobody may be removed from it, and its
 * listings show only the current user's domain. Both GET and the write handlers reply with the
 * same user list, built by usersPermissionResult.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEvent;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.beans.UserRights;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
public class SafeBoxUsersResource extends AbstractSafeResource implements Transactional {

  /**
   * Used only to validate the request's access code before any grant or revoke.
   */
  @Resource private PasswordManager<Integer, Integer, User> passwordManager;

  @Get
  public Representation listUsersInGroup() throws AppException {
    Integer safeBoxId = ResourceUtil.idAttr(getRequest(), "safeBoxId", boxService.getRootBoxId());
    Box safeBox = boxService.loadSafeBox(safeBoxId);
    // Viewing the user list of the root box needs grant permission as well as read.
    if (permissionService.getPerms(currentUser(), safeBox).cannotRead()
        || (boxService.isRootBoxId(safeBoxId) && permissionService.getPerms(currentUser(), safeBox).cannotGrant()))
      throw new AccessDeniedException("You do not have permissions to view Safe Box '"
          + safeBox.getName() + "'!");
    usersPermissionResult(safeBox, currentUser());
    return jsonResult();
  }

  @Options
  public Representation listPossibleSafeBoxUsers() throws AppException {
    Integer safeBoxId = ResourceUtil.idAttr(getRequest(), "safeBoxId", boxService.getRootBoxId());
    Box safeBox = boxService.loadSafeBox(safeBoxId);
    if (permissionService.getPerms(currentUser(), safeBox).cannotGrant())
      throw new AccessDeniedException("You do not have permissions to grant access to Safe Box '"
              + safeBox.getName() + "'!");
    // Existing trustees are excluded below, so the list offers only users who can newly be added.
    Set<Integer> trustees = permissionService.listTrusteeUsersSet(safeBox);
    ReadOnlyDomain domain = userService.getUserDomain(currentUser());
    List<UserRightsData> result;
    // If the current user's domain has sharing disabled, the list is empty. Otherwise root-box
    // candidates come only from the user's own domain, and other boxes draw on every domain the
    // user is permitted to see.
    if (ValueUtil.isTrue(domain.getEnableSharing())) {
      Set<Integer> domains = boxService.isRootBoxId(safeBox.getId())
              ? Collections.singleton(domain.getId()) : domainService.permittedDomainSet(currentUser());
      // Candidates also exclude the current user and any user failing hasValidKeyPair, and are
      // sorted by lower-cased username with the collator.
      result = userService.list(domains, null, false).stream()
              .filter(user -> ValueUtil.isNotEqual(user.getId(), currentUserId()))
              .filter(user -> !trustees.contains(user.getId()))
              .filter(userService::hasValidKeyPair)
              .sorted((u1, u2) -> compareUsers(collator(), u1, u2))
              .map(this::convert)
              .collect(Collectors.toList());
    } else {
      result = Collections.emptyList();
    }
    putResult("users", result);
    return jsonResult();
  }

  @Post
  public Representation changeAssignedACL(Representation entity) throws AppException {
    Integer boxId = ResourceUtil.idAttr(getRequest(), "safeBoxId", boxService.getRootBoxId());
    Box safeBox = boxService.loadSafeBox(boxId);
    User currentUser = currentUser();
    if (hasNotGrantPerms(currentUser, safeBox))
      throw new AccessDeniedException(Localized.msg("m:group.change.permission.denied",
              new Object[]{currentUser.getUsername(), currentUser.getId()}),
              "You do not have permissions to modify permissions for Safe Box '" + safeBox.getName() + "'!");

    // Operations are folded in order into two disjoint sets, and the last operation for a user
    // decides whether they are deleted or modified. For [modify A, delete A], A ends up only in
    // deleteRights; for [delete A, add A], A ends up only in modifyRights.
    Map<String, Object> data = ResourceUtil.parseJSON(entity);
    List<Map<String, Object>> operations = ResourceUtil.listOfMapsAttr(data, "operations");
    Set<Integer> deleteRights = new HashSet<>();
    Map<Integer, UserRightsChange> modifyRights = new HashMap<>();
    for (Map<String, Object> operation : operations) {
      String type = ResourceUtil.stringAttr(operation, "op");
      Integer userId = ResourceUtil.idAttr(operation, "userId");
      User user = userService.load(userId);
      switch (type) {
        // "add" passes Permissions.NONE, which makes UserRightsChange.update reset the user's
        // explicit rights to their inherited rights.
        case "add":
          modifyRights.compute(user.getId(), (key, val)
                  -> updateRights(user, safeBox, Permissions.NONE, true, val));
          deleteRights.remove(user.getId());
          break;
        case "modify":
          String permStr = ResourceUtil.stringAttr(operation, "perm");
          boolean grant = ResourceUtil.boolAttr(operation, "grant");
          Permissions perms = Permissions.parse(permStr);
          // A permission string that parses to no ACL bits is rejected and stops the whole batch
          // before anything is applied.
          if (perms.getAcl() == 0)
            throw new InvalidAttributeException("Unknown ACL type: " + permStr);
          modifyRights.compute(user.getId(), (key, val)
                  -> updateRights(user, safeBox, perms, grant, val));
          deleteRights.remove(user.getId());
          break;
        case "delete":
          deleteRights.add(user.getId());
          modifyRights.remove(user.getId());
          break;
        // Unknown "op" values are skipped without error.
        default: // ignore
      }
    }
    // The access code is checked only after the whole batch has parsed, so a malformed operation
    // fails before the code is used.
    AccessCode<User> accessCode = getRequestAccessCode();
    passwordManager.checkAccessCode(accessCode);
    if (boxService.isRootBoxId(safeBox.getId())) {
      // The true argument is correct because this branch already knows the box is the root box.
      if (rootBoxWithoutPermsToEdit(accessCode.getUser(), true)) {
        throw new AccessDeniedException("You do not have permissions to edit User permissions in the root box!");
      }
      if (!deleteRights.isEmpty()) {
        throw new AccessDeniedException("User cannot be deleted from the root box!");
      }
    }
    // Revocations run before grants; no user is in both collections because each operation removes
    // the user from the other one.
    deleteRights.forEach(userId -> permissionService.revokePerms(userService.load(userId), safeBox, accessCode));
    modifyRights.values().forEach(change -> permissionService.grantPerms(
            change.getUser(), safeBox, change.getPerms(), accessCode));
    usersPermissionResult(safeBox, currentUser());
    auditService.audit(AuditEvent.SHARE_SAFEBOX, safeBox);
    messages.addSuccess("m:users.acl.modified");
    return jsonResult();
  }

  /**
   * Grant permission alone is not enough on the root box: the user must also be a config admin or
   * a user manager.
   */
  private boolean hasNotGrantPerms(User currentUser, Box safeBox) {
    return permissionService.getPerms(currentUser, safeBox).cannotGrant() ||
            rootBoxWithoutPermsToEdit(currentUser, boxService.isRootBoxId(safeBox.getId()));
  }

  /**
   * Used as the HashMap.compute remapper. The first operation for a user seeds the change from
   * their stored ACL, and later operations build on that. Example: stored explicit READ, then
   * modify SHARE with grant=true gives READ+SHARE, then modify READ with grant=false leaves SHARE.
   */
  private UserRightsChange updateRights(
      User user,
      Box safeBox,
      Permissions perms,
      boolean grant,
      UserRightsChange val
  ) {
    UserRightsChange change;
    if (val != null) {
      change = val;
    } else {
      change = new UserRightsChange(user, permissionService.getAcl(user, safeBox));
    }
    change.update(perms, grant);
    return change;
  }

  /**
   * Adds READ and SHARE on top of each listed user's current permissions, so existing rights are
   * kept. Unlike the other handlers, this one needs an explicit box id.
   */
  @Put
  public Representation shareSafeBox(Representation entity) throws AccessDeniedException, AppException {
    Integer boxId = ResourceUtil.idAttr(getRequest(), "safeBoxId");
    Box safeBox = boxService.loadSafeBox(boxId);
    User currentUser = currentUser();
    if (hasNotGrantPerms(currentUser, safeBox))
      throw new AccessDeniedException(Localized.msg("m:group.add.user.permission.denied",
              new Object[]{currentUser.getUsername(), currentUser.getId()}),
              "You do not have permissions to modify permissions for Safe Box '" + safeBox.getName() + "'!");

    Map<String, Object> data = ResourceUtil.parseJSON(entity);
    List<Integer> userIdList = ResourceUtil.listOfIntsAttr(data, "ids");
    AccessCode<User> accessCode = getRequestAccessCode();
    passwordManager.checkAccessCode(accessCode);
    userIdList.stream()
        .map(id -> userService.load(id))
        .forEach(user -> {
          Permissions perms = permissionService.getPerms(user, safeBox)
                  .plus(Permissions.READ).plus(Permissions.SHARE);
          permissionService.grantPerms(user, safeBox, perms, accessCode);
        });
    usersPermissionResult(safeBox, currentUser());
    auditService.audit(AuditEvent.SHARE_SAFEBOX, safeBox);
    // A single added user gets a fixed message; larger lists get a message carrying the count.
    if (userIdList.size() == 1) {
      messages.addSuccess("m:group.user.added");
    } else {
      messages.addSuccess(Localized.msg("m:group.users.added", new Object[]{userIdList.size()}));
    }
    return jsonResult();
  }

  /**
   * Builds the "safeBoxLevel" list shared by all handlers. Users with no explicit, inherited or
   * effective rights are dropped. Each row is marked modifiable only when the current user can
   * grant, the row is not the current user, and the root-box admin rule does not block editing.
   */
  private void usersPermissionResult(Box box, User currentUser) {
    List<UserRights> users = permissionService.listUsersRights(box);
    boolean isRootBox = boxService.isRootBoxId(box.getId());
    if (isRootBox) {
      // On the root box, users from other domains are removed from the shown list.
      users.removeIf(rights -> ValueUtil.isNotEqual(rights.getUser().getDomain(), currentUser.getDomain()));
    }
    sortUserRights(users);
    List<UserRightsData> result = new ArrayList<>(users.size());
    Integer currentUserId = currentUser.getId();
    Permissions perms = permissionService.getPerms(currentUser, box);
    boolean rootBoxWithoutPermsToEdit = rootBoxWithoutPermsToEdit(currentUser, isRootBox);
    for (UserRights info : users) {
      if (!info.getRights().hasAny()
              && !info.getInheritedRights().hasAny()
              && !info.getEffectiveRights().hasAny())
        continue;
      Integer userId = info.getUser().getId();
      UserRightsData data = convert(info,
              perms.canGrant()
                      && ValueUtil.isNotEqual(userId, currentUserId)
                      && !rootBoxWithoutPermsToEdit,
              isRootBox);
      result.add(data);
    }
    putResult("safeBoxLevel", result);
    safeBoxResult(box);
  }

  /**
   * Outside the root box, this always returns false. On the root box, it returns true unless the
   * user has the config-admin or user-manager flag set to true.
   */
  private boolean rootBoxWithoutPermsToEdit(User currentUser, boolean isRootBox) {
    if (!isRootBox) {
      return false;
    }
    return ValueUtil.isNotTrue(currentUser.getCfgAdmin()) && ValueUtil.isNotTrue(currentUser.getRoleUsermgr());
  }

  private UserRightsData convert(UserRights info, boolean canGrant, boolean rootBox) {
    return new UserRightsData(info, userService.makeFullName(info.getUser()),
        getDomainName(info.getUser()), canGrant, rootBox);
  }

  private UserRightsData convert(User user) {
    return new UserRightsData(user, userService.makeFullName(user), getDomainName(user));
  }

  /**
   * The domain name is filled in only for users from a different domain than the current user, and
   * is left empty for the user's own domain.
   */
  private String getDomainName(User user) {
    String domainName;
    if (ValueUtil.isNotEqual(currentUser().getDomain(), user.getDomain())) {
      domainName = userService.getUserDomain(user).getName();
    } else {
      domainName = "";
    }
    return domainName;
  }

  /**
   * Lower-casing before the collator compare makes the ordering ignore case on top of the
   * collator's own rules.
   */
  private int compareUsers(Collator col, User u1, User u2) {
    return col.compare(u1.getUsername().toLowerCase(), u2.getUsername().toLowerCase());
  }

  private void sortUserRights(List<UserRights> users) {
    users.sort((u1, u2) -> compareUsers(collator(), u1.getUser(), u2.getUser()));
  }

  /**
   * Collects the pending explicit permissions for one user during a POST batch. The inherited part
   * is fixed from the stored ACL, and null stored values count as NONE.
   */
  static class UserRightsChange {

    private final User user;
    private final Permissions inherited;
    private Permissions explicit;

    UserRightsChange(User user, Acl acl) {
      this.user = user;
      this.explicit = acl.getRights() != null ? Permissions.get(acl.getRights().intValue()) : Permissions.NONE;
      this.inherited = acl.getInheritedRights() != null
              ? Permissions.get(acl.getInheritedRights().intValue()) : Permissions.NONE;
    }

    void update(Permissions perms, boolean grant) {
      // An empty permission set works as a reset, replacing the explicit rights with the inherited
      // ones instead of adding or removing nothing.
      if (perms.hasNone()) {
        explicit = inherited;
      } else {
        if (grant) {
          explicit = explicit.plus(perms);
        } else {
          explicit = explicit.minus(perms);
        }
      }
    }

    User getUser() {
      return user;
    }

    Permissions getPerms() {
      return explicit;
    }
  }

  /**
   * The serializable row sent to the client for one user. The candidate constructor leaves all
   * rights strings empty and the row not modifiable, while the rights constructor prints the three
   * permission sets.
   */
  static class UserRightsData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer id;
    private final String fullName;
    private final String username;
    private final String domain;

    private final String inheritedRights;
    private final String effectiveRights;
    private final String rights;

    private final boolean modify;
    private final boolean rootbox;

    UserRightsData(User user, String fullName, String domain) {
      this.id = user.getId();
      this.username = user.getUsername();
      this.domain = domain;
      this.fullName = fullName;
      this.inheritedRights = "";
      this.effectiveRights = "";
      this.rights = "";
      this.modify = false;
      this.rootbox = false;
    }

    UserRightsData(UserRights userRights, String fullName, String domain, boolean modify, boolean rootbox) {
      User user = userRights.getUser();
      this.id = user.getId();
      this.username = user.getUsername();
      this.domain = domain;
      this.fullName = fullName;
      this.inheritedRights = userRights.getInheritedRights().print();
      this.effectiveRights = userRights.getEffectiveRights().print();
      this.rights = userRights.getRights().print();
      this.modify = modify;
      this.rootbox = rootbox;
    }

    public Integer getId() {
      return id;
    }

    public String getDomain() {
      return domain;
    }

    public String getUsername() {
      return username;
    }

    public String getFullName() {
      return fullName;
    }

    public String getInheritedRights() {
      return inheritedRights;
    }

    public String getEffectiveRights() {
      return effectiveRights;
    }

    public String getRights() {
      return rights;
    }

    public boolean isModify() {
      return modify;
    }

    /**
     * A row can be deleted only when it is modifiable, outside the root box, and either has no
     * inherited rights or has explicit rights of its own. Example: inherited rights printed as "R"
     * with empty explicit rights means not deletable.
     */
    public boolean isDeletable() {
      return modify && !rootbox && (ValueUtil.isEmpty(inheritedRights) || ValueUtil.isNotEmpty(rights));
    }
  }
}
