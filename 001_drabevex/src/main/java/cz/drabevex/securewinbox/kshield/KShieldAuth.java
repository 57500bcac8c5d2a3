/*
 * Holds the session cookie names written by KShieldAuthManager, and the placeholder hostname
 * stored when the user has none.
 */
package cz.drabevex.securewinbox.kshield;

public final class KShieldAuth {

	private KShieldAuth() {
		throw new UnsupportedOperationException();
	}

	public static final String KSHIELD_AUTH = "KSHIELD_AUTH";
	public static final String TWO_FACTOR_AUTH = "TWO_FACTOR_AUTH";
	public static final String USER_HOSTNAME = "USER_HOSTNAME";

	public static final String DEFAULT_HOSTNAME = "ANY";
}
