/*
 * A menu section whose URL depends on whether the current user has any safebox keys: with keys it
 * resolves like any section, and without keys it returns the fixed noDataUrl.
 */
package cz.drabevex.securewinbox.server.menu;

import cz.drabevex.securewinbox.services.BoxService;

public class SafeMenuEntry extends MenuEntry {

    private final BoxService boxService;
    private final String noDataUrl;

    public SafeMenuEntry(BoxService boxService, String label, String url, String noDataUrl, String styleClass) {
        super(label, url, styleClass);
        this.boxService = boxService;
        this.noDataUrl = noDataUrl;
    }

    @Override
    public String getUrl() {
        // Checked on every call, so each freeze reflects the user's keys at that moment.
        if(boxService.hasAnySafeboxKeysForCurrentUser()) {
            return super.getUrl();
        } else {
            return noDataUrl;
        }
    }

}
