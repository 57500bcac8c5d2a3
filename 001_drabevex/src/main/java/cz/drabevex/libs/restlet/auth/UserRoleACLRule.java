package cz.drabevex.libs.restlet.auth;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Lets the matched paths only to users holding one of the roles (by the roles' names).
 */
public class UserRoleACLRule implements ACLRule {

	private final URLMatcher urls;
	private final Enum<?>[] roles;

	public UserRoleACLRule(URLMatcher urls, Enum<?>... roles) {
		this.urls = urls;
		this.roles = roles;
	}

	@Override
	public Result hasAccess(String remainingPart, Request request, Response response) {
		Session session = Session.getCurrent();
		for (Enum<?> role : roles) {
			if (session.hasRole(role.name())) {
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
