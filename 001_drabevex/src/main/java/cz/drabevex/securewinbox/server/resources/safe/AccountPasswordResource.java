/*
 * Exposes an account's password history and password values, and lets users change the password.
 * OPTIONS lists the password changes with their dates and authors' reduced names. GET returns a
 * decrypted password, either the latest one or one picked by passwordId, after a read-permission
 * check and an audit entry. POST validates a new password against the form and, unless the request
 * carries "test", stores it, sends a notification, resets and then records access, and writes an
 * audit entry. Decryption and storage both use the access code that comes with the request.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.config.Config;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.beans.PasswordData;
import cz.drabevex.securewinbox.db.Transactional;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Password;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.ex.MissingAttributeException;
import cz.drabevex.securewinbox.forms.AccountPasswordForm;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.AuthUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.SafeUtil;
import cz.drabevex.securewinbox.utils.UserUtil.FullNameVariant;

import java.util.ArrayList;
import java.util.List;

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
public class AccountPasswordResource extends AbstractSafeResource implements Transactional {

    @Resource
    private PasswordManager<Integer, Integer, User> passwordManager;

    @Options
    public Representation listAccountPasswords() throws AppException {
        Integer accountId = ResourceUtil.idAttr(getRequest(), "accountId");
        SafeAccount account = accountService.loadAccount(accountId);
        // The permission check comes before anything is listed, so a user without read rights sees
        // no history at all.
        if (permissionService.getPerms(currentUser(), account).cannotRead()) {
            throw new AccessDeniedException("You do not have permissions to view record '" + account.getName() + "'!");
        }
        putResult("passwords", convert(accountService.listPasswordChanges(accountId)));
        if (!AuthUtil.wasAuthenticatedUsingApiLogin(getRequest())) {
            putResult("accountName", account.getName());
            currentPathResult(account);
        }
        return jsonResult();
    }

    @Get
    public Representation getPassword() throws AppException {
        // passwordId is optional here; null means the latest password, and the account can also be
        // found from passwordId alone.
        Integer passwordId = ResourceUtil.idAttr(getRequest(), "passwordId", null);
        SafeAccount account = resolveAccount(passwordId);
        if (permissionService.getPerms(currentUser(), account).cannotRead()) {
            throw new AccessDeniedException("You do not have permissions to view record '" + account.getName() + "'!");
        }
        // Records that are not accounts have no password, so the else branch returns an empty
        // string.
        if (SafeUtil.isAccount(account)) {
            boolean lastPassword;
            if (passwordId == null) {
                passwordId = accountService.getLastPasswordId(account.getId());
                lastPassword = true;
            } else {
                lastPassword = false;
            }
            // The box is looked up from the account id, and its id picks the box key that is
            // opened with the request's access code.
            Box safeBox = boxService.get(boxService.getBoxIdByAccountId(account.getId()));
            // The audit entry is written before decryption, so an attempt is logged even when
            // decryption then fails.
            auditService.audit(AuditEventSafe.GET_PASSWORD, safeBox, account);
            AccessCode<User> accessCode = getRequestAccessCode();
            putResult("password", passwordManager.getDecryptedPassword(account.getId(), passwordId,
                    passwordManager.loadBoxKey(safeBox.getId(), accessCode)));
            // Access is recorded only when the latest password is read; reading an older entry in
            // the history leaves the access metadata alone.
            if (lastPassword) {
                this.boxMetaService.setAccess(account, accessCode.getUser());
            }
        } else {
            putResult("password", "");
        }
        return jsonResult();
    }

    /**
     * An accountId attribute takes priority. Without one, the account is found through passwordId,
     * and a password with no account counts as a missing accountId.
     */
    protected SafeAccount resolveAccount(Integer passwordId) throws InvalidAttributeException {
        Integer accountId = ResourceUtil.idAttr(getRequest(), "accountId", null);
        if (accountId == null) {
            if (passwordId == null) {
                // Neither id is given, so the account cannot be found.
                throw new MissingAttributeException("passwordId");
            }
            accountId = boxService.getAccount(passwordId);
            if (accountId == null) {
                throw new MissingAttributeException("accountId");
            }
        }
        return accountService.loadAccount(accountId);
    }

    @Post
    public Representation changeAccountPassword(Representation entity) throws AppException {
        Integer accountId = ResourceUtil.idAttr(getRequest(), "accountId");
        SafeAccount account = accountService.loadAccount(accountId);
        if (permissionService.getPerms(currentUser(), account).cannotModify()) {
            throw new AccessDeniedException("You do not have permissions to modify record '" + account.getName() + "'!");
        }

        Config form = new AccountPasswordForm();
        validateForm(form, entity);
        // A "test" request only checks permissions and validates the form; nothing is stored.
        if (!ResourceUtil.hasParam(getReference(), "test")) {
            String newPassword = form.get("password");
            AccessCode<User> accessCode = getRequestAccessCode();
            accountService.changePassword(accountId, newPassword, accessCode);
            notificationService.notifyAccountChanged(account, true);
            // Access records are reset first, so after the change only the user who set the new
            // password is marked as having accessed it.
            boxMetaService.resetAccess(account);
            boxMetaService.setAccess(account, accessCode.getUser());
            // The audit uses the account's parent box, while getPassword finds the box through the
            // account-id lookup.
            Box safeBox = boxService.get(account.getParentId());
            auditService.audit(AuditEventSafe.CHANGE_PASSWORD, safeBox, account);
            messages.addSuccess("m:account.password.changed");
        }
        return jsonResult();
    }

    protected List<PasswordData> convert(List<Password> passwords) {
        List<PasswordData> passwordsData = new ArrayList<>();
        for (Password password : passwords) {
            // The author is shown by reduced full name, made from the username stored with each
            // password entry.
            String userName = userService.makeFullName(password.getUsername(), FullNameVariant.REDUCED);
            passwordsData.add(new PasswordData(password.getId(), password.getCreated(), userName));
        }
        return passwordsData;
    }

}
