package cz.drabevex.securewinbox.config;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.config.enums.AgentPlatform;
import cz.drabevex.securewinbox.config.enums.PasswordTarget;
import cz.drabevex.securewinbox.config.enums.StationNameMethod;

import java.util.EnumSet;

/**
 * Agent configuration for password generation.
 */
public class AgentConfig
{
	/**
	 * The seed base, admin user and group, password target and station name method defaults are
	 * the same values used by the swb section of SecureWinboxConfigV2.
	 */
	public static final String DEFAULT_PATTERN = "CVCVdddCVCCVdC";
	public static final String DEFAULT_SEEDBASE = "changeit";
	public static final PasswordTarget DEFAULT_PASSWORD_TARGET = PasswordTarget.USER;
	public static final StationNameMethod DEFAULT_STATION_NAME_METHOD = StationNameMethod.NETBIOS;
	public static final String DEFAULT_ADMIN_GROUP = "Administrators";
	public static final String DEFAULT_ADMIN_USER = "Administrator";
	public static final String DEFAULT_MAC_ADMIN_GROUP = "";
	public static final String DEFAULT_MAC_ADMIN_USER = "";
	public static final String DEFAULT_LINUX_ADMIN_GROUP = "users";
	public static final String DEFAULT_LINUX_ADMIN_USER = "root";
	
	private final String name;
	private String seedBase = DEFAULT_SEEDBASE;
	private String pattern =  DEFAULT_PATTERN;
	/**
	 * Final with no setter. Platforms are added or removed by changing this set in place through
	 * getPlatforms().
	 */
	private final EnumSet<AgentPlatform> platforms = EnumSet.noneOf(AgentPlatform.class);
	private PasswordTarget passwordTarget = DEFAULT_PASSWORD_TARGET;
	private String adminUserName = DEFAULT_ADMIN_USER;
	private String adminGroupName = DEFAULT_ADMIN_GROUP;
	private StationNameMethod stationNameMethod = DEFAULT_STATION_NAME_METHOD;
	private boolean updateDefaultPassword = false;
	// :linux
	private PasswordTarget linuxPasswordTarget = DEFAULT_PASSWORD_TARGET;
	private String linuxAdminUserName = DEFAULT_LINUX_ADMIN_USER;
	private String linuxAdminGroupName = DEFAULT_LINUX_ADMIN_GROUP;
	// :mac
	private PasswordTarget macPasswordTarget = DEFAULT_PASSWORD_TARGET;
	private String macAdminUserName = DEFAULT_MAC_ADMIN_USER;
	private String macAdminGroupName = DEFAULT_MAC_ADMIN_GROUP;
	// :ldap
	private PasswordTarget ldapPasswordTarget = DEFAULT_PASSWORD_TARGET;
	/**
	 * LDAP names start empty, and their setters never restore a default.
	 */
	private String ldapAdminUserName = "";
	private String ldapAdminGroupName = "";
	
	/**
	 * Creates new {@link AgentConfig}.
	 * @param name Configuration name.
	 */
	public AgentConfig(String name)
	{
		this.name = name;
	}
	
	/**
	 * @return Configuration name.
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * @return Platforms supported by this configuration.
	 */
	public EnumSet<AgentPlatform> getPlatforms()
	{
		// Returns the live set, not a copy, so changes made by the caller alter this
		// configuration.
		return platforms;
	}
	
	/**
	 * @return Password target - generate password for single account (as specified by {@link #getAdminUserName()})
	 * or whole group (as specified by {@link #getAdminGroupName()}).
	 */
	public PasswordTarget getPasswordTarget()
	{
		return passwordTarget;
	}
	
	/**
	 * Set password target - generate password for single account (as specified by {@link #getAdminUserName()})
	 * or whole group (as specified by {@link #getAdminGroupName()}).
	 */
	public void setPasswordTarget(PasswordTarget pwdTarget)
	{
		// Stored as given, null included. The platform target setters below do the same; only the
		// station name method falls back on null.
		this.passwordTarget = pwdTarget;
	}
	
	/**
	 * @return Method of generating station name.
	 */
	public StationNameMethod getStationNameMethod()
	{
		return stationNameMethod;
	}
	
	/**
	 * Set method of generating station name.
	 */
	public void setStationNameMethod(StationNameMethod method)
	{
		// Null resets to the default, so getStationNameMethod() never returns null.
		if (method != null)
			stationNameMethod = method;
		else
			stationNameMethod = DEFAULT_STATION_NAME_METHOD;
	}
	
	/**
	 * @return <b>true</b> if default password should be also replaced by new one.
	 */
	public boolean isUpdateDefaultPassword()
	{
		return updateDefaultPassword;
	}
	
	/**
	 * Set <b>true</b> to update also default password.
	 */
	public void setUpdateDefaultPassword(boolean updateDefaultPassword)
	{
		this.updateDefaultPassword = updateDefaultPassword;
	}
	
