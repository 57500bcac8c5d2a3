/*
 * Moves a safe account into a different safe box. A GET or OPTIONS request lists the boxes the
 * user may target, and a POST performs the move. The listing shows the boxes under an optional
 * parentId where the user has read and create rights, minus the account's current box, and returns
 * that parent's own parent so the client can go up a level. The move checks, in order, that the
 * target is a safe box, that the name is free there, and that the user may create in the target
 * and move the account. Only then does it move, notify, audit and report success, unless a "test"
 * parameter asks for the checks alone.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.services.BoxRecordService;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.SafeUtil;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class AccountMoveResource extends AbstractSafeBoxResource implements Transactional {

    @Resource
    private BoxRecordService boxRecordService;

    @Get
    @Options
    public Representation listTargetBoxes(Representation entity) throws AppException {
        SafeAccount account = resolveAccount();
        Map<String, Object> data = ResourceUtil.parseJSON(entity);
        // Without a parentId the default is null, which is passed straight to loadSafeBox for the
        // listing.
        Integer destParentId = ResourceUtil.idAttr(data, "parentId", null);
        listSafeBoxes(destParentId, account.getParentId());
        // The grandparent id is returned only for a valid parent id, so a client at the top level
        // gets no parentId.
        if (ValueUtil.isValidID(destParentId)) {
            Box destSafeBox = boxService.loadSafeBox(destParentId);
            putResult("parentId", destSafeBox.getParentId());
        }
        return jsonResult();
    }

    @Post
    public Representation moveAccount(Representation entity) throws AppException {
        Map<String, Object> data = ResourceUtil.parseJSON(entity);
        SafeAccount account = resolveAccount();
        Box destSafeBox = resolveDestSafeBox(data);
        // Checks for a name clash first, so a duplicate is reported as a validation error before
        // any permission error.
        if (accountService.exists(destSafeBox.getId(), account.getName())) {
            throw new AppValidationException(
                    Localized.msg("m:account.move.duplicate", destSafeBox.getName(), account.getName(),
                            SafeUtil.recordType(account).localized()),
                    "name conflict");
        }
        // Both rights are needed: create on the target box and move on the account itself. Missing
        // either one denies the move.
        if (permissionService.getPerms(currentUser(), destSafeBox).cannotCreate()
                || permissionService.getPerms(currentUser(), account).cannotMove()) {
            throw new AccessDeniedException("m:account.move.denied", "You do not have permissions to move account");
        }
        // With "test" in the query, every check above still runs, but nothing changes and the
        // response is an empty JSON result.
        if (!ResourceUtil.hasParam(getReference(), "test")) {
            AccessCode<User> accessCode = getRequestAccessCode();
            // The source box is taken from the account's parent before the move, so the
            // notification can name the box the account came from.
            Box srcSafeBox = boxService.loadSafeBox(account.getParentId());
            boxRecordService.move(account, destSafeBox, accessCode);
            notificationService.notifyAccountMoved(account, srcSafeBox, destSafeBox);
            auditService.audit(AuditEventSafe.MOVE_RECORD, destSafeBox, account);
            messages.addSuccess(Localized.msg("m:account.move.success", account.getName(), destSafeBox.getName(),
                SafeUtil.recordType(account).localizedStart())
            );

        }
        return jsonResult();
    }

    private SafeAccount resolveAccount() throws InvalidAttributeException {
        Integer accountId = ResourceUtil.idAttr(getRequest(), "accountId");
        return accountService.loadAccount(accountId);
    }

    private Box resolveDestSafeBox(Map<String, Object> data) throws InvalidAttributeException, AppValidationException {
        Integer destSafeBoxId = ResourceUtil.idAttr(data, "destSafeBoxId");
        Box destSafeBox = boxService.loadSafeBox(destSafeBoxId);
        // Only boxes of type SAFEBOX are valid targets; an id that points at any other box type is
        // rejected.
        if (destSafeBox.getType() != BoxType.SAFEBOX) {
            throw new AppValidationException("Target destination is not a Safe Box");
        }
        return destSafeBox;
    }

    private void listSafeBoxes(Integer destParentId, Integer safeBoxId) {
        Box destParent = boxService.loadSafeBox(destParentId);
        List<Box> safeBoxes = boxService.listByUser(currentUser(), destParent, Permissions.READ_AND_CREATE);
        // Leaves out the account's current box, so moving the account to where it already is never
        // shows up as a choice.
        safeBoxes.removeIf(box -> ValueUtil.isEqual(safeBoxId, box.getId()));
        putResult("safeboxes", convert(safeBoxes));
    }
}
