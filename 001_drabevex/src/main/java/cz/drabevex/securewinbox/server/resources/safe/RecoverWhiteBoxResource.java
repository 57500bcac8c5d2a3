/*
 * Recovers another user's white box using access codes from several officers. It loads the target
 * by the userId attribute and collects officer codes from the body within the caller's domain. It
 * passes both to the user service, then audits the target's name with a description of the
 * officers and adds a success message.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.UserUtil.FullNameVariant;

import java.util.List;

import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
public class RecoverWhiteBoxResource extends AbstractSafeResource {

    @Post
    public Representation openWhiteBox(Representation entity) throws AppException {
        Integer userId = ResourceUtil.idAttr(getRequest(), "userId");

        User whiteUser = userService.load(userId);
        ReadOnlyDomain domain = userService.getUserDomain(currentUser());

        List<AccessCode<User>> whiteAdmins = getWhiteAdmins(entity, domain);

        // Recovery is delegated wholly to the user service; the audit and success message follow
        // only if it returns normally.
        userService.recoverWhiteBox(whiteUser, whiteAdmins);
        auditService.audit(AuditEventSafe.WHITE_ENVELOPE_RECOVER, userService.makeFullName(whiteUser, FullNameVariant.REDUCED), createAdminsDescription(whiteAdmins));
        messages.addSuccess("m:whitebox.recovered");

        return jsonResult();
    }
}