	/**
	 * @return Local or domain account to be reset by generator (e.g. <b>Administrator</b>).
	 * Applies only if {@link #getPasswordTarget()} is {@link PasswordTarget#USER}.
	 */
	public String getAdminUserName()
	{
		return adminUserName;
	}
	
	/**
	 * Set local or domain account to be reset by generator (e.g. <b>Administrator</b>).
	 * Applies only if {@link #getPasswordTarget()} is {@link PasswordTarget#USER}.
	 */
	public void setAdminUserName(String userName)
	{
		// A blank name becomes an empty string, not DEFAULT_ADMIN_USER. The default holds only
		// until the first call.
		adminUserName = safeValue(userName, "");
	}
	
	/**
	 * @return Local or domain group to be reset by generator (e.g. <b>Administrators</b>).
	 * Applies only if {@link #getPasswordTarget()} is {@link PasswordTarget#GROUP}.
	 */
	public String getAdminGroupName()
	{
		return adminGroupName;
	}
	
	/**
	 * Set local or domain group to be reset by generator (e.g. <b>Administrators</b>).
	 * Applies only if {@link #getPasswordTarget()} is {@link PasswordTarget#GROUP}.
	 */
	public void setAdminGroupName(String groupName)
	{
		// A blank group reverts to DEFAULT_ADMIN_GROUP rather than being stored.
		adminGroupName = safeValue(groupName, DEFAULT_ADMIN_GROUP);
	}
	
	/**
	 * @return Password target - generate password for single account (as specified by {@link #getLinuxAdminUserName()})
	 * or whole group (as specified by {@link #getLinuxAdminGroupName()}).
	 */
	public PasswordTarget getLinuxPasswordTarget()
	{
		return linuxPasswordTarget;
	}
	
	/**
	 * Set password target - generate password for single account (as specified by {@link #getLinuxAdminUserName()})
	 * or whole group (as specified by {@link #getLinuxAdminGroupName()}).
	 */
	public void setLinuxPasswordTarget(PasswordTarget pwdTarget)
	{
		this.linuxPasswordTarget = pwdTarget;
	}
	
	/**
	 * @return Local system account name to be used by generator (e.g. <b>root</b>).
	 * Applies only if {@link #getLinuxPasswordTarget()} is {@link PasswordTarget#USER}.
	 */
	public String getLinuxAdminUserName()
	{
		return linuxAdminUserName;
	}
	
	/**
	 * Set Linux local system account name to be reset by generator (e.g. <b>root</b>).
	 * Applies only if {@link #getLinuxPasswordTarget()} is {@link PasswordTarget#USER}.
	 */
	public void setLinuxAdminUserName(String userName)
	{
		// A blank name becomes an empty string, not DEFAULT_LINUX_ADMIN_USER.
		linuxAdminUserName = safeValue(userName, "");
	}
	
	/**
	 * @return Linux local group to be reset by generator.
	 * Applies only if {@link #getLinuxPasswordTarget()} is {@link PasswordTarget#GROUP}.
	 */
	public String getLinuxAdminGroupName()
	{
		return linuxAdminGroupName;
	}
	
	/**
	 * Set Linux local group to be reset by generator.
	 * Applies only if {@link #getLinuxPasswordTarget()} is {@link PasswordTarget#GROUP}.
	 */
	public void setLinuxAdminGroupName(String groupName)
	{
		// A blank group reverts to DEFAULT_LINUX_ADMIN_GROUP.
		linuxAdminGroupName = safeValue(groupName, DEFAULT_LINUX_ADMIN_GROUP);
	}
	
	/**
	 * @return Password target - generate password for single account (as specified by {@link #getMacAdminUserName()})
	 * or whole group (as specified by {@link #getMacAdminGroupName()}).
	 */
	public PasswordTarget getMacPasswordTarget()
	{
		return macPasswordTarget;
	}
	
	/**
	 * Set password target - generate password for single account (as specified by {@link #getMacAdminUserName()})
	 * or whole group (as specified by {@link #getMacAdminGroupName()}).
	 */
	public void setMacPasswordTarget(PasswordTarget pwdTarget)
	{
		this.macPasswordTarget = pwdTarget;
	}
	
	/**
	 * @return Local system account name to be used by generator.
	 * Applies only if {@link #getMacPasswordTarget()} is {@link PasswordTarget#USER}.
	 */
	public String getMacAdminUserName()
	{
		return macAdminUserName;
	}
	
	/**
	 * Set Mac OS local system account name to be reset by generator.
	 * Applies only if {@link #getMacPasswordTarget()} is {@link PasswordTarget#USER}.
	 */
	public void setMacAdminUserName(String userName)
	{
		macAdminUserName = safeValue(userName, "");
	}
	
	/**
	 * @return Mac OS local group to be reset by generator.
	 * Applies only if {@link #getMacPasswordTarget()} is {@link PasswordTarget#GROUP}.
	 */
	public String getMacAdminGroupName()
	{
		return macAdminGroupName;
	}
	
	/**
	 * Set Mac OS local group to be reset by generator.
	 * Applies only if {@link #getMacPasswordTarget()} is {@link PasswordTarget#GROUP}.
	 */
	public void setMacAdminGroupName(String groupName)
	{
		macAdminGroupName = safeValue(groupName, "");
	}
	
