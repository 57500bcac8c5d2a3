package cz.drabevex.securewinbox.server;

import cz.drabevex.safe.service.SafeServiceLocator;

public class SafeMenuEntry extends MenuEntry {
	private String noDataUrl;

	public SafeMenuEntry(String label, String url, String noDataUrl, String styleClass, Group... groups) {
		super(label, url, styleClass, groups);
		this.noDataUrl = noDataUrl;
	}

	/**
	 * Gets the url based on whether there are any records in safebox
	 */
	@Override
	public String getUrl() {
		// Checked on every call, so the URL follows the current user's safebox contents at render
		// time.
		if (SafeServiceLocator.getInstance().getSafeBoxService().existsRecordsForCurrentUser()) {
			return super.getUrl();
		} else {
			return noDataUrl;
		}
	}
}
