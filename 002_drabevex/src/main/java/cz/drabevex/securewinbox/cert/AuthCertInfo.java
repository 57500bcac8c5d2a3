package cz.drabevex.securewinbox.cert;

/**
 * What an authentication certificate carries about its user.
 */
public final class AuthCertInfo {

	/**
	 * OID of the otherName subject alternative name that holds the directory object GUID (UUID) of
	 * the user.
	 */
	public static final String DS_OID_UUID = "1.3.6.1.4.1.311.25.1";

	private AuthCertInfo() {
	}
}
