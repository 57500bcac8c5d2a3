/*
 * Builds the top-level menu when the lifecycle starts and clears it when it stops, using the
 * license service to decide which sections exist. Lookup delegates to each visible top-level
 * entry's own findEntry. Freezing always expands every visible top-level entry and leaves each
 * section to decide whether it opens. The root uses the no-role constructor, so the root itself is
 * always visible.
 */
package cz.drabevex.securewinbox.server.menu;

import cz.drabevex.securewinbox.api.ServerLifeCycle;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.services.BoxService;
import cz.drabevex.securewinbox.services.LicenseService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class RootMenuEntry extends MenuEntry implements ServerLifeCycle {

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private BoxService boxService;

    /**
     * Returns the first hit across visible top-level entries, so entry order decides which one
     * wins when two share a URL; a top-level leaf such as the about entry matches itself.
     */
    @Override
    public MenuEntryData findEntry(String url) {
        for(MenuEntry entry : getEntries()) {
            if(entry.isVisible()) {
                MenuEntryData section = entry.findEntry(url);
                if(section!=null) {
                    return section;
                }
            }
        }
        return null;
    }

    /**
     * Unlike the base method, there is no active-entry check: the root's visible children are
     * always listed, each frozen with the same active entry.
     */
    @Override
    public List<MenuEntryData> freezeEntries(MenuEntryData activeEntry) {
        return getEntries().stream()
            .filter(MenuEntry::isVisible)
            .map(entry -> entry.freeze(activeEntry))
            .collect(Collectors.toList());
    }

    /**
     * License checks run only here, so a license change shows in the menu after the next stop and
     * start; entries are appended in this order, which is their order in the frozen list.
     */
    @Override
    public void start() {
        if(licenseService.hasStationLicenses()) {
            initStationsMenu();
        }
        if(licenseService.areSafeboxesAccessible()) {
            initSafeBoxesMenu();
        }
        initAdministrationMenu();
        add(new MenuEntry("m:menu.about", "about.page", "nav-about"));
    }

    private void initStationsMenu() {
        MenuEntry secureWinboxCategory = new MenuEntry("m:menu.securewinbox", "stations.page", "nav-swb nav-head")
            .roles(SwbRole.SWB_USER)
            .add(new MenuEntry("m:menu.stations", "stations.page", "nav-browse").roles(SwbRole.SWB_USER))
            .add(new MenuEntry("m:menu.passwords", "passwords.page", "nav-passwords").roles(SwbRole.SWB_USER).urls("password.page"))
            .add(new MenuEntry("m:menu.down", "download.page", "nav-downloads").roles(SwbRole.SWB_USER))
            .add(() -> licenseService.isEnterpriseEdition()
                ? new MenuEntry("m:menu.tickets", "tickets.page", "nav-tickets").roles(SwbRole.SWB_ADMIN, SwbRole.CFG_ADMIN)
                : null)
            .add(new MenuEntry("m:menu.audit", "audit-swb.page", "nav-audit").roles(SwbRole.SWB_ADMIN, SwbRole.CFG_ADMIN))
            .add(new MenuEntry("m:menu.config.swb", "config-swb.page", "nav-configuration").roles(SwbRole.CFG_ADMIN));
        add(secureWinboxCategory);
    }

    private void initSafeBoxesMenu() {
        // The section URL equals the browse child's URL, so getUrl prefers the browse entry when
        // it is visible; children without a roles call keep the default USER role. Several
        // children strip to "safe-search.page", so a lookup of that page returns the first visible
        // one, the browse entry.
        MenuEntry passwordSafeCategory = new SafeMenuEntry(boxService, "m:menu.safe", "safe-search.page#groups/", "safe-search.page#newgroupfromsearch/", "nav-password-safe nav-head")
            .add(new MenuEntry("m:menu.safe.browse", "safe-search.page#groups/","nav-browse"))
            .add(new MenuEntry("m:menu.safe.search", "safe-search.page#search/", "nav-search"))
            .add(new MenuEntry("m:menu.white.box","safe-search.page#$whitebox$/group/","nav-whitebox").roles(SwbRole.WHITE_USER))
            .add(new MenuEntry("m:menu.white.boxes","safe-search.page#$whiteboxes$/groups/","nav-whiteboxes").roles(SwbRole.WHITE_ADMIN))
            .add(new MenuEntry("m:menu.down", "safe-download.page", "nav-downloads"))
            .add(new MenuEntry("m:menu.safe.deleted", "safe-deleted.page", "nav-deleted"))
            .add(new MenuEntry("m:menu.audit", "audit-safe.page", "nav-audit"));
        add(passwordSafeCategory);

        // Every child strips to "safe-reports.page", so findEntry for that page resolves to the
        // access report entry while it is visible.
        MenuEntry passwordReportsCategory = new MenuEntry("m:menu.reports", "safe-reports.page#access-report/", "nav-reports nav-head")
            .add(new MenuEntry("m:menu.access.report", "safe-reports.page#access-report/", "nav-access-report"))
            .add(new MenuEntry("m:menu.box.access.report", "safe-reports.page#safebox-access-report/", "nav-safebox-access-report"))
            .add(new MenuEntry("m:menu.user.permissions.report", "safe-reports.page#user-permissions-report/", "nav-user-permissions-report"))
            .add(new MenuEntry("m:menu.passwords.report", "safe-reports.page#passwords-report/", "nav-passwords-report"));
        add(passwordReportsCategory);
    }

    private void initAdministrationMenu() {
        // Alternate URLs let "ldapviewer.page" and "logs.page" resolve to the LDAP viewer and log
        // entries.
        MenuEntry adminMenu = new MenuEntry("m:menu.admin", "config.page", "nav-administration nav-head")
            .roles(SwbRole.CFG_ADMIN, SwbRole.USER_MANAGER)
            .add(new MenuEntry("m:menu.config", "config.page", "nav-configuration").roles(SwbRole.CFG_ADMIN))
            .add(new MenuEntry("m:menu.domains", "domains.page", "nav-domains").roles(SwbRole.CFG_ADMIN, SwbRole.USER_MANAGER))
            .add(new MenuEntry("m:menu.users", "user-management.page", "nav-users").roles(SwbRole.CFG_ADMIN, SwbRole.USER_MANAGER))
            .add(new MenuEntry("m:menu.ldapviewer", "ldapconn.page", "nav-ldapviewer").roles(SwbRole.CFG_ADMIN).urls("ldapviewer.page"))
            .add(new MenuEntry("m:menu.logs", "logview.page", "nav-logs").roles(SwbRole.CFG_ADMIN).urls("logs.page"));
        add(adminMenu);
    }

    @Override
    public void stop() {
        // Clearing also makes isRunning false and the root no longer a section; a later start
        // rebuilds the entries with fresh ids.
        getEntries().clear();
    }

    @Override
    public boolean isRunning() {
        return !getEntries().isEmpty();
    }

    @Override
    public int getPhase() {
        return Integer.MIN_VALUE + 20;
    }

}
