package cz.drabevex.securewinbox.beans;

/**
 * Whether a user watches changes of and accesses to a box, and whether each setting is inherited
 * from a parent box rather than set on the box itself.
 */
public class BoxWatching {

    private final boolean watchingChanges;
    private final boolean watchingAccesses;
    private final boolean watchingChangesInherited;
    private final boolean watchingAccessesInherited;

    public BoxWatching(boolean watchingChanges, boolean watchingAccesses,
            boolean watchingChangesInherited, boolean watchingAccessesInherited) {
        this.watchingChanges = watchingChanges;
        this.watchingAccesses = watchingAccesses;
        this.watchingChangesInherited = watchingChangesInherited;
        this.watchingAccessesInherited = watchingAccessesInherited;
    }

    public boolean isWatchingChanges() {
        return watchingChanges;
    }

    public boolean isWatchingAccesses() {
        return watchingAccesses;
    }

    public boolean isWatchingChangesInherited() {
        return watchingChangesInherited;
    }

    public boolean isWatchingAccessesInherited() {
        return watchingAccessesInherited;
    }
}
