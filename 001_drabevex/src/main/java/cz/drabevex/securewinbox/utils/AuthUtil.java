/*
 * Static helpers around login: reading and writing secure session cookies, hashing and checking
 * passwords, and reading two authentication settings from Config. New passwords are stored as
 * "BCRYPT:" plus a bcrypt string, with a fresh random salt saved hex-encoded beside it, while
 * verifyPassword also accepts the "SHA-256:" salted-digest format.
 */
package cz.drabevex.securewinbox.utils;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.crypto.RandomKeyGenerator;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.Hex;
import cz.drabevex.securewinbox.config.enums.KShieldAuthMode;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppRuntimeException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.generators.OpenBSDBCrypt;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Cookie;
import org.restlet.data.CookieSetting;
import org.restlet.util.Series;

public final class AuthUtil {

	public static final String KSHIELD_AUTH = "KSHIELD_AUTH";
	public static final String TWO_FACTOR_AUTH = "TWO_FACTOR_AUTH";
	public static final String USER_HOSTNAME = "USER_HOSTNAME";
	public static final String DEFAULT_HOSTNAME = "ANY";
	public static final String REQ_GROUP_ATTRIBUTE = "groupMembership";
	public static final String API_LOGIN = "API_LOGIN";

	private static final String HASHING_ALGORITHM = "SHA-256";
	private static final String HASHING_ALGORITHM_PREFIX = "SHA-256:";
	private static final String BCRYPT_ALGORITHM_PREFIX = "BCRYPT:";
	private static final int BCRYPT_COST = 10;
	private static final RandomKeyGenerator rkg = new RandomKeyGenerator();

	public static boolean isApiRequest(Request request) {
		return "true".equals(Session.getCurrent().getSecureCookie(request, API_LOGIN));
	}

	public static String getSecureCookie(Request request, String name) {
		return Session.getCurrent().getSecureCookie(request, name);
	}

	public static void setSecureCookie(String name, String value) {
		Response response = Response.getCurrent();
		Session.getCurrent().setSecureCookie(name, value);
		// Copies the new cookie into the current request so a later getSecureCookie in the same
		// request reads the new value.
		copyCookie(response, name);
	}

	public static void copyCookie(Response response, String name) {
		if (response != null) {
			CookieSetting cookie = response.getCookieSettings().getFirst(name);

			if (cookie != null) {
				Series<Cookie> cookies = response.getRequest().getCookies();
				// Earlier cookies of that name are removed first so only the new one remains.
				cookies.removeAll(name);
				cookies.add(cookie);
			}
		}
	}

	public static boolean verifyPassword(User user, char[] password) {
		String userPassword = user.getPassword();
		String saltStr = user.getSalt();
		String hashedPassword;
		// The stored value picks the check: a "BCRYPT:" prefix with a salt present goes to bcrypt,
		// which reads its salt from the hash string itself; otherwise a present salt means a
		// salted SHA-256 value.
		if (saltStr != null && userPassword != null && userPassword.startsWith(BCRYPT_ALGORITHM_PREFIX)) {
			return OpenBSDBCrypt.checkPassword(userPassword.substring(BCRYPT_ALGORITHM_PREFIX.length()), password);
		} else if (saltStr != null) {
			byte[] salt = Hex.decode(saltStr);
			hashedPassword = getHashedPassword_SHA(salt, password);
		} else if (userPassword != null && !userPassword.startsWith(HASHING_ALGORITHM_PREFIX)) {
			hashedPassword = new String(password);
		} else {
			hashedPassword = null;
		}
		// A null computed or stored value never matches.
		return passwordsMatch(hashedPassword, userPassword);
	}

	private static boolean passwordsMatch(String computedPassword, String userPassword) {
		return computedPassword != null && userPassword != null
				&& MessageDigest.isEqual(computedPassword.getBytes(StandardCharsets.UTF_8),
						userPassword.getBytes(StandardCharsets.UTF_8));
	}

	public static void setUserPassword(User user, char[] newPassword) {
		// Sixteen random bytes, the salt size bcrypt takes.
		byte[] salt = newSalt();
		String hashedPassword = getHashedPassword(salt, newPassword);
		user.setSalt(Hex.encode(salt));
		user.setPassword(hashedPassword);
	}

	public static String getHashedPassword(byte[] seed, char[] secret) {
		// Version "2b" with cost 10, meaning 2^10 rounds of key setup.
		return BCRYPT_ALGORITHM_PREFIX + OpenBSDBCrypt.generate("2b", secret, seed, BCRYPT_COST);
	}

	public static String getHashedPassword_SHA(byte[] seed, char[] secret) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(HASHING_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new AppRuntimeException("Failed to instantiate hashing algorithm: " + HASHING_ALGORITHM, e);
		}
		// Salt bytes are hashed before the UTF-8 password; the result is "SHA-256:" followed by
		// the hex digest.
		md.update(seed);
		md.update(new String(secret).getBytes(StandardCharsets.UTF_8));
		byte[] digest = md.digest();
		return HASHING_ALGORITHM_PREFIX + Hex.encode(digest);
	}

	public static byte[] newSalt() {
		return rkg.createKey(16);
	}

	public static boolean isKShieldInstalled(Config config) {
		// A mode string that names no KShieldAuthMode constant makes valueOf throw
		// IllegalArgumentException.
		return KShieldAuthMode.valueOf(config.get("kshieldAuthenticationMode")) != KShieldAuthMode.NONE;
	}

	public static boolean isKShieldPollingEnabled(Config config) {
		return config.getBoolean("kshieldPollEnabled");
	}

	private AuthUtil() {
		// Throwing stops instantiation even through reflection.
		throw new AssertionError();
	}
}
