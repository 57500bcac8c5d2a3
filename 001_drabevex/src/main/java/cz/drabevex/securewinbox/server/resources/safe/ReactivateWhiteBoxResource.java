package cz.drabevex.securewinbox.server.resources.safe;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import cz.drabevex.logging.AuditEvent;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;

import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
public class ReactivateWhiteBoxResource extends AbstractSafeResource implements Transactional {

    @Post
    public Representation activateWhiteBox() throws AppException {
        // Only the request's access code is passed on; no user id is read from the URL, and the
        // audit names the caller.
        AccessCode<User> accessCode = getRequestAccessCode();
        boxService.reactivateWhiteBox(accessCode);
        auditService.audit(AuditEvent.WHITE_ENVELOPE_REACTIVATE, userService.makeFullName(currentUser()));
        messages.addSuccess("m:whitebox.reactivated");

        return jsonResult();
    }
}
