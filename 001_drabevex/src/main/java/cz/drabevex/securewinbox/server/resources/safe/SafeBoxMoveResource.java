/*
 * Lets the caller move a safe box under another safe group. The OPTIONS handler lists allowed
 * destinations: the root plus boxes the caller can read and create in. From these it removes the
 * current parent, every SAFEBOX-type box, and non-private targets when the moved box is private.
 * The POST handler reads the destination from the JSON body, defaulting to the root, and checks
 * move rights on the box and create rights on the destination. Unless a test parameter is present,
 * it then performs the move, notification, audit and result update.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.List;
import java.util.Map;

import org.restlet.representation.Representation;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
public class SafeBoxMoveResource extends AbstractSafeBoxResource implements Transactional {

    @Options
    public Representation targetSafeBoxes() throws AppException {
        Integer safeBoxId = ResourceUtil.idAttr(getRequest(), "safeBoxId");
        Box safeBox = boxService.loadSafeBox(safeBoxId);
        Box rootSafeBox = boxService.getRootSafeBox();
        List<Box> safeBoxes = boxService.listByUser(currentUser(), rootSafeBox, Permissions.READ_AND_CREATE);
        // The root is inserted first so it heads the list. It still passes through the filters
        // below, so it drops out when it is already the parent.
        safeBoxes.add(0, rootSafeBox);
        // The current parent is removed, since moving there changes nothing, and every box of type
        // SAFEBOX is dropped.
        safeBoxes.removeIf(box -> ValueUtil.isEqual(box.getId(), safeBox.getParentId()) || box.getType() == BoxType.SAFEBOX);
        // A private safe box may only go under a private target. For a private box, a target whose
        // privateBox is null or false is removed; a non-private box keeps every target.
        safeBoxes.removeIf(box -> ValueUtil.isNotTrue(box.getPrivateBox()) && ValueUtil.isTrue(safeBox.getPrivateBox()));
        putResult("safeboxes", convert(safeBoxes));
        return jsonResult();
    }

    @Post
    public Representation moveSafeBox(Representation entity) throws AppException {
        Integer safeBoxId = ResourceUtil.idAttr(getRequest(), "safeBoxId");
        Map<String, Object> data = ResourceUtil.parseJSON(entity);
        // When the body has no destSafeBoxId, the root box id is used, so the box moves to the
        // root.
        Integer destBoxId = ResourceUtil.idAttr(data, "destSafeBoxId", boxService.getRootBoxId());

        Box safeBox = boxService.loadSafeBox(safeBoxId);
        Box destBox = boxService.loadSafeGroup(destBoxId);

        // Both rights are required: move on the source box and create on the destination. If
        // either is missing, the request fails with an AccessDeniedException whose localized
        // message carries both names and ids.
        if (permissionService.getPerms(currentUser(), safeBox).cannotMove() ||
                permissionService.getPerms(currentUser(), destBox).cannotCreate())
            throw new AccessDeniedException(Localized.msg("m:safebox.move.denied", new Object[]{destBox.getName(), safeBox.getName(), destBox.getId(), safeBox.getId()}),
                    "You do not have permissions to move Safe Box!");

        // A test parameter stops after the permission checks, so a client can validate a move
        // without the access code being read or anything changing.
        if (!ResourceUtil.hasParam(getReference(), "test")) {
            AccessCode<User> accessCode = getRequestAccessCode();
            boxService.moveSafeBox(safeBox, destBox, accessCode);
            notificationService.notifySafeBoxMoved(safeBox, destBox);
            auditService.auditMove(AuditEventSafe.MOVE_SAFEBOX, safeBox, destBox);
            safeBoxResult(safeBox);
            messages.addSuccess(Localized.msg("m:safeBox.move.success", new Object[]{safeBox.getName(), destBox.getName(), safeBox.getId(), destBox.getId()}));
        }

        return jsonResult();
    }
}
