/*
 * Wraps an AgentConfig and forwards a fixed set of getters to it. These cover the name, platforms,
 * station naming, registration flags, per-platform password targets and admin names, and the user,
 * user-tag and domain id sets. It adds no setters and keeps no state beyond the reference, so
 * every read reflects the wrapped object at call time. Collections are returned exactly as
 * AgentConfig hands them out, with no copy made here.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.config.enums.AgentPlatform;
import cz.drabevex.securewinbox.config.enums.PasswordTarget;
import cz.drabevex.securewinbox.config.enums.StationNameMethod;

import java.util.EnumSet;
import java.util.Set;

public class FilteredAgentConfig {

    private AgentConfig ac;

    /**
     * The reference is stored without a null check, so a null ac makes every getter throw
     * NullPointerException.
     */
    public FilteredAgentConfig(AgentConfig ac) {
        this.ac = ac;
    }

    public String getName() {
        return ac.getName();
    }

    public EnumSet<AgentPlatform> getPlatforms() {
        return ac.getPlatforms();
    }

    public PasswordTarget getPasswordTarget() {
        return ac.getPasswordTarget();
    }

    public StationNameMethod getStationNameMethod() {
        return ac.getStationNameMethod();
    }

    public boolean isUpdateDefaultPassword() {
        return ac.isUpdateDefaultPassword();
    }

    public boolean isOnlineConfig() {
        return ac.isOnlineConfig();
    }

    public boolean isReRegisterable() {
        return ac.isReRegisterable();
    }

    public String getAdminUserName() {
        return ac.getAdminUserName();
    }

    public String getAdminGroupName() {
        return ac.getAdminGroupName();
    }

    public PasswordTarget getLinuxPasswordTarget() {
        return ac.getLinuxPasswordTarget();
    }

    public String getLinuxAdminUserName() {
        return ac.getLinuxAdminUserName();
    }

    public String getLinuxAdminGroupName() {
        return ac.getLinuxAdminGroupName();
    }

    public PasswordTarget getMacPasswordTarget() {
        return ac.getMacPasswordTarget();
    }

    public String getMacAdminUserName() {
        return ac.getMacAdminUserName();
    }

    public String getMacAdminGroupName() {
        return ac.getMacAdminGroupName();
    }

    public PasswordTarget getLdapPasswordTarget() {
        return ac.getLdapPasswordTarget();
    }

    public String getLdapAdminUserName() {
        return ac.getLdapAdminUserName();
    }

    public String getLdapAdminGroupName() {
        return ac.getLdapAdminGroupName();
    }

    /**
     * The id sets pass through unchanged, so callers get whatever mutability the sets from
     * AgentConfig have.
     */
    public Set<Integer> getUsers() {
        return ac.getUsers();
    }

    public Set<Integer> getUsertags() {
        return ac.getUsertags();
    }

    public Set<Integer> getDomains() {
        return ac.getDomains();
    }

}
