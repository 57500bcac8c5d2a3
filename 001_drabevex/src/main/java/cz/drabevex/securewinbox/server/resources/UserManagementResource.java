/*
 * REST resource for user administration, built on shared services for users, domains, licences and
 * safebox keys. GET lists users (filtered, searched or exported as CSV) and requires the
 * user-admin role. PUT/POST saves one user built from a validated form and then answers with the
 * refreshed list. DELETE removes one user from a permitted domain, and OPTIONS runs bulk actions
 * selected by the "action" attribute. The calls that change users are followed by a white-box
 * status refresh, except the bulk invite and notify actions. The save and single delete also add
 * at most one warning about white-box administrators.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.beans.UserData;
import cz.drabevex.securewinbox.db.pojos.SafeUser;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.ex.InvalidParamException;
import cz.drabevex.securewinbox.forms.UserForm;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.LicenseService;
import cz.drabevex.securewinbox.services.SecureWinBoxService;
import cz.drabevex.securewinbox.utils.AuthUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public class UserManagementResource extends APIResourceBase {

    @Resource
    private SecureWinBoxService swbService;

    @Resource
    private DomainService domainService;

    @Resource
    protected LicenseService licenseService;

    /**
     * Used only by saveUser, to check the request's access code before a user with safebox
     * permissions is saved.
     */
    @Resource
    private PasswordManager<Integer, Integer, User> passwordManager;

    /**
     * Only user admins may list users; anyone else gets AccessDeniedException. Query parameters
     * are domain (default "System"), op (default empty) and query (default empty).
     */
    @Get
    public Representation listUsers() {
        User currentUser = currentUser();
        if (SwbRole.isUserAdmin(currentUser)) {
        }
        else {
            throw new AccessDeniedException("You do not have permissions to view users");
        }
        UserFilter filter = userFilter(getReference());
        String domainName = ResourceUtil.stringParam(getReference(), "domain", "System").trim();
        String op = ResourceUtil.stringParam(getReference(), "op", "");
        String queryStr = ResourceUtil.stringParam(getReference(), "query", "");
        // The domain is resolved even when op is "search", but the search branch ignores it and
        // covers every visible domain.
        Integer domainId = resolveDomain(currentUser, domainName);
        List<UserData> userList;
        if ("search".equals(op)) {
            userList = findUsers(filter, queryStr);
        }
        else {
            userList = listVisibleUsers(domainId, filter, null);
        }
        sortUsers(userList);
        // For "export" the sorted list is streamed as a CSV attachment. Every other op value
        // answers with JSON under "users".
        if ("export".equals(op)) {
            return downloadCsv(userList, "secureanybox-users.csv");
        }
        else {
            putResult("users", userList);
            return jsonResult();
        }
    }

    /**
     * Gives null for "*", "---", an unknown domain name, or a domain outside the current user's
     * permitted set. Otherwise it gives the domain id. For example a request for a domain the
     * caller lacks permission for gets null, and listVisibleUsers then covers all visible domains
     * instead.
     */
    private Integer resolveDomain(User currentUser, String domainName) {
        Integer domainId;
        if ("*".equals(domainName) || "---".equals(domainName)) {
            domainId = null;
        }
        else {
            Domain domain = domainService.get(domainName);
            if (domain != null) {
                Set<Integer> permittedDomains = domainService.permittedDomainSet(currentUser);
                if (permittedDomains.contains(domain.getId())) {
                    domainId = domain.getId();
                }
                else {
                    domainId = null;
                }
            }
            else {
                domainId = null;
            }
        }
        return domainId;
    }

    /**
     * Validates the form into UserForm and builds the user from it. A user marked as safe admin or
     * white admin without a valid key pair is rejected before anything is saved.
     */
    @Put
    @Post
    public Representation saveUser(Representation entity) throws AppException {
        Config form = new UserForm();
        validateForm(form, entity);
        User user = userFromForm(form);
        if (!userService.hasValidKeyPair(user) && (SwbRole.isSafeAdmin(user) || SwbRole.isWhiteAdmin(user))) {
            throw new AppValidationException(Localized.msg("m:errors.invalid.user", user.getUsername()), "User has not access or isn't safebox admin");
        }
        // With the "test" parameter the request only validates and returns the list; nothing is
        // saved and no messages about saving are added.
        if (!ResourceUtil.hasParam(getReference(), "test")) {
            // only save when necessary
            AccessCode<User> accessCode = getOptionalRequestAccessCode();
            // Taken before the save call, so it reflects whether the submitted form carried a
            // valid id.
            boolean isNew = ValueUtil.isNotValidID(user.getId());
            // The access code check runs before saveUser, and only when the new ACL grants some
            // permission and the current user holds safebox keys.
            if (Permissions.get(user.getBoxAcl()).hasAny() && boxService.hasAnySafeboxKeysForCurrentUser()) {
                // check access code only if the saved user gets any safebox permission and the current user has safebox keys
                passwordManager.checkAccessCode(accessCode);
            }
            swbService.saveUser(user, accessCode);
            // The && short-circuits, so inviteUser is called only for new users.
            if (isNew && swbService.inviteUser(user)) {
                // the new user was invited
                messages.addInfo(Localized.msg("m:users.invitation.sent", user.getUsername()));
            }
            updateWhiteBoxesStatus();
            // The else-if chain adds at most one white-box admin warning, the first that applies.
            if (userService.hasInsufficientWhiteBoxAdmins(user)) {
                messages.addWarning("m:warning.whitebox.insufficient.admins");
            }
            else if (userService.needNewWhiteBoxAdmins(user)) {
                messages.addWarning("m:warning.whitebox.need.new.admins");
            }
            else if (userService.hasNewWhiteBoxAdmins(user)) {
                messages.addWarning("m:warning.whitebox.has.new.admins");
            }
            messages.addSuccess(Localized.msg("m:users.userSaved", user.getUsername()));
        }
        // The response is the user list, built from this request's query parameters and guarded by
        // the same admin check.
        return listUsers();
    }

    /**
     * The user to delete is loaded from the "userId" attribute, and is removed only when the
     * caller's permitted domain set contains that user's domain. Otherwise AccessDeniedException
     * names the domain.
     */
    @Delete
    public Representation deleteUser() throws AppException {
        Integer userId = ResourceUtil.idAttr(getRequest(), "userId");
        User user = userService.load(userId);
        Set<Integer> permittedDomains = domainService.permittedDomainSet(currentUser());
        if (permittedDomains.contains(user.getDomain())) {
            // is allowed to remove from this domain
            swbService.deleteUser(user, currentUser());
            updateWhiteBoxesStatus();
            // The warnings are checked against the deleted user's object after the status refresh,
            // using the same else-if rule as saveUser.
            if (userService.hasInsufficientWhiteBoxAdmins(user)) {
                messages.addWarning("m:warning.whitebox.insufficient.admins");
            }
            else if (userService.needNewWhiteBoxAdmins(user)) {
                messages.addWarning("m:warning.whitebox.need.new.admins");
            }
            else if (userService.hasNewWhiteBoxAdmins(user)) {
                messages.addWarning("m:warning.whitebox.has.new.admins");
            }
            messages.addSuccess(Localized.msg("m:users.removed", user.getUsername()));
            return jsonResult();
        }
        else {
            throw new AccessDeniedException("You do not have permissions to delete user from domain '"+domainService.getDomainName(user.getDomain())+"'");
        }
    }

    /**
     * The user ids are read from the "users" list in the JSON body. "preview" only reports hasKeys
     * and the delete preview, with no changes. delete, disable, enable and move refresh white-box
     * status; invite and notify do not. Any other action raises InvalidAttributeException. The
     * count shown in each success message is the value returned by the service.
     */
    @Options
    public Representation userAction(Representation entity) throws AppException {
        String action = ResourceUtil.stringAttr(getRequest(), "action");
        Map<String, Object> values = ResourceUtil.parseJSON(entity);
        List<Integer> users = ResourceUtil.listOfIntsAttr(values, "users");
        long count;
        switch (action) {
            case "preview":
                putResult("hasKeys", swbService.hasAnyKeysFor(users));
                putResult("preview", swbService.previewDelete(users));
                break;
            case "delete":
                count = swbService.deleteUsers(users, currentUser());
                updateWhiteBoxesStatus();
                messages.addSuccess(Localized.msg("m:users.action.deleted", count));
                break;
            case "disable":
                count = swbService.enableUsers(users, currentUser(), false);
                updateWhiteBoxesStatus();
                messages.addSuccess(Localized.msg("m:users.action.disabled", count));
                break;
            case "enable":
                count = swbService.enableUsers(users, currentUser(), true);
                updateWhiteBoxesStatus();
                messages.addSuccess(Localized.msg("m:users.action.enabled", count));
                break;
            case "invite":
                count = swbService.inviteUsers(users, currentUser());
                messages.addSuccess(Localized.msg("m:users.action.invited", count));
                break;
            case "notify":
                // The notification text comes from the "message" query parameter, not from the
                // JSON body.
                String message = ResourceUtil.stringParam(getReference(), "message");
                count = swbService.notifyUsers(users, currentUser(), message);
                messages.addSuccess(Localized.msg("m:users.action.notified", count));
                break;
            case "move":
                count = moveUsers(users);
                updateWhiteBoxesStatus();
                messages.addSuccess(Localized.msg("m:users.action.moved", count));
                break;
            default:
                throw new InvalidAttributeException("Invalid user action", "action");
        }
        return jsonResult();
    }

    /**
     * The target domain goes through resolveDomain, so an unknown or non-permitted name reaches
     * swbService.moveUsers as a null id.
     */
    private long moveUsers(List<Integer> users) throws InvalidParamException {
        String domainName = ResourceUtil.stringParam(getReference(), "domain");
        Integer domainId = resolveDomain(currentUser(), domainName);
        AccessCode<User> accessCode = getOptionalRequestAccessCode();
        return swbService.moveUsers(users, domainId, accessCode);
    }

    /**
     * A non-zero id loads the stored user and overwrites only its username and uuid here.
     * Otherwise a new SafeUser is made from username, uuid and dn, so dn is used only for new
     * users. The shared fields are set afterwards in both cases.
     */
    private User userFromForm(Config form) {
        Integer id = form.getInt("id");
        String username = form.get("username");
        User user;
        if (ValueUtil.isNotZero(id)) {
            // change user
            user = userService.load(id);
            user.setUsername(username);
            user.setUuid(ValueUtil.trimToNull(form.get("uuid")));
        }
        else {
            // new user
            String uuid = ValueUtil.trimToNull(form.get("uuid"));
            String dn = form.get("dn");
            user = new SafeUser(username, uuid, dn);
        }
        user.setEnabled(form.getBoolean("enabled"));
        user.setSync(form.getBoolean("sync"));
        user.setDomain(domainService.getDomainId(form.get("domain")));
        user.setConnector(form.get("connector"));
        user.setFirstName(form.get("firstName"));
        user.setMiddleName(form.get("middleName"));
        user.setLastName(form.get("lastName"));
        user.setMail(form.get("mail"));
        user.setLocale(form.get("lang"));
        user.setSwbUser(form.getBoolean("swbUser"));
        user.setSwbAdmin(form.getBoolean("swbAdmin"));
        user.setCfgAdmin(form.getBoolean("cfgAdmin"));
        user.setRoleUsermgr(form.getBoolean("userMgr"));
        user.setSafeboxAdmin(form.getBoolean("safeboxAdmin"));
        // Without user licences the whiteAdmin flag from the form is ignored, and the user keeps
        // whatever value it already had.
        if (licenseService.hasUserLicenses()) {
            user.setWhiteAdmin(form.getBoolean("whiteAdmin"));
        }
        // The password is set only for users not synced from LDAP and only when changePassword is
        // ticked.
        if (!form.getBoolean("sync") && form.getBoolean("changePassword")) {
            AuthUtil.setUserPassword(user, form.get("newPassword").toCharArray());
        }
        // Each ticked checkbox ORs its bit pattern into perms, so overlapping bits do no harm. For
        // example readPerm plus writePerm gives 0x102 | 0x204 = 0x306, and adding safeboxAdmin
        // gives 0x307.
        int perms = 0;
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
        if (form.getBoolean("createPrivatePerm")) {
            perms |= 0x400;
        }
        user.setBoxAcl(Permissions.get(perms).getAcl());
        return user;
    }

    /**
     * The CSV body is written only when the representation is sent. The attachment disposition
     * makes clients save it under fileName.
     */
    private Representation downloadCsv(List<UserData> users, String fileName) {
        Representation ret = new UsersCsvRepresentation(users);
        Disposition disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
        disposition.setFilename(fileName);
        ret.setDisposition(disposition);
        return ret;
    }

    private void sortUsers(List<UserData> userList) {
        // Sorting uses the collator from collator(), not plain String order.
        userList.sort(new UserResultComparator(collator()));
    }

    private List<UserData> findUsers(UserFilter filter, String queryStr) {
        return listVisibleUsers(null, filter, queryStr);
    }

    /**
     * The query is lowercased before being passed to userService.list. A null domainId means every
     * domain visible from the current user's domain. Disabled users are included only when
     * hideDisabled is false. The remaining flags are applied in memory afterwards through
     * filterOut.
     */
    private List<UserData> listVisibleUsers(Integer domainId, UserFilter filter, String queryStr) {
        String queryStrLower = null;
        if (queryStr != null) {
            queryStrLower = queryStr.toLowerCase();
        }
        Collection<Integer> domains;
        if (domainId == null) {
            domains = domainService.getVisibleDomainSet(userService.getUserDomainId(currentUser()));
        }
        else {
            domains = Collections.singleton(domainId);
        }
        List<UserData> users = convert(userService.list(domains, queryStrLower, !filter.hideDisabled));
        users.removeIf(filter::filterOut);
        return users;
    }

    private UserFilter userFilter(Reference ref) {
        UserFilter filter = new UserFilter();
        // Disabled users are hidden unless the request sets hideDisabled=false. The other flags
        // default to false.
        filter.hideDisabled = ResourceUtil.boolParam(ref, "hideDisabled", true);
        filter.hideInitialized = ResourceUtil.boolParam(ref, "hideInitialized", false);
        filter.showWhiteUser = ResourceUtil.boolParam(ref, "showWhiteUser", false);
        filter.showWhiteAdmin = ResourceUtil.boolParam(ref, "showWhiteAdmin", false);
        filter.showSwbAdmin = ResourceUtil.boolParam(ref, "showSwbAdmin", false);
        return filter;
    }

    private List<UserData> convert(List<User> users) {
        List<UserData> result = new ArrayList<>(users.size());
        // The set of valid white admins is loaded once before the loop rather than once per user.
        Set<Integer> validWhiteAdmins = userService.validWhiteAdminsSet();
        Integer currentUserId = currentUser().getId();
        for (User user : users) {
            ReadOnlyDomain domain = userService.getUserDomain(user);
            String fullName = userService.makeFullName(user);
            boolean validKey = userService.hasValidKeyPair(user);
            // A user counts as a valid white admin only when it has the white-admin role and is
            // also in validWhiteAdmins.
            boolean validWhiteAdmin = SwbRole.isWhiteAdmin(user) && validWhiteAdmins.contains(user.getId());
            result.add(new UserData(domain, user, fullName, validKey, validWhiteAdmin, ValueUtil.isEqual(user.getId(), currentUserId)));
        }
        return result;
    }

    static class UserFilter {

        boolean hideDisabled = true;
        boolean hideInitialized = false;
        boolean showWhiteUser = false;
        boolean showWhiteAdmin = false;
        boolean showSwbAdmin = false;

        /**
         * Returns true to remove the user. The show flags narrow the list, and setting several
         * keeps only users matching all of them. For example showWhiteAdmin with showSwbAdmin
         * keeps only users that are both. hideInitialized removes users that already have an
         * access code.
         */
        boolean filterOut(UserData user) {
            return (hideInitialized && user.isHasAccessCode()) || (showWhiteUser && !user.isWhiteUser()) || (showWhiteAdmin && !user.isWhiteAdmin()) || (showSwbAdmin && !user.isSwbAdmin());
        }
    }

    /**
     * Compares by full name with the collator. A user with a null full name sorts before one with
     * a name; two null names, or any null user, compare as equal.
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
                String fn1 = u1.getFullName();
                String fn2 = u2.getFullName();
                if (fn1 != null && fn2 != null) {
                    result = collator.compare(fn1, fn2);
                }
                else if (fn1 != null) {
                    result = 1;
                }
                else if (fn2 != null) {
                    result = -1;
                }
                else {
                    result = 0;
                }
            }
            else {
                result = 0;
            }
            return result;
        }
    }

// -------------------------------------------------------------------------------------------------------------------
// Export data to CSV
    private static class UsersCsvRepresentation extends OutputRepresentation {

        /**
         * The rows are written in list order, which listUsers has already sorted. The content is
         * served as plain text.
         */
        private final List<UserData> users;

        UsersCsvRepresentation(List<UserData> users) {
            super(MediaType.TEXT_PLAIN);
            this.users = users;
        }

        /**
         * Writes the header line first and then one CSV line per user, through
         * ResourceUtil.writeCsvLine.
         */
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
         * Builds space-separated role labels in a fixed order, adding a space only before labels
         * after the first. For example cfgAdmin with safeboxAdmin gives "Admin Safe_Admin". A user
         * with no roles gets an empty string.
         */
        private String userRoles(UserData user) {
            StringBuilder roles = new StringBuilder();
            if (user.isCfgAdmin()) {
                if (roles.length() > 0) {
                    roles.append(' ');
                }
                roles.append("Admin");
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
