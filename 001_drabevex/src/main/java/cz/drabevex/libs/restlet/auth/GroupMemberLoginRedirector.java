/*
 * Chooses where a user goes after logging in from group-to-URL rules added with addRule, checking
 * the current thread's Session roles against each group enum's name.
 */
package cz.drabevex.libs.restlet.auth;

import cz.drabevex.libs.restlet.RequestUtils;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Sends a user to the URL of the first rule whose group the user is a member of.
 */
public class GroupMemberLoginRedirector<G extends Enum<G>> implements LoginRedirector {

	public static class RedirectRule<G extends Enum<G>> {
		final G group;
		final String url;

		public RedirectRule(G group, String url) {
			this.group = group;
			this.url = url;
		}
	}

	private final List<RedirectRule<G>> rules = new ArrayList<>();

	public GroupMemberLoginRedirector<G> addRule(RedirectRule<G> rule) {
		rules.add(rule);
		return this;
	}

	@Override
	public void redirectAfterLogin(Request request, Response response) {
		Session session = Session.getCurrent();
		// Rules are tried in the order they were added, so a user in several groups goes to the
		// first matching rule's URL, and with no match the response is left alone for the next
		// redirector.
		for (RedirectRule<G> rule : rules) {
			if (session.isMemberOf(rule.group.name())) {
				String sep = rule.url.startsWith("/") ? "" : "/";
				response.redirectSeeOther(RequestUtils.getRootPath(request) + sep + rule.url);
				return;
			}
		}
	}
}
