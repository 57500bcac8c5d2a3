package cz.drabevex.passwords.manager;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;

/**
 * Encodings shared by the crypto service and the key classes: hex strings, the stored form of
 * encrypted box keys, passwords as bytes, and white box keys as secrets and shares.
 */
public final class Util {
	/**
	 * Marks a box key encrypted with the padded RSA cipher, as EncryptedBoxKey reads it.
	 */
	private static final String NEW_ENCRYPTION_PREFIX = "1:";

	private Util() {}

	public static String encodeHexString(byte[] bytes) {
		return Hex.toHexString(bytes);
	}

	public static byte[] decodeHexString(String hex) {
		return Hex.decode(hex);
	}

	/**
	 * Hex of the key bytes, prefixed when the key was encrypted with the padded cipher.
	 */
	public static String encodeKey(byte[] keyBytes, boolean newEncryption) {
		return (newEncryption ? NEW_ENCRYPTION_PREFIX : "") + encodeHexString(keyBytes);
	}

	public static byte[] decodeKey(String encodedKey) {
		return decodeHexString(useNewEncryption(encodedKey) ? encodedKey.substring(NEW_ENCRYPTION_PREFIX.length()) : encodedKey);
	}

	public static boolean useNewEncryption(String encodedKey) {
		return encodedKey.startsWith(NEW_ENCRYPTION_PREFIX);
	}

	public static byte[] encodePassword(String password) {
		return password.getBytes(StandardCharsets.UTF_8);
	}

	public static String decodePassword(byte[] password) {
		return new String(password, StandardCharsets.UTF_8);
	}

	/**
	 * The key bytes behind a leading 1 byte, so that leading zero bytes of the key survive the way
	 * back in secretToKey.
	 */
	public static BigInteger keyToSecret(byte[] keyBytes) {
		byte[] marked = new byte[keyBytes.length + 1];
		marked[0] = 1;
		System.arraycopy(keyBytes, 0, marked, 1, keyBytes.length);
		return new BigInteger(1, marked);
	}

	public static byte[] secretToKey(BigInteger secret) {
		byte[] marked = secret.toByteArray();
		// toByteArray may put a sign byte before the leading 1
		int start = marked[0] == 0 ? 2 : 1;
		byte[] keyBytes = new byte[marked.length - start];
		System.arraycopy(marked, start, keyBytes, 0, keyBytes.length);
		return keyBytes;
	}

	/**
	 * A share as its 4-byte index followed by the share value.
	 */
	public static byte[] encodeWhiteBoxKey(int index, BigInteger share) {
		byte[] value = share.toByteArray();
		return ByteBuffer.allocate(4 + value.length).putInt(index).put(value).array();
	}

	/**
	 * @return [Integer index, BigInteger share], as written by encodeWhiteBoxKey
	 */
	public static Object[] decodeWhiteBoxKey(byte[] keyBytes) {
		ByteBuffer buffer = ByteBuffer.wrap(keyBytes);
		int index = buffer.getInt();
		byte[] value = new byte[buffer.remaining()];
		buffer.get(value);
		return new Object[] { index, new BigInteger(value) };
	}
}
