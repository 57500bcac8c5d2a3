/*
 * Closes another user's unlocked white box through a Restlet POST. It reads the userId attribute,
 * loads that user, has the user service close the box, writes an audit entry naming the acting
 * user and the target's reduced full name, and queues a success message before returning the JSON
 * result.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.UserUtil.FullNameVariant;

import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
public class CloseWhiteBoxResource extends AbstractSafeResource {

    @Post
    public Representation closeWhiteBox() throws AppException {
        Integer userId = ResourceUtil.idAttr(getRequest(), "userId");

        User whiteUser = userService.load(userId);
        // Closing runs before the audit, so an exception thrown here skips both the audit entry
        // and the success message.
        userService.closeUnlockedWhiteBox(whiteUser);
        auditService.audit(AuditEventSafe.WHITE_ENVELOPE_CLOSE, currentUser(), userService.makeFullName(whiteUser, FullNameVariant.REDUCED));
        messages.addSuccess("m:whitebox.closed");

        return jsonResult();
    }
}
