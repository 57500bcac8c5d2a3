/*
 * Serves a REST resource for administering user accounts: listing, searching and CSV export,
 * creating or editing a single user, deleting one user, and bulk actions on a list of user ids.
 * Each handler checks the caller's roles or manageable domains, then delegates storage, key
 * handling, invitations and license checks to injected services. Listing runs in a fixed order:
 * resolve the domain scope, load users, convert them to UserData with derived flags, drop rows
 * with UserFilter, and sort with UserResultComparator. Saving builds a User from the submitted
 * form, validates licenses and access codes, saves, writes audit events for role changes and then
 * returns the refreshed list.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventAdministration;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.DecryptedUserKeyPair;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.api.PasswordEntropyService;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.beans.AgregatedUserUsertags;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.beans.UserData;
import cz.drabevex.securewinbox.config.enums.UserInviteMode;
import cz.drabevex.securewinbox.db.pojos.SafeUser;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.ExtApp;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.ex.InvalidParamException;
import cz.drabevex.securewinbox.forms.UserForm;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.services.AuditService;
import cz.drabevex.securewinbox.services.BanService;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.DomainSet;
import cz.drabevex.securewinbox.services.ExtAppService;
import cz.drabevex.securewinbox.services.LicenseService;
import cz.drabevex.securewinbox.services.UserManagementService;
import cz.drabevex.securewinbox.services.UsertagService;
import cz.drabevex.securewinbox.utils.AuthUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.UserUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.restlet.util.Series;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.comparator.NullSafeComparator;

@Component
@Scope("prototype")
public class UserManagementResource extends APIResourceBase {

    @Resource
    private UserManagementService userManagementService;
    @Resource
    private DomainService domainService;
    @Resource
    protected LicenseService licenseService;
    @Resource
    protected AuditService auditService;
    @Resource
    private PasswordManager<Integer, Integer, User> passwordManager;
    @Resource
    private UsertagService usertagService;
    @Resource
    private BanService banService;
    @Resource
    private ExtAppService extAppService;
    @Resource
    private PasswordEntropyService passwordEntropyService;

    /**
     * Requires the user-admin or the SWB-admin role. With op=search the domain parameter is
     * ignored and the query string is matched across all manageable domains. Any other op lists
     * the resolved domain, which defaults to "System". The filter and sort are applied before the
     * export branch, so the CSV holds the same rows and order as the JSON list. For an unknown or
     * unmanageable domain name, resolveDomain yields null, and the list widens to every domain
     * manageable from the caller's own domain.
     */
    @Get
    public Representation listUsers() throws InvalidParamException {
        Series<?> params = ResourceUtil.parseParams(getReference());
        User currentUser = currentUser();
        if (!SwbRole.isUserAdmin(currentUser) && !SwbRole.isSwbAdmin(currentUser)) {
            throw new AccessDeniedException("You do not have permissions to view users");
        }
        UserFilter filter = userFilter(params);
        String domainName = ResourceUtil.stringParam(params, "domain", "System").trim();
        String op = ResourceUtil.stringParam(params, "op", "");
        String queryStr = ResourceUtil.stringParam(params, "query", "");
        boolean hideDomainIfSingle = ResourceUtil.boolParam(params, "hideDomainIfSingle", false);

        Integer domainId = resolveDomain(currentUser, domainName);
        List<UserData> userList;
        if ("search".equals(op)) {
            userList = findUsers(filter, queryStr, hideDomainIfSingle);
        } else {
            userList = listVisibleUsers(domainId, filter, null, hideDomainIfSingle);
        }
        sortUsers(userList);

        if ("export".equals(op)) {
            return downloadCsv(userList, "secureanybox-users.csv");
        }

        putResult("users", userList);
        // The remaining license count is sent with each JSON list so the client can show it next
        // to the users.
        putResult("remainingLicenses", licenseService.getRemainingUserLicenses());

        return jsonResult();
    }

    @Put
    @Post
    public Representation saveUser(Representation entity) throws AppException {
        if (!SwbRole.isUserAdmin(currentUser())) {
            throw new AccessDeniedException("You do not have permissions to edit users");
        }

        // UserForm is given the domain and password-entropy services so validation can check the
        // domain and the strength of a new password before userFromForm reads the values.
        Config form = new UserForm(domainService, passwordEntropyService);
        populateForm(form, entity);
        User user = userFromForm(form);
        Set<String> usertags = form.getCaseExactValueSet("usertags");
        Set<String> extApplications = form.getCaseExactValueSet("applicationIds");

        // Safe-admin and white-admin roles are refused for a user without a valid key pair,
        // because those roles need one. The same flag then decides whether the free-user feature
        // check runs below.
        boolean hasAccessCode = userService.hasValidKeyPair(user);
        if (!hasAccessCode && (SwbRole.isSafeAdmin(user) || SwbRole.isWhiteAdmin(user))) {
            throw new AppValidationException(Localized.msg("m:errors.invalid.user", user.getUsername()),
                    "User has not access code or isn't safebox/whitebox admin");
        }

        // Read before saving so auditChanges can compare old and new role flags. A null result is
        // treated there as a newly created user.
        User origUser = userService.get(user.getId());

        if (hasAccessCode) {
            licenseService.checkFreeUsersFeatures(user, origUser);
        }
        licenseService.checkFreeUserFeatureExtApps(user, extApplications);

        Series<?> params = ResourceUtil.parseParams(getReference());
        if (!ResourceUtil.hasParam(params, "test")) {
            AccessCode<User> accessCode = getOptionalRequestAccessCode();
            // Taken before saveUser runs, so it reflects the id as it came from the form.
            boolean isNew = ValueUtil.isNotValidID(user.getId());
            // The request's access code is checked only when the edited user gets at least one box
            // permission and the current user holds safebox keys. Otherwise a missing access code
            // is accepted and passed on as optional.
            if(Permissions.get(user.getBoxAcl()).hasAny() && boxService.hasAnySafeboxKeysForCurrentUser()){
                passwordManager.checkAccessCode(accessCode);
            }
            
            // try-with-resources closes the decrypted key pair as soon as saveUser returns or
            // throws, so the key material is held only for the save.
            try (final DecryptedUserKeyPair<User> decryptedKeyPair =
                    userManagementService.getOptionalUserKeyPair(accessCode)) {
                userManagementService.saveUser(user, usertags, extApplications, decryptedKeyPair);
            }
            auditChanges(user, origUser);
            boolean sendInvitation;
            // Only new users can be invited from here. If the form asked the operator, their
            // answer decides. Otherwise the domain's invite mode decides, and only AUTOMATIC sends
            // an invitation.
            if (isNew) {
                if (form.getBoolean("askSendInvitation")) {
                    sendInvitation = form.getBoolean("answerSendInvitation");
                } else {
                    sendInvitation = domainService.getUserInviteMode(user.getDomain()) == UserInviteMode.AUTOMATIC;
                }
            } else {
                sendInvitation = false;
            }
            // The info message appears only when inviteUser reports that an invitation went out. A
            // requested invitation that is not sent produces no message.
            if (sendInvitation && userManagementService.inviteUser(user)) {
                messages.addInfo(Localized.msg("m:users.invitation.sent", user.getUsername()));
            }
            whiteBoxesStatusToResult();
            messages.addSuccess(Localized.msg("m:users.userSaved", user.getUsername()));
        }
        // Runs in test mode too, so license usage is logged even when nothing was saved.
        licenseService.logUsersLicenses();

        return listUsers();
    }
    
    /**
     * Writes audit events named by the user's reduced full name with domain. A new user gets
     * CREATE_USER followed by one ADD event for each role flag that is true. For an existing user,
     * each of the same ten flags is compared with auditAddOrRemove. The safeboxAdmin flag maps to
     * the INHERITED_PERMISSION events, not to a role event.
     */
    private void auditChanges(User user, User origUser){
        String displayName = userService.makeFullNameWithDomain(user,
                UserUtil.FullNameVariant.REDUCED);
        if (origUser == null) {
            /*nový uživatel*/
            auditService.audit(AuditEventAdministration.CREATE_USER, displayName);
            if(ValueUtil.isTrue(user.getCfgAdmin())){
                auditService.audit(AuditEventAdministration.ADMINISTRATOR_USER_ROLE_ADD, displayName);
            }
            if(ValueUtil.isTrue(user.getAuditor())){
                auditService.audit(AuditEventAdministration.AUDITOR_USER_ROLE_ADD, displayName);
            }
            if(ValueUtil.isTrue(user.getSwbUser())){
                auditService.audit(AuditEventAdministration.SECUREANYBOX_USER_ROLE_ADD, displayName);
            }
            if(ValueUtil.isTrue(user.getSwbAdmin())){
                auditService.audit(AuditEventAdministration.SECUREANYBOX_ADMIN_USER_ROLE_ADD, displayName);
            }
            if(ValueUtil.isTrue(user.getRoleUsermgr())){
                auditService.audit(AuditEventAdministration.USER_MANAGER_USER_ROLE_ADD, displayName);
            }
            if(ValueUtil.isTrue(user.getWhiteAdmin())){
                auditService.audit(AuditEventAdministration.SECURITY_OFFICER_USER_ROLE_ADD, displayName);
            }
            if (ValueUtil.isTrue(user.getSafeboxUser())) {
                auditService.audit(AuditEventAdministration.SAFEBOXES_USER_ROLE_ADD, displayName);
            }
            if (ValueUtil.isTrue(user.getSafeboxManager())) {
                auditService.audit(AuditEventAdministration.SAFEBOXES_MANAGER_ROLE_ADD, displayName);
            }
            if (ValueUtil.isTrue(user.getSecpolAdmin())) {
                auditService.audit(AuditEventAdministration.SECURITY_POLICY_ADMIN_ROLE_ADD, displayName);
            }
            if ( ValueUtil
                    .isTrue(user.getSafeboxAdmin())) {
                auditService.audit(AuditEventAdministration.INHERITED_PERMISSION_ADD, displayName);
            }
        } else {
            /*existující uživatel*/
            auditAddOrRemove(origUser.getCfgAdmin(), user.getCfgAdmin(),
                    AuditEventAdministration.ADMINISTRATOR_USER_ROLE_ADD, AuditEventAdministration.ADMINISTRATOR_USER_ROLE_REMOVE,
                    displayName);
            auditAddOrRemove(origUser.getAuditor(), user.getAuditor(),
                    AuditEventAdministration.AUDITOR_USER_ROLE_ADD, AuditEventAdministration.AUDITOR_USER_ROLE_REMOVE,
                    displayName);
            auditAddOrRemove(origUser.getSwbUser(), user.getSwbUser(),
                    AuditEventAdministration.SECUREANYBOX_USER_ROLE_ADD, AuditEventAdministration.SECUREANYBOX_USER_ROLE_REMOVE,
                    displayName);
            auditAddOrRemove(origUser.getSwbAdmin(), user.getSwbAdmin(),
                    AuditEventAdministration.SECUREANYBOX_ADMIN_USER_ROLE_ADD, AuditEventAdministration.SECUREANYBOX_ADMIN_USER_ROLE_REMOVE,
                    displayName);
            auditAddOrRemove(origUser.getRoleUsermgr(), user.getRoleUsermgr(),
                    AuditEventAdministration.USER_MANAGER_USER_ROLE_ADD, AuditEventAdministration.USER_MANAGER_USER_ROLE_REMOVE,
                    displayName);
            auditAddOrRemove(origUser.getWhiteAdmin(), user.getWhiteAdmin(),
                    AuditEventAdministration.SECURITY_OFFICER_USER_ROLE_ADD, AuditEventAdministration.SECURITY_OFFICER_USER_ROLE_REMOVE,
                    displayName);
            auditAddOrRemove(origUser.getSafeboxUser(), user.getSafeboxUser(),
                    AuditEventAdministration.SAFEBOXES_USER_ROLE_ADD, AuditEventAdministration.SAFEBOXES_USER_ROLE_REMOVE,
                    displayName);
            auditAddOrRemove(origUser.getSafeboxManager(), user.getSafeboxManager(), 
                    AuditEventAdministration.SAFEBOXES_MANAGER_ROLE_ADD, AuditEventAdministration.SAFEBOXES_MANAGER_ROLE_REMOVE, 
                    displayName);
            auditAddOrRemove(origUser.getSecpolAdmin(), user.getSecpolAdmin(),
                    AuditEventAdministration.SECURITY_POLICY_ADMIN_ROLE_ADD, AuditEventAdministration.SECURITY_POLICY_ADMIN_ROLE_REMOVE,
                    displayName);
            auditAddOrRemove(origUser.getSafeboxAdmin(),
                    user.getSafeboxAdmin(), AuditEventAdministration.INHERITED_PERMISSION_ADD,
                    AuditEventAdministration.INHERITED_PERMISSION_REMOVE,
                    displayName);
        }    
    }
    
    /**
     * Orders the two flags with nulls lowest, so null ranks below false and false below true. A
     * rise from the old value to the new one logs the add event, a fall logs the remove event, and
     * equal values log nothing. For example, orig=true and new=false compares greater than zero
     * and logs removeEventKey.
     */
    private void auditAddOrRemove(Boolean origValue, Boolean newValue, 
            AuditEventAdministration addEventKey, AuditEventAdministration removeEventKey,
            String displayName){
        int cmprRet = NullSafeComparator.NULLS_LOW.compare(origValue, newValue);
        if(cmprRet< 0){//add
            auditService.audit(addEventKey, displayName);
        }else if(cmprRet >0){//remove
            auditService.audit(removeEventKey, displayName);
        }
    }

    /**
     * Needs the user-admin role and also a manageable domain: the target user's domain must be in
     * the caller's manageable domain set. The display name is built before deleteUser runs so the
     * audit entry can still name the removed user.
     */
    @Delete
    public Representation deleteUser() throws AppException {
        if (!SwbRole.isUserAdmin(currentUser())) {
            throw new AccessDeniedException("You do not have permissions to delete users");
        }
        
        Integer userId = ResourceUtil.idAttr(getRequest(), "userId");
        User user = userService.load(userId);
        String displayName = userService.makeFullNameWithDomain(user,
                UserUtil.FullNameVariant.REDUCED);
        
        Set<Integer> permittedDomains = domainService.manageableDomainSet(currentUser());
        if (!permittedDomains.contains(user.getDomain())) {
            throw new AccessDeniedException("You do not have permissions to delete users in the domain of user id "
                    + userId);
        }
        // The deleting admin is passed along with the target user.
        userManagementService.deleteUser(user, currentUser());
        
        auditService.audit(AuditEventAdministration.DELETE_USER, displayName);
        
        whiteBoxesStatusToResult();
        messages.addSuccess(Localized.msg("m:users.removed", user.getUsername()));
        // License usage is logged after the deletion so the count no longer includes the removed
        // user.
        licenseService.logUsersLicenses();
        return jsonResult();
    }

    /**
     * Bulk actions mapped to HTTP OPTIONS. The action comes from the request attributes and the
     * user ids from the "users" list in the JSON body. Each action reports how many users it
     * affected through a localized success message.
     */
    @Options
    public Representation userAction(Representation entity) throws AppException {
        String action = ResourceUtil.stringAttr(getRequest(), "action");
        Map<String, Object> values = ResourceUtil.parseJSON(entity);
        List<Integer> users = ResourceUtil.listOfIntsAttr(values, "users");
        long count;
        switch (action) {
            case "preview":
                // Preview only reports whether any of the users hold keys and what deleting them
                // would affect. The false argument is passed to previewDelete as given.
                putResult("hasKeys", userManagementService.hasAnyKeysFor(users));
                putResult("preview", userManagementService.previewDelete(users, false));
                break;
            case "delete":
                count = userManagementService.deleteUsers(users, currentUser());
                // The white-box status is refreshed after delete, disable, enable and move, but
                // not after preview, invite or notify.
                whiteBoxesStatusToResult();
                messages.addSuccess(Localized.msg("m:users.action.deleted", count));
                break;
            case "disable":
                count = userManagementService.enableUsers(users, currentUser(), false);
                whiteBoxesStatusToResult();
                messages.addSuccess(Localized.msg("m:users.action.disabled", count));
                break;
            case "enable":
                count = userManagementService.enableUsers(users, currentUser(), true);
                whiteBoxesStatusToResult();
                messages.addSuccess(Localized.msg("m:users.action.enabled", count));
                break;
            case "invite":
                count = userManagementService.inviteUsers(users, currentUser());
                messages.addSuccess(Localized.msg("m:users.action.invited", count));
                break;
            case "notify":
                // notify and move read their extra argument from the query string, not from the
                // JSON body.
                String message = ResourceUtil.stringParam(getReference(), "message");
                count = userManagementService.notifyUsers(users, currentUser(), message);
                messages.addSuccess(Localized.msg("m:users.action.notified", count));
                break;
            case "move":
                String domainName = ResourceUtil.stringParam(getReference(), "domain");
                // An unknown or unmanageable target domain name resolves to null, and that null is
                // passed to moveUsers as is.
                Integer domainId = resolveDomain(currentUser(), domainName);
                count = userManagementService.moveUsers(users, domainId, getOptionalRequestAccessCode());
                whiteBoxesStatusToResult();
                messages.addSuccess(Localized.msg("m:users.action.moved", count));
                break;
            default:
                throw new InvalidAttributeException("Invalid user action", "action");
        }
        return jsonResult();
    }

    /**
     * Returns a domain id only when the named domain exists and is in the caller's manageable set.
     * The wildcard names "*" and "---", unknown names and unmanageable domains all give null,
     * which listVisibleUsers reads as "all manageable domains".
     */
    private Integer resolveDomain(User currentUser, String domainName) {
        if ("*".equals(domainName) || "---".equals(domainName)) {
            return null;
        }
        Domain domain = domainService.get(domainName);
        if (domain != null && domainService.manageableDomainSet(currentUser).contains(domain.getId())) {
            return domain.getId();
        }
        return null;
    }

    /**
     * Populating is done entirely by validateForm, so a form that fails validation throws here
     * before any user is built.
     */
    private void populateForm(Config form, Representation entity) throws AppException {
        validateForm(form, entity);
    }

    private void whiteBoxesStatusToResult() {
        updateWhiteBoxesStatus();
    }

    /**
     * For a non-zero id the stored user is loaded and its username and uuid are overwritten. The
     * dn is read only for new users, which start as a SafeUser built from username, uuid and dn.
     * Every other field is then copied from the form for both cases, so a field missing from the
     * form replaces the stored value.
     */
    private User userFromForm(Config form) {
        Integer id = form.getInt("id");
        String username = form.get("username");
        User user;
        if (ValueUtil.isNotZero(id)) {
            user = userService.load(id);
            user.setUsername(username);
            user.setUuid(ValueUtil.trimToNull(form.get("uuid")));
        } else {
            String uuid = ValueUtil.trimToNull(form.get("uuid"));
            String dn = form.get("dn");
            user = new SafeUser(username, uuid, dn);
        }
        user.setEnabled(form.getBoolean("enabled"));
        user.setSync(form.getBoolean("sync"));
        user.setDomain(domainService.getDomainId(form.get("domain")));
        user.setConnector(form.get("connector"));
        // localAuthOnly is stored as true or null, never false.
        user.setLocalAuthOnly(form.getBoolean("localAuthOnly") ? true : null);
        user.setFirstName(form.get("firstName"));
        user.setMiddleName(form.get("middleName"));
        user.setLastName(form.get("lastName"));
        user.setDisplayName(form.get("displayName"));
        user.setShortDisplayName(form.get("shortDisplayName"));
        user.setMail(form.get("mail"));
        user.setLocale(form.get("lang"));
        user.setSwbUser(form.getBoolean("swbUser"));
        user.setSwbAdmin(form.getBoolean("swbAdmin"));
        user.setCfgAdmin(form.getBoolean("cfgAdmin"));
        user.setRoleUsermgr(form.getBoolean("userMgr"));
        user.setAuditor(form.getBoolean("auditor"));
        user.setSafeboxUser(form.getBoolean("safeboxUser"));
        user.setSafeboxManager(form.getBoolean("safeboxManager"));
        user.setSafeboxAdmin(form.getBoolean("safeboxAdmin"));
        user.setSecpolAdmin(form.getBoolean("secpolAdmin"));
        // Without user licenses the white-admin flag is left untouched: a loaded user keeps its
        // stored value, and a new user keeps the SafeUser default.
        if (licenseService.hasUserLicenses()) {
            user.setWhiteAdmin(form.getBoolean("whiteAdmin"));
        }
        user.setFeatureCbtClient(form.getBoolean("featureCbtClient"));
        user.setFeatureFileManager(form.getBoolean("featureFileManager"));
        user.setFeatureImporter(form.getBoolean("featureImporter"));
        user.setFeatureExporter(form.getBoolean("featureExporter"));
        user.setFeatureHotFolder(form.getBoolean("featureHotFolder"));
        user.setFeatureUtilizationReport(form.getBoolean("featureUtilizationReport"));
        // A new password is set only when changePassword is ticked and the user is either not
        // synchronized or limited to local authentication. A synced user without localAuthOnly
        // keeps authenticating elsewhere and gets no local password.
        if ((!form.getBoolean("sync") || form.getBoolean("localAuthOnly"))
                && form.getBoolean("changePassword")) {
            AuthUtil.setUserPassword(user, form.get("newPassword").toCharArray());
        }
        // permission bit mask for the user's box ACL
        int perms = 0;
        // Each ticked permission ORs its bits into perms, and a single flag may set more than one
        // bit. For example, safeboxAdmin plus readPerm plus createPerm gives 1 | 0x102 | 0x10 =
        // 0x113. With nothing ticked, perms stays 0 and Permissions.get(0) supplies the ACL.
        if (form.getBoolean("safeboxAdmin")) {
            perms |= 1;
        }
        if (form.getBoolean("readPerm")) {
            perms |= 0x102;
        }
        if (form.getBoolean("createPerm")) {
            perms |= 0x10;
        }
        if (form.getBoolean("writePerm")) {
            perms |= 0x204;
        }
        if (form.getBoolean("deletePerm")) {
            perms |= 0xe0;
        }
        if (form.getBoolean("grantPerm")) {
            perms |= 8;
        }
        if (form.getBoolean("applyTemplatesPerm")) {
            perms |= 0x800;
        }
        if (form.getBoolean("createPrivatePerm")) {
            perms |= 0x400;
        }
        user.setBoxAcl(Permissions.get(perms).getAcl());

        return user;
    }

    /**
     * The attachment disposition with a file name makes clients save the CSV rather than display
     * it. The rows are written lazily when Restlet streams the representation.
     */
    private Representation downloadCsv(List<UserData> users, String fileName) {
        Representation ret = new UsersCsvRepresentation(users);
        Disposition disposition = new Disposition("attachment");
        disposition.setFilename(fileName);
        ret.setDisposition(disposition);
        return ret;
    }

    /**
     * Sorts the list in place with the request's collator, so the name order follows the caller's
     * locale.
     */
    private void sortUsers(List<UserData> userList) {
        Collections.sort(userList, new UserResultComparator(collator()));
    }

    /**
     * A search always spans all manageable domains, because it passes a null domain id.
     */
    private List<UserData> findUsers(UserFilter filter, String queryStr,
            boolean hideDomainIfSingle) {
        return listVisibleUsers(null, filter, queryStr, hideDomainIfSingle);
    }

    /**
     * The query is lowercased before it reaches userService.list. A null domain id selects the
     * domains manageable from the current user's own domain, and a non-null id selects that domain
     * alone. The inverse of hideDisabled goes to the list call. The remaining filters run after
     * conversion, because they test derived UserData fields such as access codes, bans, usertags
     * and applications.
     */
    private List<UserData> listVisibleUsers(Integer domainId, UserFilter filter, String queryStr,
            boolean hideDomainIfSingle) {
        String queryStrLower = null;
        if (queryStr != null) {
            queryStrLower = queryStr.toLowerCase();
        }
        DomainSet domains;
        if (domainId == null) {
            domains = domainService.getManageableDomainSet(currentUser().getDomain());
        } else {
            domains = new DomainSet(Collections.singleton(domainId));
        }
        List<UserData> users = convert(userService.list(domains, queryStrLower, !filter.hideDisabled), hideDomainIfSingle);
        users.removeIf(filter::filterOut);
        return users;
    }

    /**
     * Each missing parameter keeps the UserFilter default: disabled users hidden, every other flag
     * off and no usertag or application restriction. intParam may throw InvalidParamException for
     * a malformed id.
     */
    private UserFilter userFilter(Series<?> params) throws InvalidParamException {
        UserFilter filter = new UserFilter();
        filter.hideDisabled = ResourceUtil.boolParam(params, "hideDisabled", true);
        filter.hideInitialized = ResourceUtil.boolParam(params, "hideInitialized", false);
        filter.showInitialized = ResourceUtil.boolParam(params, "showInitialized", false);
        filter.showNoPasswordSet = ResourceUtil.boolParam(params, "showNoPasswordSet", false);
        filter.showBanned = ResourceUtil.boolParam(params, "showBanned", false);
        filter.showWhiteUser = ResourceUtil.boolParam(params, "showWhiteUser", false);
        filter.showWhiteAdmin = ResourceUtil.boolParam(params, "showWhiteAdmin", false);
        filter.showSwbAdmin = ResourceUtil.boolParam(params, "showSwbAdmin", false);
        filter.showFeatureCbtClient = ResourceUtil.boolParam(params, "showFeatureCbtClient", false);
        filter.showFeatureFileManager = ResourceUtil.boolParam(params, "showFeatureFileManager", false);
        filter.showFeatureImporter = ResourceUtil.boolParam(params, "showFeatureImporter", false);
        filter.showFeatureExporter = ResourceUtil.boolParam(params, "showFeatureExporter", false);
        filter.showFeatureHotFolder = ResourceUtil.boolParam(params, "showFeatureHotFolder", false);
        filter.showFeatureUtilizationReport = ResourceUtil.boolParam(params, "showFeatureUtilizationReport", false);
        filter.usertagId = ResourceUtil.intParam(params, "usertagId", null);
        filter.extAppId = ResourceUtil.intParam(params, "extAppId", null);
        return filter;
    }

    /**
     * The valid white-admin set and the aggregated usertags are fetched once for the whole list,
     * not once per user. Domain data is attached unless hideDomainIfSingle is set and only one
     * domain exists, in which case every domain entry is null.
     */
    private List<UserData> convert(List<User> users, boolean hideDomainIfSingle) {
        List<UserData> result = new ArrayList<>(users.size());
        Set<Integer> validWhiteAdmins = userService.validWhiteAdminsSet();
        Integer currentUserId = currentUser().getId();
        Map<Integer, AgregatedUserUsertags> agregatedTags = usertagService.listAgregatedUsertags(users);
        final boolean includeDomainNames = !hideDomainIfSingle || domainService.hasMultipleDomains();
        for (User user : users) {
            ReadOnlyDomain domain = includeDomainNames ? userService.getCachedUserDomain(user) : null;
            String fullName = userService.makeFullName(user, UserUtil.FullNameVariant.REDUCED);
            boolean validKey = userService.hasValidKeyPair(user);
            // A user counts as a valid white admin only with the role set and an entry in the
            // valid-white-admins set.
            boolean validWhiteAdmin = SwbRole.isWhiteAdmin(user) && validWhiteAdmins.contains(user.getId());
            // The tag lookup result is dereferenced directly below, so each listed user is
            // expected to have an entry in the aggregated map.
            AgregatedUserUsertags tags = agregatedTags.get(user.getId());
            boolean bannedLogin = banService.isLoginBanned(user);
            boolean bannedAccessCode = banService.isAccessCodeBanned(user);
            Collection<ExtApp> extApps = extAppService.getByUser(user);
            Collection<String> applicationIds = new ArrayList<>(extApps.size());
            Set<Integer> extAppIds = new HashSet<>(extApps.size());
            // One pass over the user's applications fills both the application-id list and the
            // internal-id set used by the extAppId filter.
            extApps.forEach(a -> {applicationIds.add(a.getApplicationId());extAppIds.add(a.getId());});
            result.add(
                    new UserData(domain, user, fullName, validKey, validWhiteAdmin,
                            ValueUtil.isEqual(user.getId(), currentUserId),
                            tags.getManualUsertags(), tags.getSyncedUsertags(), tags.getDomainUsertags(), tags.getUsertagIds(),
                            applicationIds, extAppIds, bannedLogin, bannedAccessCode));
        }
        return result;
    }

    /**
     * Filter settings for one listing request, filled from query parameters by userFilter and
     * applied through filterOut.
     */
    static class UserFilter {

        boolean hideDisabled = true;
        boolean hideInitialized = false;
        boolean showInitialized = false;
        boolean showNoPasswordSet = false;
        boolean showBanned = false;
        boolean showWhiteUser = false;
        boolean showWhiteAdmin = false;
        boolean showSwbAdmin = false;
        boolean showFeatureCbtClient = false;
        boolean showFeatureFileManager = false;
        boolean showFeatureImporter = false;
        boolean showFeatureExporter = false;
        boolean showFeatureHotFolder = false;
        boolean showFeatureUtilizationReport = false;
        Integer usertagId = null;
        Integer extAppId = null;

        /**
         * Returns true for a row to drop. hideInitialized drops users that have an access code.
         * Each show flag keeps only users with that property, so several show flags combine as
         * AND. For example, showWhiteAdmin plus showSwbAdmin keeps only users with both roles.
         * showNoPasswordSet keeps users with no password that are not synced-without-local-auth.
         * showBanned keeps users banned for login or for access code.
         */
        boolean filterOut(UserData user) {
            return (hideInitialized && user.isHasAccessCode())
                    || (showInitialized && !user.isHasAccessCode())
                    || (showNoPasswordSet && (user.isHasPassword() || (user.isSync() && !user.isLocalAuthOnly())))
                    || (showBanned && !user.isBannedLogin() && !user.isBannedAccessCode())
                    || (showWhiteUser && !user.isWhiteUser())
                    || (showWhiteAdmin && !user.isWhiteAdmin())
                    || (showSwbAdmin && !user.isSwbAdmin())
                    || (showFeatureCbtClient && !user.isFeatureCbtClient())
                    || (showFeatureFileManager && !user.isFeatureFileManager())
                    || (showFeatureImporter && !user.isFeatureImporter())
                    || (showFeatureExporter && !user.isFeatureExporter())
                    || (showFeatureHotFolder && !user.isFeatureHotFolder())
                    || (showFeatureUtilizationReport && !user.isFeatureUtilizationReport())
                    || (usertagId != null && !user.usertagIds().contains(usertagId))
                    || (extAppId != null && !user.extAppIds().contains(extAppId));
        }
    }

    /**
     * Orders users by full name with the given collator. A null full name sorts before any
     * non-null name, and two null names, or any null UserData, compare as equal.
     */
    static class UserResultComparator implements Comparator<UserData> {

        private final Collator collator;

        UserResultComparator(Collator collator) {
            this.collator = collator;
        }

        @Override
        public int compare(UserData u1, UserData u2) {
            int result;
            if (u1 != null && u2 != null) {
                String fn1 = u1.getFullName(), fn2 = u2.getFullName();
                if (fn1 != null && fn2 != null) {
                    result = collator.compare(fn1, fn2);
                } else if (fn1 != null) {
                    result = 1;
                } else if (fn2 != null) {
                    result = -1;
                } else {
                    result = 0;
                }
            } else {
                result = 0;
            }
            return result;
        }
    }

    /**
     * Streams users as CSV lines through ResourceUtil.writeCsvLine, with a header row first and
     * then one row per user in list order. The media type is plain text, and the file name comes
     * from the disposition set in downloadCsv.
     */
    private static class UsersCsvRepresentation extends OutputRepresentation {

        private final List<UserData> users;

        UsersCsvRepresentation(List<UserData> users) {
            super(MediaType.TEXT_PLAIN);
            this.users = users;
        }

        @Override
        public void write(OutputStream out) throws IOException {
            ResourceUtil.writeCsvLine(out, userHeaderLine());
            for (UserData user : users) {
                ResourceUtil.writeCsvLine(out, userToLine(user));
            }
        }

        private List<String> userHeaderLine() {
            List<String> line = new ArrayList<>();
            line.add("Full Name");
            line.add("Username");
            line.add("Mail");
            line.add("Domain");
            line.add("LDAP Connector");
            line.add("Roles");
            return line;
        }

        /**
         * The columns follow the order of userHeaderLine, and any change here must be matched
         * there.
         */
        private List<String> userToLine(UserData user) {
            List<String> line = new ArrayList<>();
            line.add(user.getFullName());
            line.add(user.getUsername());
            line.add(user.getMail());
            line.add(user.getDomain());
            line.add(user.getConnector());
            line.add(userRoles(user));
            return line;
        }

        /**
         * Joins role labels with single spaces in a fixed order, and only seven roles are
         * exported. For example, cfgAdmin plus auditor gives "Admin Auditor", and a user with none
         * of these roles gets an empty string.
         */
        private String userRoles(UserData user) {
            StringBuilder roles = new StringBuilder();
            if (user.isCfgAdmin()) {
                if (roles.length() > 0) {
                    roles.append(' ');
                }
                roles.append("Admin");
            }
            if (user.isAuditor()) {
                if (roles.length() > 0) {
                    roles.append(' ');
                }
                roles.append("Auditor");
            }
            if (user.isSwbUser()) {
                if (roles.length() > 0) {
                    roles.append(' ');
                }
                roles.append("SecureAnyBox_User");
            }
            if (user.isSwbAdmin()) {
                if (roles.length() > 0) {
                    roles.append(' ');
                }
                roles.append("SecureAnyBox_Admin");
            }
            if (user.isUserMgr()) {
                if (roles.length() > 0) {
                    roles.append(' ');
                }
                roles.append("User_Manager");
            }
            if (user.isWhiteAdmin()) {
                if (roles.length() > 0) {
                    roles.append(' ');
                }
                roles.append("Security_Officer");
            }
            if (user.isSafeboxAdmin()) {
                if (roles.length() > 0) {
                    roles.append(' ');
                }
                roles.append("Safe_Admin");
            }
            return roles.toString();
        }
    }
}