	/**
	 * @return Password target - generate password for single account (as specified by {@link #getLdapAdminUserName()})
	 * or whole group (as specified by {@link #getLdapAdminGroupName()}).
	 */
	public PasswordTarget getLdapPasswordTarget()
	{
		return ldapPasswordTarget;
	}
	
	/**
	 * Set password target - generate password for single account (as specified in {@link #ldapAdminUserName}) or
	 * whole group (as specified by {@link #ldapAdminGroupName}).
	 */
	public void setLdapPasswordTarget(PasswordTarget pwdTarget)
	{
		this.ldapPasswordTarget = pwdTarget;
	}
	
	/**
	 * @return LDAP user ID to be used by generator.
	 * Applies only if {@link #getLdapPasswordTarget()} is {@link PasswordTarget#USER}.
	 */
	public String getLdapAdminUserName()
	{
		return ldapAdminUserName;
	}
	
	/**
	 * Set LDAP system user ID to be reset by generator.
	 * Applies only if {@link #getLdapPasswordTarget()} is {@link PasswordTarget#USER}.
	 */
	public void setLdapAdminUserName(String userName)
	{
		// Goes through ValueUtil.trimToEmpty instead of safeValue, so there is no default to fall
		// back to. The other name setters keep surrounding whitespace.
		ldapAdminUserName = ValueUtil.trimToEmpty(userName);
	}
	
	/**
	 * @return LDAP group to be reset by generator.
	 * Applies only if {@link #getLdapPasswordTarget()} is {@link PasswordTarget#GROUP}.
	 */
	public String getLdapAdminGroupName()
	{
		return ldapAdminGroupName;
	}
	
	/**
	 * Set LDAP group to be reset by generator.
	 * Applies only if {@link #getLdapPasswordTarget()} is {@link PasswordTarget#GROUP}.
	 */
	public void setLdapAdminGroupName(String groupName)
	{
		ldapAdminGroupName = ValueUtil.trimToEmpty(groupName);
	}
	
	/**
	 * @return Base password from which are generated passwords for individual agents.
	 */
	public String getSeedBase()
	{
		return seedBase;
	}
	
	/**
	 * Set base password from which are generated passwords for individual agents.
	 */
	public void setSeedBase(String seedBase)
	{
		// A blank seed base reverts to DEFAULT_SEEDBASE rather than being stored.
		this.seedBase = safeValue(seedBase, DEFAULT_SEEDBASE);
	}
	
	/**
	 * @return Pattern for password generation.
	 */
	public String getPattern()
	{
		return pattern;
	}
	
	/**
	 * Set pattern for password generation.
	 */
	public void setPattern(String pattern)
	{
		// Only blankness is checked here; any other string is kept as the pattern.
		if (ValueUtil.isBlank(pattern))
			this.pattern = DEFAULT_PATTERN;
		else
			this.pattern = pattern;
	}
	
	// ---------------- methods for hiding platform differences -------------------
	/**
	 * @return Admin user name for given platform.
	 */
	public String getAdminUserName(AgentPlatform platform)
	{
		String result;
		
		// LINUX, MAC and LDAP have their own fields, and every other platform uses the unprefixed
		// ones. A null platform throws NullPointerException at the switch.
		switch(platform)
		{
			case LINUX:
				result = linuxAdminUserName;
				break;
			case MAC:
				result = macAdminUserName;
				break;
			case LDAP:
				result = ldapAdminUserName;
				break;
			default:
				result = adminUserName;
		}
		
		return result;
	}
	
	/**
	 * @return Admin group name for given platform.
	 */
	public String getAdminGroupName(AgentPlatform platform)
	{
		String result;
		
		// Same platform mapping as getAdminUserName(AgentPlatform).
		switch(platform)
		{
			case LINUX:
				result = linuxAdminGroupName;
				break;
			case MAC:
				result = macAdminGroupName;
				break;
			case LDAP:
				result = ldapAdminGroupName;
				break;
			default:
				result = adminGroupName;
		}
		
		return result;
	}
	
	/**
	 * @return Password target for given platform.
	 */
	public PasswordTarget getPasswordTarget(AgentPlatform platform)
	{
		PasswordTarget result;
		
		// Same platform mapping as getAdminUserName(AgentPlatform).
		switch(platform)
		{
			case LINUX:
				result = linuxPasswordTarget;
				break;
			case MAC:
				result = macPasswordTarget;
				break;
			case LDAP:
				result = ldapPasswordTarget;
				break;
			default:
				result = passwordTarget;
		}
		
		return result;
	}
	
	/**
	 * Returns defaultVal when the value is blank per ValueUtil.isBlank; otherwise returns the
	 * value unchanged, without trimming. Used for user names, group names and the seed base alike.
	 */
	private static String safeValue(String userName, String defaultVal)
	{
		if (ValueUtil.isBlank(userName))
			return defaultVal;
		else
			return userName;
	}
}
