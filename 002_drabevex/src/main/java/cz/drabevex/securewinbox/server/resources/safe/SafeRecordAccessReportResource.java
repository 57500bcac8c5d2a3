/*
 * Lists the safe records a given user has accessed, newest access first, for the access report
 * page. accessedRecords checks auditor mode the same way the permission report does. reportResults
 * filters the accessed records by what the current user may see and by the requested template
 * types. Auditor requests are written as audit events after the result is stored.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.securewinbox.beans.AbstractAccessReportResult;
import cz.drabevex.securewinbox.beans.AccessReportResult;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.UserUtil;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.util.Series;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SafeRecordAccessReportResource extends AbstractSafeResource {

    @Get
    public Representation accessedRecords() throws InvalidAttributeException {
        Series<?> params = ResourceUtil.parseParams(getReference());
        // Requesting auditor mode without the auditor flag on the current user is rejected with
        // AccessDeniedException.
        boolean auditor = ResourceUtil.boolParam(params, "auditor", false);
        if (auditor && ValueUtil.isNotTrue(currentUser().getAuditor())) {
            throw new AccessDeniedException("Current user is not Auditor");
        }
        Integer userId = ResourceUtil.idAttr(getRequest(), "userId");
        User user = userService.load(userId);
        putResult("result", reportResults(user, auditor, params));
        // save last visited page
        userPropertiesService.saveLastPage(getRequest(), "safe-reports.page#access-report/");
        if (auditor) {
            auditService.audit(AuditEventSafe.AUDITOR_USER_ACCESS_RECORDS_REPORT,
                userService.makeFullNameWithDomain(user, UserUtil.FullNameVariant.REDUCED));
        }
        return jsonResult();
    }

    /**
     * Whitebox records are always dropped. Because of the filter order, visibility is checked
     * before convertResult loads the parent boxes and the current user's permissions on them.
     */
    private List<AccessReportResult> reportResults(User user, boolean auditor, Series<?> params) {
        // filter based on request parameters
        Set<String> templates = createTemplatesFilter(params);
        User cu = currentUser();
        return accountService
            .listAccessedRecords(user)
            .stream()
            .filter(acc -> isAccessible(acc, auditor))
            .map(account -> convertResult(account, cu))
            .filter(res -> !res.isWhitebox())
            .filter(res -> templates.contains(res.getTemplate()))
            .sorted(Comparator.comparing(AbstractAccessReportResult::getLastAccess).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Each of the five template names is kept only when its boolean parameter is true. With none
     * set, the set is empty and every record is filtered out. Example: with account=true and
     * file=true, only account and file records are reported.
     */
    private Set<String> createTemplatesFilter(final Series<?> params) {
        Set<String> templates = new HashSet<>(5);
        addTemplate(templates, "account", params);
        addTemplate(templates, "account-sec", params);
        addTemplate(templates, "file", params);
        addTemplate(templates, "cert", params);
        addTemplate(templates, "ccard", params);
        return templates;
    }

    private void addTemplate(Set<String> templates, String template, final Series<?> params) {
        if (ResourceUtil.boolParam(params, template, false)) {
            templates.add(template);
        }
    }

    /**
     * In auditor mode, users in the system domain see every record, and other auditors see records
     * whose parent box is in their own domain. Outside auditor mode, read permission on the
     * account itself is required.
     */
    private boolean isAccessible(SafeAccount account, boolean auditor) {
        User cu = currentUser();
        if (auditor) {
            return domainService.isSystemDomain(cu.getDomain())
                || ValueUtil.isEqual(boxService.get(account.getParentId()).getDomainId(), cu.getDomain());
        } else {
            return permissionService.getPerms(cu, account).canRead();
        }
    }

    /**
     * Domain, owner and canRead all describe the record's parent box as seen by the current user.
     */
    private AccessReportResult convertResult(SafeAccount account, User cu) {
        Box parent = boxService.get(account.getParentId());
        String domain = getBoxDomainName(cu, parent);
        String owner = getOwnerUsername(cu, parent);
        boolean canRead = permissionService.getPerms(cu, parent).canRead();
        initBoxDeleted(parent);
        Box grandParent;
        // grandParent stays null when the parent box sits directly under the root box.
        if (!boxService.isRootBoxId(parent.getParentId())) {
            grandParent = boxService.get(parent.getParentId());
        } else {
            grandParent = null;
        }
        return new AccessReportResult(account, domain, owner, parent, grandParent, canRead);
    }
}
