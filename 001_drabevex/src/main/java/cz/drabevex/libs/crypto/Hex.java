package cz.drabevex.libs.crypto;

/**
 * Lower-case hexadecimal text of digests and keys.
 */
public final class Hex {

	private Hex() {
	}

	public static String encode(byte[] data) {
		return cz.drabevex.libs.util.Hex.encode(data);
	}

	/**
	 * Two hex digits per byte with separator between them, e.g. ',' gives "0a,ff,12" (the form of
	 * binary values in Windows registry files).
	 */
	public static String encode(byte[] data, char separator) {
		String hex = encode(data);
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int k = 0; k < hex.length(); k += 2) {
			if (k > 0) sb.append(separator);
			sb.append(hex, k, k + 2);
		}
		return sb.toString();
	}
}
