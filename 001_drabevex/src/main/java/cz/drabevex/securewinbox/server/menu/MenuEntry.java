/*
 * Models one node of a role-filtered navigation menu: a node with children acts as a section, and
 * a node without children acts as a leaf link. A tree is built with the fluent add, roles and urls
 * calls. findEntry then looks up a page URL and returns a frozen MenuEntryData for the matched
 * leaf. Passing that data to freeze or freezeEntries gives a per-request snapshot in which only
 * the branch holding the active leaf is expanded and marked active. Visibility is checked against
 * the current Session's roles at each lookup or freeze.
 */
package cz.drabevex.securewinbox.server.menu;

import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.securewinbox.server.security.SwbRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class MenuEntry {

    public final static String MENU_SECTION = "menuSection";
    public final static String MENU_ENTRIES = "menuEntries";

    /**
     * Shared counter that gives each instance a distinct id from 1 upward; frozen data and
     * entrySet refer to entries only through this id.
     */
    private static AtomicInteger nextId = new AtomicInteger(1);

    final int id = nextId.getAndIncrement();
    final String label;
    final String url;
    final String styleClass;

    private SwbRole[] roles;
    private Set<String> altUrls = Collections.emptySet();
    private final List<MenuEntry> entries = new ArrayList<>();
    /**
     * Ids of direct children, kept in step with entries by add, so freezeEntries can test
     * membership without scanning the list.
     */
    private final Set<Integer> entrySet = new HashSet<>();

    /**
     * With no roles, isVisible returns true for every session; label and URLs are null.
     */
    protected MenuEntry() {
        this.label = null;
        this.url = null;
        this.styleClass = null;
        this.roles = null;
    }

    public MenuEntry(String label, String url, String styleClass) {
        this.label = label;
        this.url = url;
        this.styleClass = styleClass;
        this.roles = new SwbRole[]{SwbRole.USER};
    }

    /**
     * Replaces the role list rather than extending it; a call with no arguments leaves an empty
     * array, which isVisible treats as visible to everyone.
     */
    public MenuEntry roles(SwbRole... swbRoles) {
        this.roles = swbRoles;
        return this;
    }

    public MenuEntry urls(String...urls) {
        altUrls = new HashSet<>();
        for(String alt : urls) {
            altUrls.add(getNetUrl(alt));
        }
        return this;
    }

    /**
     * Cuts at the first '#', so "safe-search.page#groups/" becomes "safe-search.page"; a URL
     * without '#' is returned unchanged.
     */
    public static String getNetUrl(String url) {
        int hash = url.indexOf('#');
        return hash != -1 ? url.substring(0, hash) : url;
    }

    public MenuEntry add(MenuEntry menuEntry) {
        entries.add(menuEntry);
        entrySet.add(menuEntry.id);
        return this;
    }

    /**
     * The supplier runs at once, and a null result adds nothing, which allows conditional entries
     * inside a builder chain.
     */
    public MenuEntry add(Supplier<MenuEntry> sup) {
        MenuEntry menuEntry = sup.get();
        if (menuEntry != null) {
            add(menuEntry);
        }
        return this;
    }

    /**
     * Searches one level only: a section tests its direct children, and a leaf tests itself. The
     * first visible match is returned as an inactive, childless snapshot. entryUrl must already be
     * fragment-free to match.
     */
    public MenuEntryData findEntry(String entryUrl) {
        if(isSection()) {
            for (MenuEntry entry : entries) {
                if(entry.matchUrl(entryUrl)) {
                    return entry.freeze();
                }
            }
        } else {
            if(matchUrl(entryUrl)) {
                return freeze();
            }
        }
        return null;
    }

    private boolean matchUrl(String entryUrl) {
        if(isVisible()) {
            // Matches the fragment-stripped getUrl or any alternate URL; hidden entries never
            // match.
            String netUrl = getNetUrl(getUrl());
            return netUrl.equals(entryUrl) || altUrls.contains(entryUrl);
        }
        return false;
    }

    public List<MenuEntry> getEntries() {
        return entries;
    }

    public boolean isSection() {
        return !entries.isEmpty();
    }

    public String getLabel() {
        return label;
    }

    /**
     * A section reports the raw url of a visible child: the child whose url equals its own if
     * there is one, otherwise the first visible child. For example, the administration section
     * ("config.page") seen by a user without CFG_ADMIN skips the hidden config child and returns
     * "domains.page".
     */
    public String getUrl() {
        if(isSection()) {
            String rurl = null;
            for (MenuEntry entry : entries) {
                if (!entry.isVisible()) continue;
                if (url != null && url.equals(entry.url)) {
                    rurl = entry.url;
                    break;
                } else {
                    if (rurl == null) {
                        rurl = entry.url;
                    }
                }
            }
            if (rurl != null) {
                return rurl;
            }
        }
        return url;
    }

    public String getStyleClass() {
        return styleClass;
    }

    /**
     * Visible when no roles are set; otherwise visible when the current session holds at least one
     * listed role name, so a non-empty role list relies on Session.getCurrent() returning a
     * session.
     */
    public boolean isVisible() {
        if (roles!=null && roles.length!=0) {
            Session session = Session.getCurrent();
            for (SwbRole role : roles) {
                if (session.hasRole(role.name())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public MenuEntryData freeze() {
        return new MenuEntryData(this, false);
    }

    /**
     * A section's active flag depends on whether freezeEntries returned anything; a leaf is active
     * only when its id equals the active entry's id.
     */
    public MenuEntryData freeze(MenuEntryData activeEntry) {
        if (isSection()) {
            return new MenuEntryData(this, freezeEntries(activeEntry));
        } else {
            return new MenuEntryData(this, activeEntry!=null && activeEntry.id==id);
        }
    }

    public List<MenuEntryData> freezeEntries(MenuEntryData activeEntry) {
        /*
         * Optimization: do not freeze entries if active entry is not present
         * Otherwise every menu will create frozen copies of every entry.
         */
        boolean active = activeEntry!=null && (activeEntry.id==id || entrySet.contains(activeEntry.id));
        // Sections off the active path return no children, which MenuEntryData then marks
        // inactive; only children visible to the session are frozen.
        if (!active) {
            return Collections.emptyList();
        }
        return entries.stream()
            .filter(MenuEntry::isVisible)
            .map(entry -> entry.freeze(activeEntry))
            .collect(Collectors.toList());
    }

    public static class MenuEntryData {
        final int id;
        final String label;
        final String url;
        final String styleClass;
        final boolean active;
        final boolean section;
        final List<MenuEntryData> entries;

        /**
         * The URL is computed now through getUrl, so subclass overrides and the session's
         * visibility are fixed at freeze time.
         */
        MenuEntryData(MenuEntry entry, boolean active) {
            this(entry.id, entry.label, entry.getUrl(), entry.styleClass, active, false, Collections.emptyList());
        }

        MenuEntryData(MenuEntry entry, List<MenuEntryData> entries) {
            this(entry.id, entry.label, entry.getUrl(), entry.styleClass, entries!=null && !entries.isEmpty(), true, entries);
        }

        private MenuEntryData(int id, String label, String url, String styleClass, boolean active, boolean section, List<MenuEntryData> entries) {
            this.id = id;
            this.label = label;
            this.url = url;
            this.styleClass = styleClass;
            this.active = active;
            this.section = section;
            this.entries = entries;
        }

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }

        public String getStyleClass() {
            return styleClass;
        }

        public boolean isActive() {
            return active;
        }

        public boolean isSection() {
            return section;
        }

        public List<MenuEntryData> getEntries() {
            return entries;
        }
    }

}
