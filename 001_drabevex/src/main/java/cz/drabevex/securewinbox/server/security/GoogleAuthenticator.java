package cz.drabevex.securewinbox.server.security;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * Time-based one-time passwords (RFC 6238, HMAC-SHA1, 6 digits) over a Base32 secret, as the
 * authenticator apps use them, and the otpauth URI those apps read from a QR code.
 */
public final class GoogleAuthenticator {

	private static final int SECRET_BYTES = 20;
	private static final int DIGITS = 6;

	private GoogleAuthenticator() {
	}

	/** A new random secret, Base32 encoded. */
	public static String getRandomSecretKey() {
		byte[] bytes = new byte[SECRET_BYTES];
		new SecureRandom().nextBytes(bytes);
		return new Base32().encodeToString(bytes).replace("=", "");
	}

	/** The code of the current time step of the given length (in seconds). */
	public static String getTOTPCode(String secretKey, int stepSeconds) {
		return getTOTPCode(secretKey, stepSeconds, 0);
	}

	/** The code of the time step {@code offset} steps away from the current one. */
	public static String getTOTPCode(String secretKey, int stepSeconds, int offset) {
		long step = System.currentTimeMillis() / 1000L / stepSeconds + offset;
		return code(new Base32().decode(secretKey.replace(" ", "").toUpperCase()), step);
	}

	static String code(byte[] key, long step) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
			int offset = hash[hash.length - 1] & 0xf;
			int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
					| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
			String code = Integer.toString(binary % 1_000_000);
			while (code.length() < DIGITS) {
				code = "0" + code;
			}
			return code;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("HmacSHA1 not available", e);
		}
	}

	/** The otpauth URI for the given secret, account and issuer. */
	public static String getGoogleAuthenticatorBarCode(String secretKey, String account, String issuer) {
		try {
			return "otpauth://totp/" + encode(issuer + ":" + account) + "?secret=" + encode(secretKey) + "&issuer="
					+ encode(issuer);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}
}
