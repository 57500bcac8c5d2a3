/*
 * Fixed build timestamp and development flag; the private constructor prevents any instance.
 */
package cz.drabevex.securewinbox;

/**
 * Udaje o sestavene verzi.
 *
 */
public final class BuildInfo {

	public static final String timeStamp = "2018-01-04 16:04:14";
	public static final boolean devel = false;

	private BuildInfo() {
	}

}
