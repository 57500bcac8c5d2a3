package cz.drabevex.libs.crypto;

import java.security.SecureRandom;

/**
 * Random keys from a SecureRandom: raw bytes, or text of letters and digits.
 */
public class RandomKeyGenerator {

	static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private final SecureRandom rnd = new SecureRandom();

	public byte[] createKey(int length) {
		byte[] key = new byte[length];
		rnd.nextBytes(key);
		return key;
	}

	/**
	 * length characters drawn evenly from ALPHABET.
	 */
	public String createKeyString(int length) {
		char[] key = new char[length];
		for (int k = 0; k < length; k++) {
			key[k] = ALPHABET.charAt(rnd.nextInt(ALPHABET.length()));
		}
		return new String(key);
	}
}
