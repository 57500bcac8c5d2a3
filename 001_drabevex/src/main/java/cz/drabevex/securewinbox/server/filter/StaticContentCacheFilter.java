/*
 * Restlet filter that, after the next restlet has handled a request, marks successful (200)
 * responses that carry an entity as cacheable for a year, using both an expiration date and a
 * max-age directive, unless the remaining path ends with the configured suffix.
 */
package cz.drabevex.securewinbox.server.filter;

import java.util.ArrayList;
import java.util.Calendar;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.CacheDirective;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

/**
 * Nastavuje cachovani uspesnych odpovedi na jeden rok, krome cest
 * koncicich na hodnotu except.
 *
 */
public final class StaticContentCacheFilter extends Filter {
	/**
	 * Path suffix excluded from caching; when null, every path gets cached.
	 */
	private final String except;

	public StaticContentCacheFilter(Context context, Restlet next, String except) {
		super(context, next);
		this.except = except;
	}

	@Override
	protected void afterHandle(Request request, Response response) {
		super.afterHandle(request, response);

		// Undecoded path remainder without the query string, so the suffix check ignores request
		// parameters.
		String relativePart = request.getResourceRef().getRemainingPart(false, false);
		
		if ((except == null || !relativePart.endsWith(except)) && response != null
				&& response.getEntity() != null && response.getStatus().equals(Status.SUCCESS_OK)) {
			// cache one year
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.YEAR, 1);
			response.getEntity().setExpirationDate(calendar.getTime());
			// Replacing the list drops any directives already set, leaving max-age as the only
			// one.
			response.setCacheDirectives(new ArrayList<>());
			// 365*24*60*60 = 31,536,000 seconds, which is a non-leap year and fits comfortably in
			// an int.
			response.getCacheDirectives().add(CacheDirective.maxAge(365 * 24 * 60 * 60));
		}
	}
}
