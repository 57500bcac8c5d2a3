/*
 * Builds a report of accessed records within one safe box. The GET handler loads the box from the
 * boxId attribute and maps each accessed record to a result. Each result carries the record's
 * domain, owner name and parent box, and whether the caller may read that box. Results are sorted
 * newest access first and stored under result, and the report page is saved as the caller's last
 * page.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import cz.drabevex.securewinbox.beans.AbstractAccessReportResult;
import cz.drabevex.securewinbox.beans.AccessReportResult;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.UserUtil.FullNameVariant;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
public class SafeBoxAccessReportResource extends AbstractSafeResource {

    @Get
    public Representation accessedRecords() throws InvalidAttributeException {
        Integer boxId = ResourceUtil.idAttr(getRequest(), "boxId");
        Box safebox = boxService.loadSafeBox(boxId);
        putResult("result", reportResults(safebox));
        // The page path is saved only after the result is built, so a failed box load skips it.
        userPropertiesService.saveLastPage(getRequest(), "safe-reports.page#safebox-access-report/");
        return jsonResult();
    }

    private List<AccessReportResult> reportResults(Box safebox) {
        User cu = currentUser();
        return accountService.listAccessedRecords(safebox)
                             .stream().map(account -> convertResult(account, cu))
                             .sorted(Comparator.comparing(AbstractAccessReportResult::getLastAccess).reversed())
                             .collect(Collectors.toList());
    }

    private AccessReportResult convertResult(SafeAccount account, User cu) {
        // Each record's parent box is fetched separately, so a report of N records does N box
        // lookups and N permission checks.
        Box parent = boxService.get(account.getParentId());
        String domain = getBoxDomain(cu,parent);
        User user = boxService.getOwner(account);
        // canRead reflects the caller's rights on the record's parent box, which may differ from
        // the requested safe box.
        boolean canRead = permissionService.getPerms(cu, parent).canRead();
        return new AccessReportResult(account, domain, userService.makeFullName(user, FullNameVariant.REDUCED), parent, canRead);
    }
}
