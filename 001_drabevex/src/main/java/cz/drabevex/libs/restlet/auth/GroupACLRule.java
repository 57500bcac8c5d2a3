package cz.drabevex.libs.restlet.auth;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Lets the matched paths only to members of one of the groups (by the groups' names).
 */
public class GroupACLRule implements ACLRule {

	private final URLMatcher urls;
	private final Enum<?>[] groups;

	public GroupACLRule(URLMatcher urls, Enum<?>... groups) {
		this.urls = urls;
		this.groups = groups;
	}

	@Override
	public Result hasAccess(String remainingPart, Request request, Response response) {
		Session session = Session.getCurrent();
		for (Enum<?> group : groups) {
			if (session.isMemberOf(group.name())) {
				return Result.TRUE;
			}
		}
		return Result.FALSE;
	}

	@Override
	public boolean isProtected(String remainingPart, Request request) {
		return urls.match(remainingPart);
	}
}
