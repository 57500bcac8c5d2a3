/*
 * For page URLs, looks up the menu URL that matches the requested page in the menuEntries request
 * attribute and stores it as the user's last page. Pages with no menu match are only logged at
 * trace level. This filter reads the attribute, so it has to run after the filter that fills it,
 * or nothing is saved.
 */
package cz.drabevex.securewinbox.server.filter;

import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.securewinbox.server.menu.MenuEntry;
import cz.drabevex.securewinbox.services.UserPropertiesService;

import java.util.List;

import javax.annotation.Resource;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.routing.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters all page URLs to store the last page visited.
 * 
 */

public class UserPropertiesFilter extends Filter {

	private static final Logger log = LoggerFactory.getLogger(UserPropertiesFilter.class);
	
	@Resource
	private UserPropertiesService userPropertiesService;
	
	@Override
	protected int beforeHandle(Request request, Response response) {
		String url = request.getResourceRef().getRemainingPart(false, false);
				
		/* Save the last page only for page URLs */
		if (url.endsWith(".page")) {
			String lastPage = getLastPage(request, url);

			if (lastPage != null)
				userPropertiesService.saveLastPage(request, lastPage);
			else
				log.trace("Cannot resolve find lastPage for url {}", url);
		}
		
		return super.beforeHandle(request, response);
	}

	private String getLastPage(Request request, String url) {
		// find the menuEntries set by MenuSectionFilter
		@SuppressWarnings("unchecked")
		List<MenuEntry.MenuEntryData> entries = (List<MenuEntry.MenuEntryData>) request.getAttributes().get("menuEntries");

		String lastPage = null;
		// Without the attribute the result stays null and nothing is saved.
		if (entries != null) {
			// try to find lastPage url in the menu
			lastPage = findMenuEntryUrl(entries, RequestUtils.parsePage(url));
		}
		
		return lastPage;
	}


	private String findMenuEntryUrl(List<MenuEntry.MenuEntryData> entries, String url) {
		
		for(MenuEntry.MenuEntryData entry : entries) {
			if (!entry.isActive())
				continue;
			
			for(MenuEntry.MenuEntryData subEntry : entry.getEntries()) {
				// The match compares the parsed page with the entry's net URL, but the value
				// returned is the entry URL as written in the menu.
				String eUrl = subEntry.getUrl();
				String netUrl = MenuEntry.getNetUrl(eUrl);
				if (netUrl.equals(url))
					return eUrl;
			}
			return null;
		}
		return null;
	}

}
