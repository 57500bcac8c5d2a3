package cz.drabevex.securewinbox.server.filter;

import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.server.menu.MenuEntry;
import cz.drabevex.securewinbox.server.menu.RootMenuEntry;

import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.routing.Filter;

/**
 * Dynamic menu filter that puts the menu entries for the current section into the request attributes.
 * 
 * 
 */
public class MenuSectionFilter extends Filter {
	
	/* Root menu entry with all possible menu items */
	private final MenuEntry rootMenu;
	
	public MenuSectionFilter(RootMenuEntry rootMenu) {
		this.rootMenu = rootMenu;
	}

	@Override
	protected int beforeHandle(Request request, Response response) {
		String url = request.getResourceRef().getRemainingPart(false,false);
		/* Put appropriate menu entries only for page URLs */
		if (url.endsWith(".page")) {
			MenuEntry.MenuEntryData section = findCurrentSection(request);

			/* Set menuEntries attribute */
			Map<String, Object> requestAttributes = request.getAttributes();
			// menuEntries is set on every page request, even when no section matches.
			// UserPropertiesFilter reads it later, so this filter has to run before that one.
			requestAttributes.put("menuEntries", rootMenu.freezeEntries(section));
			if (section != null) { 
				requestAttributes.put("menuSection", section);
			} else {
				// Removed so that no menuSection attribute is left when no menu entry matches.
				requestAttributes.remove("menuSection");
			}
		}
		return super.beforeHandle(request, response);
	}
	
	private MenuEntry.MenuEntryData findCurrentSection(Request request) {
		/* Find out current section (page) */
		String targetURL = RequestUtils.getTargetURL(request);
		String sectionUrl;
		// After a redirect, the section is taken from the original target URL rather than from the
		// redirect page itself.
		if (ValueUtil.isNotBlank(targetURL)) {
			/* The resource was obtained thanks to redirection - parse real target URL */
			sectionUrl = RequestUtils.parsePage(targetURL);
		} else {
			sectionUrl = RequestUtils.parsePage(request.getResourceRef().getRemainingPart());
		}		
		/* Find the menu entry corresponding to this page */
		return rootMenu.findEntry(sectionUrl);
	}
	

}
