package cz.drabevex.securewinbox.beans;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Usertags of one user gathered from all sources: assigned by hand, synchronized from a directory
 * and inherited from the user's domain. The names are kept sorted and without repeats.
 */
public class AgregatedUserUsertags {

    private final Collection<String> manualUsertags = new TreeSet<>();
    private final Collection<String> syncedUsertags = new TreeSet<>();
    private final Collection<String> domainUsertags = new TreeSet<>();
    private final Set<Integer> usertagIds = new HashSet<>();

    public Collection<String> getManualUsertags() {
        return manualUsertags;
    }

    public Collection<String> getSyncedUsertags() {
        return syncedUsertags;
    }

    public Collection<String> getDomainUsertags() {
        return domainUsertags;
    }

    public Set<Integer> getUsertagIds() {
        return usertagIds;
    }
}
