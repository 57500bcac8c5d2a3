/*
 * Static helpers for authentication: reading and writing secure session cookies, hashing and
 * checking user passwords, and reading KShield settings from the configuration. setUserPassword
 * stores passwords as "BCRYPT:"-prefixed bcrypt strings with a hex salt. verifyPassword also
 * accepts salted "SHA-256:" hashes and unsalted plain-text values, choosing the method from the
 * stored salt and prefix.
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
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.crypto.generators.OpenBSDBCrypt;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Cookie;
import org.restlet.data.CookieSetting;
import org.restlet.util.Series;

public final class AuthUtil {

    public static final String KSHIELD_AUTH = "KSHIELD_AUTH";
    public static final String SECONDFACTOR_AUTH = "TWO_FACTOR_AUTH";

    public static final String USER_HOSTNAME = "USER_HOSTNAME";
    public static final String DEFAULT_HOSTNAME = "ANY";

    public static final String REQ_GROUP_ATTRIBUTE = "groupMembership";

    public static final String API_LOGIN = "API_LOGIN";

    private static final String HASHING_ALGORITHM = "SHA-256";
    private static final String HASHING_ALGORITHM_PREFIX = "SHA-256:";
    private static final String BCRYPT_ALGORITHM_PREFIX = "BCRYPT:";
    private static final int BCRYPT_COST = 10;

    public static final Set<String> SAB_SESSION_COOKIES = new HashSet<>(4);
    static {
      SAB_SESSION_COOKIES.add("UUID");
      SAB_SESSION_COOKIES.add("Credentials");
      SAB_SESSION_COOKIES.add(REQ_GROUP_ATTRIBUTE);
      SAB_SESSION_COOKIES.add("scp");
      SAB_SESSION_COOKIES.add(KSHIELD_AUTH);
      SAB_SESSION_COOKIES.add(SECONDFACTOR_AUTH);
    }

    private static final RandomKeyGenerator rkg = new RandomKeyGenerator();

    public static boolean wasAuthenticatedUsingApiLogin(Request request) {
      // True only when the API_LOGIN cookie holds exactly "true"; a missing cookie yields null and
      // so false.
      return "true".equals(Session.getCurrent().getSecureCookie(request, API_LOGIN, null));
    }

    public static String getSecureCookie(Request request, String name) {
      return Session.getCurrent().getSecureCookie(request, name, null);
    }

    public static void setSecureCookie(String name, String value) {
      Response response = Response.getCurrent();
      Session.getCurrent().setSecureCookie(name, value);
      // Mirrors the new cookie into the current request, so later reads within the same request
      // see the value just set.
      copyCookie(response, name);
    }

    public static void copyCookie(Response response, String name) {
      if (response != null) {
        // Only the first setting with this name is copied, and it replaces all request cookies of
        // that name; nothing happens without a current response or a matching setting.
        CookieSetting cookie = response.getCookieSettings().getFirst(name);
        if (cookie != null) {
          Series<Cookie> cookies = response.getRequest().getCookies();
          cookies.removeAll(name);
          cookies.add(cookie);
        }
      }
    }

    public static boolean verifyPassword(User user, char[] password) {
      String hashedPassword;
      String userPassword = user.getPassword();
      String saltStr = user.getSalt();
      
      // A stored salt marks a hashed record; without one, the stored value is either plain text or
      // a SHA hash that cannot be checked.
      if (saltStr != null){
        byte[] salt = Hex.decode(saltStr);
        // Bcrypt strings carry their own salt, so the decoded salt is not used on this path, but
        // the stored salt must still be valid hex because it is decoded first.
        if (userPassword.startsWith(BCRYPT_ALGORITHM_PREFIX)) {
          String encryptedPassword = userPassword.substring(BCRYPT_ALGORITHM_PREFIX.length());
          return OpenBSDBCrypt.checkPassword(encryptedPassword, password);
        } else if (userPassword.startsWith(HASHING_ALGORITHM_PREFIX)) {// Directly compare SHA hash           
          hashedPassword = getHashedPassword_SHA(salt, password);
        } else {
          // A salted record with an unknown prefix never matches.
          hashedPassword = null;
        }  
      }
      else{
        // An unsalted SHA value cannot be recomputed, so such a record, like a null password,
        // always fails.
        if (userPassword == null || userPassword.startsWith(HASHING_ALGORITHM_PREFIX)) {
          hashedPassword = null;
        } else { // stored as plain text
          // Plain text: the entered password is compared directly with the stored value.
          hashedPassword = new String(password);
        }
      }

      return passwordsMatch(hashedPassword, userPassword);
    }
    
    private static boolean passwordsMatch(String computedPassword, String userPassword) {
      // MessageDigest.isEqual compares the full UTF-8 byte arrays; a null on either side counts as
      // a mismatch.
      return computedPassword != null && userPassword != null
          && MessageDigest.isEqual(computedPassword.getBytes(StandardCharsets.UTF_8), userPassword.getBytes(StandardCharsets.UTF_8));
    }

    public static void setUserPassword(User user, char[] newPassword) {
      // The salt is stored in hex next to the hash, so verifyPassword takes its salted bcrypt
      // branch.
      byte[] salt = newSalt();
      String hashedPassword = getHashedPassword(salt, newPassword);
      user.setSalt(Hex.encode(salt));
      user.setPassword(hashedPassword);
    }

    public static String getHashedPassword(byte[] seed, char[] secret) {
      // Uses bcrypt version 2b with cost 10, that is 2^10 key-expansion rounds; seed is the salt,
      // and the result gets the BCRYPT: prefix that verifyPassword looks for.
      String secure = OpenBSDBCrypt.generate("2b", secret, seed, BCRYPT_COST);
      return BCRYPT_ALGORITHM_PREFIX + secure;
    }
    
    public static String getHashedPassword_SHA(byte[] seed, char[] secret) {
      MessageDigest md;
      try {
        md = MessageDigest.getInstance(HASHING_ALGORITHM);
      } catch (NoSuchAlgorithmException e) {
        throw new AppRuntimeException("Failed to instantiate hashing algorithm: " + HASHING_ALGORITHM, e);
      }

      // Hashes the salt bytes followed by the UTF-8 password, then hex-encodes the digest behind
      // the "SHA-256:" prefix, the same form verifyPassword compares against.
      md.update(seed);
      md.update(new String(secret).getBytes(StandardCharsets.UTF_8));
      byte[] digest = md.digest();

      return HASHING_ALGORITHM_PREFIX + Hex.encode(digest);
    }

    public static byte[] newSalt() {
      return rkg.createKey(16);
    }

    public static boolean isKShieldInstalled(Config config) {
      // kshieldEnabled defaults to true; Enum.valueOf throws if kshieldAuthenticationMode is null
      // or is not a KShieldAuthMode name.
      return config.getBoolean("kshieldEnabled", true) && KShieldAuthMode.valueOf(config.get("kshieldAuthenticationMode")) != KShieldAuthMode.NONE;
    }

    public static boolean isKShieldPollingEnabled(Config config) {
      return config.getBoolean("kshieldPollEnabled");
    }
    
    private AuthUtil() {
      // Throwing stops the class from being instantiated, even through reflection.
      throw new AssertionError();
    }
}
