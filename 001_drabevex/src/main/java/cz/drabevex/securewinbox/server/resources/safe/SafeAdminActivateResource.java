/*
 * Activates pending safe administrators with the current user's decrypted key pair. The POST
 * handler decrypts the caller's key pair from the request access code. For each user waiting for
 * automatic sharing, it re-grants that user's existing permissions on the root safe box. It then
 * shares any safe box keys still missing from ACLs listed for the caller.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.DecryptedUserKeyPair;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.UserUtil.FullNameVariant;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
public class SafeAdminActivateResource extends AbstractSafeResource {

    @Resource
    private PasswordManager<Integer, Integer, User> passwordManager;

    @Post
    public Representation activateSafeAdmins() {
        AccessCode<User> accessCode = getRequestAccessCode();
        // try-with-resources closes the decrypted key pair when the block exits, whether both
        // loops finish or one throws.
        try (DecryptedUserKeyPair<User> keyPair = passwordManager.decryptUserKeyPair(accessCode)) {
            boxService.listWaitingAutoShareUsers(currentUser()).forEach(user -> {
                Box root = boxService.getRootSafeBox();
                // The user's current root permissions are read and passed back to grantPerms, so
                // the grant keeps the same permission set while supplying the key pair.
                Permissions perms = permissionService.getPerms(user, root);
                auditService.audit(AuditEventSafe.ACTIVATE_SAFE_ADMIN, userService.makeFullName(user, FullNameVariant.REDUCED));
                permissionService.grantPerms(user, root, perms, keyPair);
            });
            boxService.listAclsWithoutKeys(currentUser())
                      .forEach(acl -> permissionService.shareMissingSafeBoxKey(acl, keyPair));
        }
        // The success message is added even when both lists were empty.
        messages.addSuccess("m:safe.admins.activated");
        return jsonResult();
    }
}
