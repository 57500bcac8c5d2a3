package cz.drabevex.libs.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding (standard alphabet with padding), handed on to java.util.Base64.
 */
public final class Base64 {

	/** Option for encodeBytes: break the output into lines of 76 characters. */
	public static final int DO_BREAK_LINES = 8;

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return encodeBytes(source, 0);
	}

	public static String encodeBytes(byte[] source, int options) {
		if ((options & DO_BREAK_LINES) != 0) {
			return java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(source);
		}
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Decodes Base64 text; line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s.getBytes(StandardCharsets.US_ASCII));
	}
}
