/*
 * Lists the users of every domain visible from the current user's domain, keeping only those with
 * a valid key pair. Each user becomes a UserData with the user's domain and reduced full name. The
 * list is sorted by that name in lower case with a locale-aware Collator.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.beans.UserData;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.resources.APIResourceBase;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.DomainSet;
import cz.drabevex.securewinbox.utils.UserUtil.FullNameVariant;

import java.text.Collator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Options;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST resource listing users visible for reports
 */
@Component
@Scope("prototype")
public class SafeReportUsersResource extends APIResourceBase
	{
	@Resource
	private DomainService domainService;

	@Options
	public Representation listUsers()
		{
		User currentUser = currentUser();
		Integer domainId = currentUser.getDomain();
		DomainSet domains = domainService.getVisibleDomainSet(domainId);
		List<UserData> userList = userService.list(domains, null, true).stream()
				.filter(userService::hasValidKeyPair)
				.map(this::toUserData)
				.sorted((u1, u2) -> compareUsers(collator(), u1, u2))
				.collect(Collectors.toList());
		putResult("users", userList);
		return jsonResult();
		}

	/**
	 * Both names are lowered before the collator compares them, so case differences do not affect
	 * the order.
	 */
	private int compareUsers(Collator col, UserData u1, UserData u2)
		{
		return col.compare(u1.getFullName().toLowerCase(), u2.getFullName().toLowerCase());
		}

	private UserData toUserData(User user)
		{
		// The domain is looked up for each user, because the visible set can hold domains other
		// than the current user's own.
		ReadOnlyDomain domain = userService.getUserDomain(user);
		String fullName = userService.makeFullName(user, FullNameVariant.REDUCED);
		return new UserData(domain, user, fullName);
		}
	}
