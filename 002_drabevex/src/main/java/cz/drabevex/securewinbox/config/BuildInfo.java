/*
 * Constant build metadata, a timestamp string and a devel flag, never instantiated.
 */
package cz.drabevex.securewinbox.config;

public final class BuildInfo
{
	public static final String timeStamp = "2016-10-19 18:54:33";
	public static final boolean devel = false;
	
	private BuildInfo() {};
}
