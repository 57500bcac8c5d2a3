/*
 * Checks each request against an ordered list of ACLRule objects before it reaches the next
 * restlet. It takes the path left over after routing and finds the first rule whose isProtected
 * matches that path, and only that rule's hasAccess decides. TRUE lets the request go on,
 * REDIRECTED_BY_RULE stops it with the response the rule has already set, and FALSE sends a
 * redirect to the unauthorized page.
 */
package cz.drabevex.libs.restlet.auth;

import cz.drabevex.libs.restlet.RequestUtils;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.routing.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authorization: the first rule (in list order) that protects the request's path decides. A
 * refused request is sent to the "unauthorized" page; a path that no rule protects passes.
 */
public class ACLFilter extends Filter {

	private static final Logger log = LoggerFactory.getLogger(ACLFilter.class);

	private final String unauthorizedURL;
	private final List<ACLRule> rules;

	public ACLFilter(Context context, String unauthorizedURL, List<ACLRule> rules) {
		super(context);
		this.unauthorizedURL = unauthorizedURL;
		// The rules are copied into a new list, so later changes to the caller's list do not alter
		// this filter.
		this.rules = new ArrayList<>(rules);
	}

	@Override
	protected int beforeHandle(Request request, Response response) {
		String path = request.getResourceRef().getRemainingPart(false, false);
		for (ACLRule rule : rules) {
			if (rule.isProtected(path, request)) {
				ACLRule.Result result = rule.hasAccess(path, request, response);
				log.trace("ACL: {} -> {} ({})", path, result, rule.getClass().getSimpleName());
				switch (result) {
				case TRUE:
					return CONTINUE;
				case REDIRECTED_BY_RULE:
					return STOP;
				default:
					redirectToUnauthorized(path, request, response);
					return STOP;
				}
			}
		}
		return CONTINUE;
	}

	protected void redirectToUnauthorized(String path, Request request, Response response) {
		log.debug("ACL: access to '{}' refused", path);
		// The separator is added only when it is missing, so a URL given with or without a leading
		// slash ends up with exactly one slash after the root path.
		String sep = unauthorizedURL.startsWith("/") ? "" : "/";
		response.redirectSeeOther(RequestUtils.getRootPath(request) + sep + unauthorizedURL);
	}
}
