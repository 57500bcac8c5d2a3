/*
 * Handles the REST endpoints for reading, creating, editing and deleting safe boxes and safe box
 * groups. GET/OPTIONS show a box or list children, POST creates under a parent group, PUT edits a
 * box in place, and DELETE removes one. Each handler follows the same order: resolve the id, load
 * the stored box, check the current user's permissions, change data, then audit, notify and fill
 * the JSON result built up through the inherited putResult/jsonResult helpers. POST and PUT skip
 * everything after the permission checks when the request carries a "test" parameter, so clients
 * can validate without saving. The bean is prototype-scoped, so the container creates a new
 * instance each time it is looked up.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.pojos.SafeBox;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.forms.SafeBoxForm;
import cz.drabevex.securewinbox.utils.AuthUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SafeBoxResource extends AbstractSafeBoxResource implements Transactional {

  @Get
  @Options
  public Representation safeBoxes() throws AppException {
    // A missing "safeBoxId" attribute falls back to the root box id, so the bare collection URL
    // takes the else branch and lists the top level.
    Integer safeBoxId = ResourceUtil.idAttr(getRequest(), "safeBoxId", boxService.getRootBoxId());
    if (ValueUtil.isNotEqual(safeBoxId, boxService.getRootBoxId())) {
      Box safeBox = boxService.loadSafeBox(safeBoxId);
      // Only groups list their children and record the last visited page. A plain box gets just an
      // access check, and both cases then return the box itself under "safebox".
      if (safeBox.getType() == BoxType.SAFEGROUP) {
        checkSafeGroupAccess(safeBox);
        listSafeBoxes(safeBoxId);
        saveLastPage(safeBox);
      } else {
        checkSafeBoxAccess(safeBox);
      }
      putResult("safebox", convertSingle(safeBox, currentUser()));
    } else {
      listSafeBoxes(safeBoxId);
      // The root view is saved as a null last page rather than as a box.
      saveLastPage(null);
    }
    return jsonResult();
  }

  @Post
  public Representation createSafeBox(Representation entity) throws AppException {
    // With no id in the path, new boxes go directly under the root box.
    Integer parentId = ResourceUtil.idAttr(getRequest(), "safeBoxId", boxService.getRootBoxId());
    Box parentSafeBox = boxService.loadSafeGroup(parentId);
    Config form = new SafeBoxForm();
    validateForm(form, entity);
    SafeBox safeBox = safeBoxFromForm(form);
    safeBox.setParentId(parentId);

    Permissions perms = permissionService.getPerms(currentUser(), parentSafeBox);
    // The read check is waived for the root box, so creating at top level depends only on the
    // create and create-private permissions below.
    if (!boxService.isRootBoxId(parentSafeBox.getId()) && perms.cannotRead())
      throw new AccessDeniedException("You do not have permissions to view Safe Box Group '"
              + parentSafeBox.getName() + "'!");
    // Shared boxes need create permission on the parent. Private boxes are allowed only directly
    // under the root and with create-private permission, so a private box under group 5 is refused
    // whatever the user's permissions there.
    if (ValueUtil.isNotTrue(safeBox.getPrivateBox()) && perms.cannotCreate())
      throw new AccessDeniedException("You do not have permissions to create Safe Box '"
              + safeBox.getName() + "'!");
    if (ValueUtil.isTrue(safeBox.getPrivateBox())
            && (!boxService.isRootBoxId(parentSafeBox.getId()) || perms.cannotCreatePrivate()))
      throw new AccessDeniedException("You do not have permissions to create private Safe Box '"
              + safeBox.getName() + "'!");

    // When the "test" parameter is present, validation and permission checks have already run and
    // an empty result is returned with nothing saved.
    if (!ResourceUtil.hasParam(getReference(), "test")) {
      AccessCode<User> accessCode = getRequestAccessCode();
      boxService.saveSafeBox(safeBox, accessCode);
      auditService.audit(AuditEventSafe.CREATE_SAFEBOX, safeBox);
      // The "watchMyBoxes" property defaults to true, so a user who never set it starts watching
      // each box they create.
      if (userPropertiesService.getBooleanProperty(accessCode.getUser(), "watchMyBoxes", true)) {
        boxMetaService.startWatch(safeBox, accessCode.getUser());
      }
      addBoxSuccess(safeBox, "created");
      // Clients authenticated through API login get only the new id and messages, without the
      // refreshed listing.
      if (!AuthUtil.wasAuthenticatedUsingApiLogin(getRequest())) {
        listSafeBoxes(safeBox.getParentId());
      }
      putResult("id", safeBox.getId());
    }
    return jsonResult();
  }

  @Put
  public Representation saveSafeBox(Representation entity) throws AppException {
    // No root fallback here: editing needs an explicit box id.
    Integer safeBoxId = ResourceUtil.idAttr(getRequest(), "safeBoxId");
    Box origSafeBox = boxService.loadSafeBox(safeBoxId);
    Config form = new SafeBoxForm();
    validateForm(form, entity);
    SafeBox safeBox = safeBoxFromForm(form);
    safeBox.setId(safeBoxId);
    // The parent is copied from the stored box, so a PUT cannot move a box to another group.
    safeBox.setParentId(origSafeBox.getParentId());

    Permissions perms = permissionService.getPerms(currentUser(), safeBox);
    if (perms.cannotModify())
      throw new AccessDeniedException("You do not have permissions to modify safe box '"
              + safeBox.getName() + "'!");

    boolean isPrivate = ValueUtil.isTrue(safeBox.getPrivateBox());
    boolean origIsPrivate = ValueUtil.isTrue(origSafeBox.getPrivateBox());
    // The extra checks run only when the private flag changes. Making a box shared needs create
    // permission on the parent plus grant on the box. Making it private additionally requires the
    // parent to be the root and create-private permission there.
    if (origIsPrivate != isPrivate) {
      Permissions rootPerms = permissionService.getParentPerms(currentUser(), safeBox);
      if (!isPrivate && (rootPerms.cannotCreate() || perms.cannotGrant()))
        throw new AccessDeniedException("You do not have permissions to change private Safe Box '"
                + safeBox.getName() + "' to non-private!");
      if (isPrivate && (!boxService.isRootBoxId(safeBox.getParentId())
              || rootPerms.cannotCreatePrivate() || perms.cannotGrant()))
        throw new AccessDeniedException("You do not have permissions to change shared Safe Box '"
                        + safeBox.getName() + "' to private!");
    }

    if (!ResourceUtil.hasParam(getReference(), "test")) {
      AccessCode<User> accessCode = getRequestAccessCode();
      boxService.saveSafeBox(safeBox, accessCode);
      notificationService.notifySafeBoxChanged(safeBox, origSafeBox);
      auditService.audit(AuditEventSafe.EDIT_SAFEBOX, safeBox);
      addBoxSuccess(safeBox, "saved");
      if (!AuthUtil.wasAuthenticatedUsingApiLogin(getRequest())) {
        // The box is reloaded after the save so that the result reflects the stored state.
        Box safebox = boxService.get(safeBoxId);
        currentSafeBoxResult(safebox);
        currentPathResult(safebox);
        // The type is taken from the box as it was before the edit.
        if (origSafeBox.getType() == BoxType.SAFEBOX_GROUP) {
          putResult("safeboxes", convert(boxService.listByUser(currentUser(), safeBox)));
        }
      }
    }
    return jsonResult();
  }

  /**
   * Builds an unsaved box owned by the current user from the validated form. A blank password
   * pattern becomes null, and BoxType.valueOf throws if "type" names no enum constant.
   */
  private SafeBox safeBoxFromForm(Config form) {
    String name = form.get("name");
    String pattern = ValueUtil.trimToNull(form.get("passwordPattern"));
    boolean privateSafeBox = form.getBoolean("privateBox");
    SafeBox safeBox = new SafeBox(name, pattern, currentUser(), privateSafeBox);
    safeBox.setType(BoxType.valueOf(form.get("type")));
    return safeBox;
  }

  @Delete
  public Representation deleteSafeBox() throws AppException {
    Integer safeBoxId = ResourceUtil.idAttr(getRequest(), "safeBoxId");
    // The box is loaded before deletion so that notification, audit and the success message can
    // still use its name and parent afterwards.
    Box safeBox = boxService.loadSafeBox(safeBoxId);
    // Deletion requires delete permission on the box itself, and unlike POST and PUT there is no
    // "test" dry-run path.
    if (permissionService.getPerms(currentUser(), safeBox).cannotDelete())
      throw new AccessDeniedException("m:safebox.delete.denied", "You do not have permissions to delete Safe Box");
    boxService.delete(safeBoxId, currentUser());
    notificationService.notifySafeBoxDeleted(safeBox);
    auditService.audit(AuditEventSafe.DELETE_SAFEBOX, safeBox);
    addBoxSuccess(safeBox, "deleted");
    if (!AuthUtil.wasAuthenticatedUsingApiLogin(getRequest())) {
      listSafeBoxes(safeBox.getParentId());
    }
    return jsonResult();
  }
}
