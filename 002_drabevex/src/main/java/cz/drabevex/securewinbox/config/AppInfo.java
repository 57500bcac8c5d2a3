package cz.drabevex.securewinbox.config;

/**
 * Provides application information.
 */
public class AppInfo
{
	private static final String name = "SecureAnyBox";
	private static final String version = "4.0-beta1";
	
	/**
	 * Protected, so the class is not created directly; all members are static.
	 */
	protected AppInfo()
	{
	}
	
	/**
	 * @return Application display name.
	 */
	public static String getDisplayName()
	{
		return name;
	}
	
	/**
	 * @return Application version string.
	 */
	public static String getVersion()
	{
		return version;
	}
}
