/*
 * Moves one record of the current user into that user's own white box. The POST handler resolves
 * the record from the accountId attribute. It rejects the move if the white box already holds a
 * record of the same name, or if the caller lacks delete rights on the record. Only when the
 * request carries no test query parameter does it perform the move, the notification, the audit
 * and the success message.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.services.BoxRecordService;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.SafeUtil;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
public class MoveToWhiteBoxResource extends AbstractSafeResource implements Transactional {

    @Resource
    private BoxRecordService boxRecordService;

    @Post
    public Representation moveToWhiteBox() throws AppException {
        User whiteUser = currentUser();
        SafeAccount account = resolveAccount();
        Box whiteBox = userService.getWhiteBoxForUser(whiteUser);
        // The name clash is checked inside the destination white box by record name. A match
        // aborts with a localized validation error naming the box, the record and its record type.
        if (accountService.exists(whiteBox.getId(), account.getName()))
            throw new AppValidationException(Localized.msg("m:account.move.duplicate", new Object[]{whiteBox.getName(), account.getName(),
                    SafeUtil.recordType(account).localized()}),
                    "name conflict");

        // Moving is gated on delete rights on the record itself; no right in the white box is
        // checked here.
        if (permissionService.getPerms(currentUser(), account).cannotDelete())
            throw new AccessDeniedException("m:account.move.denied",
                    "You do not have permissions to move record");

        // With a test parameter the request runs only the checks above and returns the JSON
        // result, without reading the access code or changing anything.
        if (!ResourceUtil.hasParam(getReference(), "test")) {
            AccessCode<User> accessCode = getRequestAccessCode();
            // The source box is captured before the move so the notification can name where the
            // record came from.
            Box srcBox = boxService.loadSafeBox(account.getParentId());
            boxRecordService.move(account, whiteBox, accessCode);
            notificationService.notifyAccountMoved(account, srcBox, whiteBox);
            auditService.audit(AuditEventSafe.MOVE_ACCOUNT_TO_WHITE_ENVELOPE, whiteBox, account);
            messages.addSuccess(Localized.msg("m:account.move.to.whitebox.success",
                    new Object[]{account.getName(), SafeUtil.recordType(account).localizedStart()}));
        }

        return jsonResult();
    }

    /**
     * Protected, so a subclass can resolve the record another way. Here it reads accountId from
     * the request and loads the record through the account service.
     */
    protected SafeAccount resolveAccount() throws InvalidAttributeException {
        Integer accountId = ResourceUtil.idAttr(getRequest(), "accountId");
        return accountService.loadAccount(accountId);
    }
}
