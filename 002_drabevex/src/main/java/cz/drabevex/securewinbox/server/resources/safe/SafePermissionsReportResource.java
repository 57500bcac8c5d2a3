/*
 * Builds a report of one user's permissions on the root safebox, on their whitebox and on every
 * box listed for them, optionally in auditor mode. accessedRecords allows auditor mode only for a
 * current user flagged as auditor, builds the rows in reportResults and, in auditor mode, writes
 * an audit event naming the inspected user after the result is stored. Each row pairs a box with
 * the inspected user's ACL-derived rights and a flag saying whether the current user may edit
 * permissions there.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.securewinbox.api.ResourceBundleProvider;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.beans.UserPermissions;
import cz.drabevex.securewinbox.beans.UserPermissionsReportResult;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.UserUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * SecureWinbox REST Resource implementation that allows to fetch the report of permissions of given user to boxes.
 */
@Component
@Scope("prototype")
public class SafePermissionsReportResource extends AbstractSafeResource {

    @Resource
    private ResourceBundleProvider bundleProvider;

    @Get
    public Representation accessedRecords() throws InvalidAttributeException {
        // Auditor mode comes from the "auditor" query parameter and is false when the parameter is
        // absent. Asking for it without the auditor flag on the current user ends the request with
        // AccessDeniedException before any data is loaded.
        boolean auditor = ResourceUtil.boolParam(ResourceUtil.parseParams(getReference()), "auditor", false);
        if (auditor && ValueUtil.isNotTrue(currentUser().getAuditor())) {
            throw new AccessDeniedException("Current user is not Auditor");
        }
        Integer userId = ResourceUtil.idAttr(getRequest(), "userId");
        User user = userService.load(userId);
        putResult("result", reportResults(user, auditor));
        // save last visited page
        userPropertiesService.saveLastPage(getRequest(), "safe-reports.page#access-report/");
        if (auditor) {
            auditService.audit(AuditEventSafe.AUDITOR_ACCESS_USER_PERMISSIONS_REPORT,
                userService.makeFullNameWithDomain(user, UserUtil.FullNameVariant.REDUCED));
        }
        return jsonResult();
    }

    private List<UserPermissionsReportResult> reportResults(User user, boolean auditor) {
        List<UserPermissionsReportResult> retList = new ArrayList<>();
        User currentUser = currentUser();
        Domain userDomain = domainService.load(user.getDomain());
        Box rootBox = boxService.getRootSafeBox();
        boolean domainRights;
        // domainRights is the edit flag for the root row only. Box rows compute theirs in
        // canEditPerms.
        if (auditor) {
            /**
             * If current is user safe-user, it can examine reports with currently enabled "auditor" right.
             */
            domainRights = SwbRole.isSafeUser(currentUser);
        } else {
            /**
             * Whether the user's domain of user belongs to currenty user's domain.
             */
            domainRights = userDomain.getId().equals(currentUser().getDomain());
        }
        // The root row appears when both users share a domain, or in auditor mode when the current
        // user belongs to the system domain.
        if (ValueUtil.isEqual(user.getDomain(), currentUser.getDomain())
            || (auditor && domainService.isSystemDomain(currentUser.getDomain()))) {
            // user's domain is current user's domain
            // the user should have rights to his domain
            retList.add(new UserPermissionsReportResult(userDomain, rootBox, userRights(rootBox, user), domainRights));
        }
        // The whitebox row requires the inspected user to be a white user, and the viewer to be in
        // auditor mode, to be the same user or to be a white admin.
        if (SwbRole.isWhiteUser(user)
            && (auditor || userService.sameUser(user, currentUser) || SwbRole.isWhiteAdmin(currentUser))) {
            // user has whitebox but only the white/audit admin can access it (or the user himself)
            Box whiteBox = userService.getWhiteBoxForUser(user);
            /**
             * Whitebox has special name.
             */
            whiteBox.setName(Localized._T(bundleProvider.getBundle(), "m:whitebox.title"));
            UserPermissions ur = userRights(whiteBox, user);
            // DELETE is removed from both effective and assigned rights, so the whitebox is never
            // shown as deletable. The row is never editable and has empty owner and domain.
            ur.setEffectiveRights(ur.getEffectiveRights().minus(Permissions.DELETE));
            ur.setRights(ur.getRights().minus(Permissions.DELETE));
            retList.add(new UserPermissionsReportResult(whiteBox, ur, false, "", ""));
        }
        List<Box> userBoxes;
        if (!auditor) {
            userBoxes = boxService.listAllByUser(user, rootBox, currentUser);
        } else {
            userBoxes = boxService.listAllByUser(user, rootBox, currentUser, true);
        }
        for (Box box : userBoxes) {
            retList.add(new UserPermissionsReportResult(box, userRights(box, user), canEditPerms(box, auditor, currentUser), owner(box, user), foreignDomain(box, userDomain)));
        }
        return retList;
    }

    /**
     * Returns an empty string for boxes in the inspected user's domain. Otherwise it returns the
     * box's domain name, which marks boxes from another domain.
     */
    private String foreignDomain(Box box, Domain domain) {
        if (ValueUtil.isNotEqual(box.getDomainId(), domain.getId())) {
            return domainService.getDomainName(box.getDomainId());
        } else {
            return "";
        }
    }

    /**
     * Names the owner only for private boxes that the inspected user does not own. Shared boxes
     * and the user's own private boxes get an empty string.
     */
    private String owner(Box box, User user) {
        if (ValueUtil.isTrue(box.getPrivateBox()) && ValueUtil.isNotEqual(user.getId(), box.getOwnerUserId())) {
            // this is private foreign box ...
            User ownerUser = boxService.getOwner(box);
            return userService.makeFullName(ownerUser, UserUtil.FullNameVariant.REDUCED);
        } else {
            return "";
        }
    }

    /**
     * Outside auditor mode, editing follows the current user's read permission on that box. In
     * auditor mode only the safe-user role counts.
     */
    private boolean canEditPerms(Box box, boolean auditor, User cu) {
        if (auditor) {
            /**
             * If current is user safe-user, it can examine reports with currently enabled "auditor" right.
             */
            return SwbRole.isSafeUser(cu);
        } else {
            return permissionService.getPerms(currentUser(), box).canRead();
        }
    }

    /**
     * Rights come from the ACL of the inspected user on this box, not from the current user's ACL.
     */
    private UserPermissions userRights(Box box, User user) {
        Acl acl = permissionService.getAcl(user, box);
        return new UserPermissions(user, acl);
    }
}
