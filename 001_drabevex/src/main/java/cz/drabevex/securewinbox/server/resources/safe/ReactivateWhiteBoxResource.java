/*
 * Lets the current user reactivate their own white box with the access code taken from the
 * request. The white box service does the work, then an audit entry with the user's reduced full
 * name and a success message follow.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.UserUtil.FullNameVariant;

import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
public class ReactivateWhiteBoxResource extends AbstractSafeResource implements Transactional {

    @Post
    public Representation activateWhiteBox() throws AppException {
        AccessCode<User> accessCode = getRequestAccessCode();
        // The audit entry and message are written only after reactivation returns without an
        // exception.
        whiteBoxService.reactivateWhiteBox(accessCode);
        auditService.audit(AuditEventSafe.WHITE_ENVELOPE_REACTIVATE, userService.makeFullName(currentUser(), FullNameVariant.REDUCED));
        messages.addSuccess("m:whitebox.reactivated");

        return jsonResult();
    }
}
