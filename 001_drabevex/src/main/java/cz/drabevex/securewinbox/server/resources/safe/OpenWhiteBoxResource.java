/*
 * Opens another user's white box using access codes from several security officers, and checks
 * each officer's code on its own. The POST handler loads the target user and gathers the officers'
 * codes from the body within the caller's domain. It refuses if the target is among the officers,
 * then has the password manager open the box, notifies, audits and adds a success message. The
 * OPTIONS handler validates one officer's code at a time, chosen by index, so a form can flag a
 * bad entry by field name before submitting.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.ex.InvalidAccessCodeException;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.UserUtil.FullNameVariant;

import java.util.List;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
public class OpenWhiteBoxResource extends AbstractSafeResource {

    @Resource
    private PasswordManager<Integer, Integer, User> passwordManager;

    @Post
    public Representation openWhiteBox(Representation entity) throws AppException {
        Integer userId = ResourceUtil.idAttr(getRequest(), "userId");

        User whiteUser = userService.load(userId);
        ReadOnlyDomain domain = userService.getUserDomain(currentUser());

        List<AccessCode<User>> whiteAdmins = getWhiteAdmins(entity, domain);
        // A user may not serve as an officer for their own white box. Each code's user is compared
        // with the target, and the first match fails the request.
        for (AccessCode<User> wac : whiteAdmins) {
            if (userService.sameUser(whiteUser, wac.getUser()))
                throw new AppValidationException("User " + domain.getName() + "/" + whiteUser.getUsername() + " cannot open White Envelope as Security Officer");
        }

        passwordManager.openWhiteBox(whiteUser, whiteAdmins);
        notificationService.notifyWhiteBoxOpened(whiteUser);
        auditService.audit(AuditEventSafe.WHITE_ENVELOPE_OPEN, userService.makeFullName(whiteUser, FullNameVariant.REDUCED), createAdminsDescription(whiteAdmins));
        messages.addSuccess("m:whitebox.opened");

        return jsonResult();
    }

    @Options
    public Representation checkAdminCode() throws  AppException {
        Integer index = ResourceUtil.intAttr(getRequest(), "index");

        User whiteAdmin;
        // An index up to 1 checks the caller's own code. Higher indexes look up the named user in
        // the caller's domain, so index 2 with username x checks user x.
        if (index > 1) {
            String username = ResourceUtil.stringAttr(getRequest(), "username", "");
            ReadOnlyDomain domain = userService.getUserDomain(currentUser());
            whiteAdmin = userService.getByUsername(domain.getId(), username);
            // The field key is username plus the index, for example username3, so the client can
            // attach the error to the matching input.
            if (whiteAdmin == null)
                throw new AppValidationException("username" + index,
                        Localized.msg("m:errors.user.not.found", new Object[]{domain.getName(), username}), "User not found: " + domain.getName() + "/" + username);
        } else {
            whiteAdmin = currentUser();
        }
        // The code comes from the request header via accessCodeHeader(), paired with the resolved
        // user.
        AccessCode<User> accessCode = new AccessCode<>(whiteAdmin, accessCodeHeader());
        try {
            passwordManager.checkAccessCode(accessCode);
        } catch (InvalidAccessCodeException e) {
            // An invalid code is reported as a validation error on field accessCode plus the
            // index, rather than propagated as InvalidAccessCodeException.
            throw new AppValidationException("accessCode" + index, "m:AccessCodeValidator.invalid.password", "invalid access code");
        }
        return jsonResult();
    }
}
