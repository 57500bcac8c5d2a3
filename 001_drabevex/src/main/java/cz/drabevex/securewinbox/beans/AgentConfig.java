/*
 * Mutable agent settings under a fixed name: password pattern, seed base, a password target plus
 * admin user and group for each platform, station naming, flags, and sets of domain, user and tag
 * ids. The unprefixed fields serve every platform other than LINUX, MAC and LDAP.
 * getAdminUserName(platform) first looks up that platform's target through getPasswordTarget and
 * then picks a name. Name setters replace blank input with a per-field default, while target
 * setters store what they are given. getPatternChars returns an empty array until initPatternChars
 * finds a non-blank group.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.libs.crypto.PasswordGenerator;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.config.enums.AgentPlatform;
import cz.drabevex.securewinbox.config.enums.PasswordTarget;
import cz.drabevex.securewinbox.config.enums.StationNameMethod;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class AgentConfig {

    public static final String DEFAULT_PATTERN = "CVCVdddCVCCVdC";
    public static final String DEFAULT_SEEDBASE = "changeit";
    public static final PasswordTarget DEFAULT_PASSWORD_TARGET = PasswordTarget.USER;
    public static final StationNameMethod DEFAULT_STATION_NAME_METHOD = StationNameMethod.NETBIOS;

    public static final String DEFAULT_ADMIN_GROUP = "Administrators";
    public static final String DEFAULT_ADMIN_USER = "Administrator";
    /**
     * Empty defaults leave the Mac admin user and group unset until they are configured.
     */
    public static final String DEFAULT_MAC_ADMIN_GROUP = "";
    public static final String DEFAULT_MAC_ADMIN_USER = "";
    public static final String DEFAULT_LINUX_ADMIN_GROUP = "users";
    public static final String DEFAULT_LINUX_ADMIN_USER = "root";

    private final String name;
    private String seedBase = DEFAULT_SEEDBASE;
    private String pattern = DEFAULT_PATTERN;
    /**
     * Starts empty and has no setter; callers add platforms through the set returned by
     * getPlatforms.
     */
    private final EnumSet<AgentPlatform> platforms = EnumSet.noneOf(AgentPlatform.class);
    private PasswordTarget passwordTarget = DEFAULT_PASSWORD_TARGET;
    private String adminUserName = DEFAULT_ADMIN_USER;
    private String adminGroupName = DEFAULT_ADMIN_GROUP;
    private StationNameMethod stationNameMethod = DEFAULT_STATION_NAME_METHOD;
    private boolean updateDefaultPassword = false;
    private boolean onlineConfig = false;
    private boolean reRegisterable = false;
    private boolean manageableFromAllDomains = false;

    private PasswordTarget linuxPasswordTarget = DEFAULT_PASSWORD_TARGET;
    private String linuxAdminUserName = DEFAULT_LINUX_ADMIN_USER;
    private String linuxAdminGroupName = DEFAULT_LINUX_ADMIN_GROUP;

    private PasswordTarget macPasswordTarget = DEFAULT_PASSWORD_TARGET;
    private String macAdminUserName = DEFAULT_MAC_ADMIN_USER;
    private String macAdminGroupName = DEFAULT_MAC_ADMIN_GROUP;

    private PasswordTarget ldapPasswordTarget = DEFAULT_PASSWORD_TARGET;
    private String ldapAdminUserName = "";
    private String ldapAdminGroupName = "";

    // target characters
    private String patternChars1 = "";
    private String patternChars2 = "";
    private String patternChars3 = "";
    /**
     * Holds one row per non-blank character group, compacted in argument order; it stays 0x0 until
     * initPatternChars finds at least one group.
     */
    private char[][] patternChars = new char[0][0];

    /**
     * These stay null until set; the getters below substitute an empty set.
     */
    private Set<Integer> domains;
    private Set<Integer> users;
    private Set<Integer> usertags;

    public AgentConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public EnumSet<AgentPlatform> getPlatforms() {
        return platforms;
    }

    public PasswordTarget getPasswordTarget() {
        return passwordTarget;
    }

    /**
     * Stores the value as given, null included; a null target makes getAdminUserName return an
     * empty string for the unprefixed platforms.
     */
    public void setPasswordTarget(PasswordTarget pwdTarget) {
        this.passwordTarget = pwdTarget;
    }

    public StationNameMethod getStationNameMethod() {
        return stationNameMethod;
    }

    public void setStationNameMethod(StationNameMethod method) {
		// Null falls back to NETBIOS instead of being stored, so getStationNameMethod never
		// returns null.
		if (method != null) {
			this.stationNameMethod = method;
		} else {
			this.stationNameMethod = DEFAULT_STATION_NAME_METHOD;
		}
    }

    public boolean isUpdateDefaultPassword() {
		return updateDefaultPassword;
	}

	public void setUpdateDefaultPassword(boolean updateDefaultPassword) {
		this.updateDefaultPassword = updateDefaultPassword;
	}

	public boolean isOnlineConfig() {
		return onlineConfig;
	}

	public void setOnlineConfig(boolean onlineConfig) {
		this.onlineConfig = onlineConfig;
	}

	public boolean isReRegisterable() {
		return reRegisterable;
	}

	public void setReRegisterable(boolean reRegisterable) {
		this.reRegisterable = reRegisterable;
	}

	public boolean isManageableFromAllDomains() {
		return manageableFromAllDomains;
	}

	public void setManageableFromAllDomains(boolean manageableFromAllDomains) {
		this.manageableFromAllDomains = manageableFromAllDomains;
	}

	public String getAdminUserName() {
        return adminUserName;
    }

    /**
     * Blank input clears the name to an empty string, not to DEFAULT_ADMIN_USER, so a blank value
     * does not bring back "Administrator".
     */
    public void setAdminUserName(String userName) {
        this.adminUserName = safeValue(userName, "");
    }

    public String getAdminGroupName() {
        return adminGroupName;
    }

    /**
     * Unlike the user name, a blank group name reverts to DEFAULT_ADMIN_GROUP.
     */
    public void setAdminGroupName(String groupName) {
        this.adminGroupName = safeValue(groupName, DEFAULT_ADMIN_GROUP);
    }

    public PasswordTarget getLinuxPasswordTarget() {
        return linuxPasswordTarget;
    }

    public void setLinuxPasswordTarget(PasswordTarget pwdTarget) {
        this.linuxPasswordTarget = pwdTarget;
    }

    public String getLinuxAdminUserName() {
        return linuxAdminUserName;
    }

    /**
     * Blank input gives an empty string rather than DEFAULT_LINUX_ADMIN_USER.
     */
    public void setLinuxAdminUserName(String userName) {
        this.linuxAdminUserName = safeValue(userName, "");
    }

    public String getLinuxAdminGroupName() {
        return linuxAdminGroupName;
    }

    /**
     * Blank input reverts to DEFAULT_LINUX_ADMIN_GROUP.
     */
    public void setLinuxAdminGroupName(String groupName) {
        this.linuxAdminGroupName = safeValue(groupName, DEFAULT_LINUX_ADMIN_GROUP);
    }

    public PasswordTarget getMacPasswordTarget() {
        return macPasswordTarget;
    }

    public void setMacPasswordTarget(PasswordTarget pwdTarget) {
        this.macPasswordTarget = pwdTarget;
    }

    public String getMacAdminUserName() {
        return macAdminUserName;
    }

    public void setMacAdminUserName(String userName) {
        this.macAdminUserName = safeValue(userName, "");
    }

    public String getMacAdminGroupName() {
        return macAdminGroupName;
    }

    public void setMacAdminGroupName(String groupName) {
        this.macAdminGroupName = safeValue(groupName, "");
    }

    public PasswordTarget getLdapPasswordTarget() {
        return ldapPasswordTarget;
    }

    public void setLdapPasswordTarget(PasswordTarget pwdTarget) {
        this.ldapPasswordTarget = pwdTarget;
    }

    public String getLdapAdminUserName() {
        return ldapAdminUserName;
    }

    public void setLdapAdminUserName(String userName) {
        // LDAP names go through ValueUtil.trimToEmpty instead of safeValue, so no default is
        // substituted.
        this.ldapAdminUserName = ValueUtil.trimToEmpty(userName);
    }

    public String getLdapAdminGroupName() {
        return ldapAdminGroupName;
    }

    public void setLdapAdminGroupName(String groupName) {
        this.ldapAdminGroupName = ValueUtil.trimToEmpty(groupName);
    }

    public String getSeedBase() {
        return seedBase;
    }

    public void setSeedBase(String seedBase) {
        // A blank seed base reverts to DEFAULT_SEEDBASE, so this setter never stores a blank
        // value.
        this.seedBase = safeValue(seedBase, DEFAULT_SEEDBASE);
    }

    public String getPattern() {
        return pattern;
    }

    public String getSimplePattern() {
        // String.replace swaps each literal "[123]" for "*" and does not treat it as a regex; for
        // example "CVC[123]dd" becomes "CVC*dd".
        return pattern.replace("[123]", "*");
    }

    public void setPattern(String pattern) {
        // Blank input restores DEFAULT_PATTERN rather than storing an empty pattern.
        if (ValueUtil.isBlank(pattern)) {
            this.pattern = DEFAULT_PATTERN;
        } else {
            this.pattern = pattern;
        }
    }

    /**
     * Initialize pattern chars.
     */
    public void initPatternChars(String grp1, String grp2, String grp3) {
        // Sized for the three possible groups; i counts the non-blank groups and is also the next
        // free slot.
        final char[][] groups = new char[3][];

        int i = 0;
        // A blank argument leaves both its string field and its slot untouched, so later groups
        // move up: with grp1 blank and grp2 and grp3 set, grp2 lands in row 0 and grp3 in row 1.
        if (ValueUtil.isNotBlank(grp1)) {
            patternChars1 = grp1;
            groups[i++] = PasswordGenerator.createPatternChars(grp1);
        }

        if (ValueUtil.isNotBlank(grp2)) {
            patternChars2 = grp2;
            groups[i++] = PasswordGenerator.createPatternChars(grp2);
        }

        if (ValueUtil.isNotBlank(grp3)) {
            patternChars3 = grp3;
            groups[i++] = PasswordGenerator.createPatternChars(grp3);
        }

        // If all three arguments are blank, patternChars keeps its previous value, which is the
        // empty array on a fresh object; otherwise it is cut down to exactly i rows.
        if (i > 0) {
            patternChars = Arrays.copyOf(groups, i);
        }
    }

    /**
     * Returns array of pattern characters per group.
     *
     * @return char[][]
     */
    public char[][] getPatternChars() {
        return patternChars;
    }

    public String getPatternChars1() {
        return patternChars1;
    }

    public String getPatternChars2() {
        return patternChars2;
    }

    public String getPatternChars3() {
        return patternChars3;
    }

    public Set<Integer> getUsers() {
        // Collections.emptySet is immutable, so callers cannot add to the set returned while the
        // field is null.
        return users != null ? users : Collections.emptySet();
    }

    public void setUsers(Set<Integer> users) {
        this.users = users;
    }

    public Set<Integer> getDomains() {
        return domains != null ? domains : Collections.emptySet();
    }

    public void setDomains(Set<Integer> domains) {
        this.domains = domains;
    }

    public Set<Integer> getUsertags() {
        return usertags != null ? usertags : Collections.emptySet();
    }

    public void setUsertags(Set<Integer> usertags) {
        this.usertags = usertags;
    }

    /**
     * Returns username used for password update on target platform.
     *
     * @param platform target platform (Windows, Linux, ...)
     * @return String
     */
    public String getAdminUserName(AgentPlatform platform) {
        // Passes an empty default, so a GROUP target yields an empty user name.
        return getAdminUserName(platform, "");
    }

    /**
     * Returns username used for password update on target platform.
     *
     * @param platform target platform (Windows, Linux, ...)
     * @param defaultUserName username used if target is <code>GROUP</code>
     * @return String
     */
    public String getAdminUserName(AgentPlatform platform, String defaultUserName) {
        final String name;
        // Because the target is looked up first, a null platform throws NullPointerException in
        // the switch of getPasswordTarget before the switch here is reached.
        PasswordTarget target = getPasswordTarget(platform);
        if (target == PasswordTarget.USER) {
            switch (platform) {
                case LINUX:
                    name = linuxAdminUserName;
                    break;
                case MAC:
                    name = macAdminUserName;
                    break;
                case LDAP:
                    name = ldapAdminUserName;
                    break;
                // Any platform other than LINUX, MAC and LDAP uses the unprefixed field.
                default:
                    name = adminUserName;
                    break;
            }

        } else if (target == PasswordTarget.GROUP) {
            // For a GROUP target the caller's default wins: for example, LDAP with target GROUP
            // and default "svc" returns "svc" whatever ldapAdminUserName holds.
            name = defaultUserName;

        } else {
            // Reached for a null target or for any other PasswordTarget value.
            name = "";
        }

        return name;
    }

    /**
     * Returns group admin name used for password update on target platform.
     *
     * @param platform target platform (Windows, Linux, ...)
     * @return String
     */
    public String getAdminGroupName(AgentPlatform platform) {
        final String name;
        // Group names are chosen by platform alone, whatever that platform's password target is,
        // unlike in getAdminUserName.
        switch (platform) {
            case LINUX:
                name = linuxAdminGroupName;
                break;
            case MAC:
                name = macAdminGroupName;
                break;
            case LDAP:
                name = ldapAdminGroupName;
                break;
            default:
                name = adminGroupName;
                break;
        }

        return name;
    }

    /**
     * Returns password target used for password update on target platform.
     *
     * @param platform target platform (Windows, Linux, ...)
     * @return PasswordTarget
     */
    public PasswordTarget getPasswordTarget(AgentPlatform platform) {
        final PasswordTarget target;
        switch (platform) {
            case LINUX:
                target = linuxPasswordTarget;
                break;
            case MAC:
                target = macPasswordTarget;
                break;
            case LDAP:
                target = ldapPasswordTarget;
                break;
            default:
                target = passwordTarget;
                break;
        }

        return target;
    }

    /**
     * Used by the Windows, Linux and Mac name setters and by setSeedBase: a blank input is
     * replaced by defaultVal, and anything else is stored unchanged.
     */
    private static String safeValue(String userName, String defaultVal) {
        return ValueUtil.isBlank(userName) ? defaultVal : userName;
    }
}
