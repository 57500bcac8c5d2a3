package cz.drabevex.libs.restlet;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Cookie;
import org.restlet.data.CookieSetting;

/**
 * Encrypts the values of the session's secure cookies with a secret key made when the server
 * starts, so a client can neither read nor forge them. The same key is handed to the cookie
 * authenticator for its credentials cookie; a restart ends every session.
 */
public class SessionSecurity {

	private static final int KEY_LEN = 32;

	private final SecureRandom rnd = new SecureRandom();
	private final byte[] secretKey;
	private String cryptoAlgorithm = "AES/GCM/NoPadding";
	private final Set<String> cookieNames = ConcurrentHashMap.newKeySet();

	public SessionSecurity() {
		secretKey = new byte[KEY_LEN];
		rnd.nextBytes(secretKey);
	}

	public byte[] getSecretKey() {
		return secretKey.clone();
	}

	public String getCryptoAlogrithm() {
		return cryptoAlgorithm;
	}

	/** A JCE transformation for AES, e.g. "AES/CBC/PKCS5Padding" or "AES/GCM/NoPadding". */
	public void setCryptoAlogrithm(String cryptoAlgorithm) {
		this.cryptoAlgorithm = cryptoAlgorithm;
	}

	/** The names of the secure cookies written so far. */
	public Set<String> getSecureCookieNames() {
		return Collections.unmodifiableSet(cookieNames);
	}

	/** The name of the session cookie with the given id (the cookies carry no name prefix). */
	public String getCookieName(String cookieId) {
		return cookieId;
	}

	/** A new random id for a session (e.g. carried in an authenticator's credentials). */
	public String createSessionId() {
		byte[] id = new byte[12];
		rnd.nextBytes(id);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(id);
	}

	/** base64url(iv) '.' base64url(encrypted UTF-8 value); a null value stays null. */
	public String encrypt(String value) throws GeneralSecurityException {
		if (value == null) {
			return null;
		}
		Cipher cipher = Cipher.getInstance(cryptoAlgorithm);
		byte[] iv = new byte[ivLength(cipher)];
		rnd.nextBytes(iv);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey, "AES"), params(iv));
		byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
		Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
		return enc.encodeToString(iv) + '.' + enc.encodeToString(data);
	}

	public String decrypt(String encrypted) throws GeneralSecurityException {
		if (encrypted == null) {
			return null;
		}
		int dot = encrypted.indexOf('.');
		if (dot == -1) {
			throw new GeneralSecurityException("Invalid encrypted value!");
		}
		byte[] iv;
		byte[] data;
		try {
			Base64.Decoder dec = Base64.getUrlDecoder();
			iv = dec.decode(encrypted.substring(0, dot));
			data = dec.decode(encrypted.substring(dot + 1));
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Invalid encrypted value!", e);
		}
		Cipher cipher = Cipher.getInstance(cryptoAlgorithm);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey, "AES"), params(iv));
		try {
			return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
		} catch (ProviderException e) {
			// GCM throws this, not a GeneralSecurityException, for data shorter than its tag
			throw new GeneralSecurityException("Invalid encrypted value!", e);
		}
	}

	/** The decrypted value of the named cookie, or null when the request has none (or a removed, empty one). */
	public String getSecureCookie(Request request, String name) throws GeneralSecurityException {
		Cookie cookie = request.getCookies().getFirst(name);
		if (cookie == null || cookie.getValue() == null || cookie.getValue().isEmpty()) {
			return null;
		}
		return decrypt(cookie.getValue());
	}

	/**
	 * Sets the named cookie to the encrypted value (an empty one too); a null value removes the
	 * cookie from the client.
	 */
	public CookieSetting setSecureCookie(Response response, String name, String value) throws GeneralSecurityException {
		cookieNames.add(name);
		boolean remove = value == null;
		CookieSetting cookie = new CookieSetting(0, name, remove ? "" : encrypt(value), "/", null);
		cookie.setAccessRestricted(true);
		if (remove) {
			cookie.setMaxAge(0);
		}
		if (response.getRequest() != null && response.getRequest().isConfidential()) {
			cookie.setSecure(true);
		}
		response.getCookieSettings().removeAll(name);
		response.getCookieSettings().add(cookie);
		return cookie;
	}

	private int ivLength(Cipher cipher) {
		if (cryptoAlgorithm.toUpperCase().contains("/GCM/")) {
			return 12;
		}
		int bs = cipher.getBlockSize();
		return usesIv() ? (bs > 0 ? bs : 16) : 0;
	}

	private boolean usesIv() {
		String alg = cryptoAlgorithm.toUpperCase();
		return alg.contains("/") && !alg.contains("/ECB/");
	}

	private AlgorithmParameterSpec params(byte[] iv) {
		if (iv.length == 0) {
			return null;
		}
		if (cryptoAlgorithm.toUpperCase().contains("/GCM/")) {
			return new GCMParameterSpec(128, iv);
		}
		return new IvParameterSpec(iv);
	}
}
