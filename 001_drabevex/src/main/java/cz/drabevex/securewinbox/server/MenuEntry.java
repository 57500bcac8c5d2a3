/*
 * Builds a menu tree whose entries carry a label, URL, style class and an optional set of allowed
 * groups. Adding a child sets its parent link, and any entry with children counts as a section.
 * Visibility is checked against the current session's group membership using the enum name, and an
 * entry with no groups is visible to everyone. A section's URL falls back to its first visible
 * child when the child that shares the section's URL is hidden.
 */
package cz.drabevex.securewinbox.server;

import cz.drabevex.libs.restlet.auth.Session;

import java.util.ArrayList;
import java.util.List;

public class MenuEntry {
	private String label;
	private String url;
	private String styleClass;
	private Group[] groups;

	private MenuEntry parent;
	private List<MenuEntry> entries = new ArrayList<MenuEntry>();

	public MenuEntry(String label, String url, String styleClass) {
		this.label = label;
		this.url = url;
		this.styleClass = styleClass;
		this.groups = null; // Any group
	}

	public MenuEntry(String label, String url, String styleClass, Group... groups) {
		this.label = label;
		this.url = url;
		this.styleClass = styleClass;
		this.groups = groups;
	}

	public void add(MenuEntry menuEntry) {
		menuEntry.parent = this;
		entries.add(menuEntry);
	}

	public void add(String label, String url, String styleClass, Group... groups) {
		add(new MenuEntry(label, url, styleClass, groups));
	}

	public List<MenuEntry> getEntries() {
		return entries;
	}

	public boolean isSection() {
		return !entries.isEmpty();
	}

	public MenuEntry getParent() {
		return parent;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getNetUrl() {
		String eUrl = getUrl();

		// Drops any fragment, so "users.page#list" becomes "users.page"; the section fallback in
		// getUrl still applies first.
		int hash = eUrl.indexOf('#');
		if (hash != -1) {
			eUrl = eUrl.substring(0, hash);
		}
		return eUrl;
	}

	/**
	 * if the url of the section is visible, don't change it
	 * 
	 * if not, find the first entry with the section's url and, if it is hidden, use the first visible entry
	 */
	public String getUrl() {
		// Example: a section with url a.page and children a.page (hidden) and b.page (visible)
		// returns b.page; if no child is visible, or no child shares the URL, the section's own
		// url is kept.
		if (isSection()) {
			String rurl = url;
			for (MenuEntry entry : entries) {
				if (url.equals(entry.url)) {
					if (!entry.isVisible()) {
						for (MenuEntry toVisit : entries) {
							if (toVisit.isVisible()) {
								rurl = toVisit.url;
								break;
							}
						}
					}
					break;
				}
			}

			return rurl;
		} else {
			return url;
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStyleClass() {
		return styleClass;
	}

	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	public boolean isVisible() {
		boolean result = false;
		if (groups == null || groups.length == 0) {
			result = true;
		} else {
			Session session = Session.getCurrent();
			for (Group group : groups) {
				if (session.isMemberOf(group.name())) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
}
