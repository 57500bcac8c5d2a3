/*
 * Builds a report row about watch settings for either a safe account or a box, on top of
 * `AbstractAccessReportResult`. It records the row's place in a tree (level, parent id, whether it
 * has children). The four watching getters delegate to the stored `BoxWatching`, so that object
 * must be non-null when they are called.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;

public class WatchingReportResult extends AbstractAccessReportResult {
    private static final long serialVersionUID = 1L;

    private BoxWatching boxWatching;
    private final int level;
    private final Integer parentId;
    private final boolean hasNoChild;

    /**
     * `parent` must be non-null, since its id is read directly. Account rows always get that
     * parent id and are always marked as having no children.
     */
    public WatchingReportResult(SafeAccount account, String domain, String owner, Box parent, BoxWatching boxWatching, int level) {
        super(account, domain, owner, parent);
        this.parentId = parent.getId();
        this.level = level;
        this.boxWatching = boxWatching;
        this.hasNoChild = true;
    }

    public WatchingReportResult(Box box, String domain, String owner, Box parent, BoxWatching boxWatching, int level, boolean hasNoChild) {
        super(box, domain, owner);
        // A parent id is kept only when the parent itself has a parent. For example, a box under a
        // top-level box whose `parentId` is null gets a null `parentId`, as does a box with no
        // parent.
        this.parentId = parent != null && parent.getParentId() != null ? parent.getId() : null;
        this.level = level;
        this.boxWatching = boxWatching;
        this.hasNoChild = hasNoChild;
    }

    /**
     * Returns the id worked out in this class's constructors rather than whatever the superclass
     * would give.
     */
    @Override
    public Integer getParentId() {
        return parentId;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Each watching getter reads the current state of the shared `BoxWatching`, so changes made to
     * that object after construction are reflected here.
     */
    public boolean isWatchingChanges() {
        return boxWatching.isWatchingChanges();
    }

    public boolean isWatchingAccesses() {
        return boxWatching.isWatchingAccesses();
    }

    public boolean isWatchingChangesInherited() {
        return boxWatching.isWatchingChangesInherited();
    }

    public boolean isWatchingAccessesInherited() {
        return boxWatching.isWatchingAccessesInherited();
    }

    public boolean isHasNoChild() {
        return hasNoChild;
    }



}
