/*
 * Lists the records a chosen user has accessed. Only records the current user may read are kept,
 * whitebox records are dropped, and the rest are limited to the templates switched on by query
 * parameters. The newest access comes first. Each row adds the parent box's domain, its owner's
 * username and whether the current user can read that box.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.securewinbox.beans.AbstractAccessReportResult;
import cz.drabevex.securewinbox.beans.AccessReportResult;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST resource reporting records accessed by a user
 */
@Component
@Scope("prototype")
public class SafeRecordAccessReportResource extends AbstractSafeResource
	{
	@Get
	public Representation accessedRecords() throws InvalidAttributeException
		{
		Integer userId = ResourceUtil.idAttr(getRequest(), "userId");
		User user = userService.load(userId);
		putResult("result", reportResults(user));
		userPropertiesService.saveLastPage(getRequest(), "safe-reports.page#access-report/");
		return jsonResult();
		}

	private List<AccessReportResult> reportResults(User user) throws InvalidAttributeException
		{
		Set<String> templates = createTemplatesFilter();
		User cu = currentUser();

		// The read check on the account runs before conversion, so convertResult loads parent
		// boxes only for readable records.
		return accountService.listAccessedRecords(user).stream()
				.filter(acc -> isAccessible(acc))
				.map(account -> convertResult(account, cu))
				.filter(res -> !res.isWhitebox())
				.filter(res -> templates.contains(res.getTemplate()))
				.sorted(Comparator.comparing(AbstractAccessReportResult::getLastAccess).reversed())
				.collect(Collectors.toList());
		}

	/**
	 * Each of the five template names is a boolean query parameter that defaults to false, so with
	 * none given the set is empty and the report has no rows; for example, ?file=true&cert=true
	 * keeps only file and cert records.
	 */
	private Set<String> createTemplatesFilter() throws InvalidAttributeException
		{
		Set<String> templates = new HashSet<>(5);
		addTemplate(templates, "account");
		addTemplate(templates, "account-sec");
		addTemplate(templates, "file");
		addTemplate(templates, "cert");
		addTemplate(templates, "ccard");
		return templates;
		}

	private void addTemplate(Set<String> templates, String template)
		{
		if (ResourceUtil.boolParam(getReference(), template, false))
			{
			templates.add(template);
			}
		}

	private boolean isAccessible(SafeAccount account)
		{
		return permissionService.getPerms(currentUser(), account).canRead();
		}

	private AccessReportResult convertResult(SafeAccount account, User cu)
		{
		Box parent = boxService.get(account.getParentId());
		String domain = getBoxDomain(cu, parent);
		String owner = getOwnerUsername(cu, parent);
		// Read permission on the box is reported separately from the account-level check already
		// passed in reportResults.
		boolean canRead = permissionService.getPerms(cu, parent).canRead();
		return new AccessReportResult(account, domain, owner, parent, canRead);
		}
	}
