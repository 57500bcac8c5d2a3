package cz.drabevex.libs.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest (RFC 1321), handed on to the JDK.
 */
public class MD5 {

	private final MessageDigest md;

	public MD5() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] data) {
		md.update(data);
	}

	/**
	 * Finishes the digest and writes its 16 bytes to the start of out.
	 */
	public void md5final(byte[] out) {
		byte[] digest = md.digest();
		System.arraycopy(digest, 0, out, 0, digest.length);
	}
}
