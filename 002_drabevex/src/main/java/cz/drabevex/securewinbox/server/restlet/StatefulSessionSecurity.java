/*
 * Encrypts session cookies and tracks live sessions. Values are encrypted with the tail key of a
 * CircularBuffer of keys and tagged with that key's random id, so decrypt can find an older key by
 * its id. Each update call adds a new key and removes sessions idle longer than the timeout. A
 * decrypted cookie counts only if its session id is in activeSessions, which createSessionId fills
 * and logout or expiry empties. Every successful lookup refreshes that session's last access time.
 */
package cz.drabevex.securewinbox.server.restlet;

import cz.drabevex.libs.collections.CircularBuffer;
import cz.drabevex.libs.crypto.CryptoUtils;
import cz.drabevex.libs.crypto.EncryptedData;
import cz.drabevex.libs.crypto.RandomKeyGenerator;
import cz.drabevex.libs.restlet.CookieUtils;
import cz.drabevex.libs.restlet.SecureCookie;
import cz.drabevex.libs.restlet.SessionCookie;
import cz.drabevex.libs.restlet.SessionInfo;
import cz.drabevex.libs.restlet.SessionKey;
import cz.drabevex.libs.restlet.SessionSecurity;
import cz.drabevex.libs.util.Base64;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CookieSetting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts session cookie values with the current (rotating) secret key; former keys are still accepted when
 * decrypting. Also keeps track of the active sessions.
 */
public class StatefulSessionSecurity implements SessionSecurity {

  /**
   * Length in bytes of the random id that names each key.
   */
  private static final int KEY_ID_LEN = 4;

  private static final Logger log = LoggerFactory.getLogger(StatefulSessionSecurity.class);

  private String cryptoAlogrithm = "AES/GCM/NoPadding";

  private int keyLen = 32;

  /**
   * Idle time before a session expires; it also sets the cookie max age, the rotation interval and
   * the key buffer size.
   */
  private long sessionTimeoutSec;

  private CircularBuffer<SessionKey> secretKeys;

  /**
   * Passed to CookieUtils.setCookie, but applySessionCookieSettings then sets the max age to the
   * session timeout.
   */
  private int maxCookieAge = -1;

  private final RandomKeyGenerator rnd;

  public static final int DEFAULT_SALT_LEN = 16;

  /**
   * Salt length in bytes, also the minimum data length that decrypt will try to decrypt.
   */
  private int saltLen = DEFAULT_SALT_LEN;

  private String cookiePrefix = "";

  private static final int SESSION_RND_LEN = 6;

  public StatefulSessionSecurity(String cookiePrefix, long sessionTimeoutSec) {
    this(cookiePrefix, CryptoUtils.getRnd(), sessionTimeoutSec);
  }

  public StatefulSessionSecurity(String cookiePrefix, RandomKeyGenerator rnd, long sessionTimeoutSec) {
    this.cookiePrefix = cookiePrefix;
    this.rnd = rnd;
    setSessionTimeoutSec(sessionTimeoutSec);
  }

  /**
   * Maps the timeout to minutes: under 30 minutes gives 1, under an hour gives 5, under four hours
   * gives 10, and anything longer gives 15. For example, a 7200 s timeout gives 10.
   */
  public int getScheduleInterval() {
    int intervalMinutes = 15;
    if (sessionTimeoutSec < 30 * 60) {
      intervalMinutes = 1; // každou minutu
    } else if (sessionTimeoutSec < 60 * 60) {
      intervalMinutes = 5; // každých 5 minut
    } else if (sessionTimeoutSec < 4 * 60 * 60) {
      intervalMinutes = 10; // kadych 10 minut
    }
    return intervalMinutes;
  }

  public String getCryptoAlogrithm() {
    return cryptoAlogrithm;
  }

  /**
   * Adds a key before sweeping sessions; only the sweep's duration is logged, in nanoseconds.
   */
  public void update() {
    generateNewKey();

    long startT = System.nanoTime();
    expireOldSessions();
    long endT = System.nanoTime();

    log.debug("session expiration processed in " + (endT - startT) + " ns");

  }

  private void expireOldSessions() {
    long sessionTimeoutMs = sessionTimeoutSec * 1000;
    // Sessions last accessed before now minus the timeout are removed. ConcurrentHashMap permits
    // removing entries during forEach.
    long sessionExpirationTime = System.currentTimeMillis() - sessionTimeoutMs;
    activeSessions.forEach((key, entry) -> {
      if (entry.getLastAccess() < sessionExpirationTime) {
        log.debug("expiring session '" + key + "' - last access " + (System.currentTimeMillis() - entry.getLastAccess())
            + " ms ago (timeout = " + sessionTimeoutMs + ")");
        activeSessions.remove(key);
      }
    });
  }

  private void generateNewKey() {
    // The id is stored unencrypted in the cookie so that decrypt can select the matching key.
    byte[] id = rnd.createKey(KEY_ID_LEN);
    byte[] secretKey = rnd.createKey(keyLen);
    secretKeys.add(new SessionKey(id, secretKey));
  }

  public void setCryptoAlogrithm(String cryptoAlogrithm, int keyLen) {
    this.cryptoAlogrithm = cryptoAlogrithm;
    this.keyLen = keyLen;
    // All earlier keys are dropped, so cookies encrypted before this call fail with "Failed to
    // find corresponding session key!".
    this.secretKeys.clear();
    generateNewKey();
  }

  public void setSessionTimeoutSec(long sessionTimeoutSec) {
    this.sessionTimeoutSec = sessionTimeoutSec;
    int intervalMinutes = getScheduleInterval();
    // Keeps enough keys to cover one timeout. For 3600 s the interval is 10 minutes, giving 60 /
    // 10 = 6 keys; for 600 s it is 10 / 1 = 10 keys. A new buffer replaces the old one, so earlier
    // keys are lost.
    int keysToKeep = ((int) (sessionTimeoutSec / 60)) / intervalMinutes;
    this.secretKeys = new CircularBuffer<SessionKey>(keysToKeep);
    generateNewKey();
  }

  public void setEncryptedCookie(Response resp, String name, String value, String sessionId)
      throws GeneralSecurityException {
    // After the cookie is set, Secure is added only on confidential requests and the max age is
    // replaced by the timeout.
    CookieSetting cookie = CookieUtils.setCookie(resp, name, encrypt(value, sessionId), maxCookieAge);
    applySessionCookieSettings(cookie, resp.getRequest().isConfidential());
  }

  public SessionCookie getDecryptedCookie(Request request, String name) throws GeneralSecurityException {
    String cookie = CookieUtils.getCookie(request, name);
    return decrypt(cookie);
  }

  public String encrypt(String value, String sessionId) throws GeneralSecurityException {
    // Each call uses a fresh random salt. The result is base64(key id), ':', then encode's
    // base64(iv) ':' base64(data) for SessionCookie.format(sessionId, value).
    byte[] salt = rnd.createKey(saltLen);
    SessionKey secretKey = secretKeys.tail();
    return Base64.encodeBytes(secretKey.getId()) + ':'
        + encode(CryptoUtils.encrypt(cryptoAlogrithm, secretKey.getKey(), SessionCookie.format(sessionId, value), salt));
  }

  public SessionCookie decrypt(String secureCookie) throws GeneralSecurityException {
    if (secureCookie == null) {
      return null;
    }
    SecureCookie cookie = new SecureCookie(secureCookie);

    // first try the current (latest) secret key
    for (int i = secretKeys.size() - 1; i >= 0; i--) {
      SessionKey secretKey = secretKeys.get(i);
      // Only keys whose id matches the cookie's key id are tried.
      if (secretKey.hasId(cookie.getKeyId())) {
        try {
          // A null result (unknown session, short data) is returned at once, without trying other
          // keys.
          SessionCookie decrypted = decrypt(cookie.getEncryptedValue(), secretKey.getKey());
          return decrypted;
        } catch (GeneralSecurityException e) {
          // if this one fails, try with the former one; fail on the oldest key
          if (secretKey != secretKeys.head()) {
            continue;
          }
          throw e;
        }
      }
    }
    // Reached when no key in the buffer carries the cookie's id, for example after
    // setCryptoAlogrithm cleared the keys.
    throw new GeneralSecurityException("Failed to find corresponding session key!");
  }

  private String encode(EncryptedData encrypted) {
    return Base64.encodeBytes(encrypted.getIv()) + ':' + Base64.encodeBytes(encrypted.getData());
  }

  private EncryptedData decode(String encoded) {
    // Text before the first colon is the IV; with no colon, the whole string is data and the IV is
    // null.
    int col = encoded.indexOf(':');
    if (col != -1) {
      return new EncryptedData(Base64.decode(encoded.substring(0, col)), Base64.decode(encoded.substring(col + 1)));
    }
    return new EncryptedData(null, Base64.decode(encoded));
  }

  @Override
  public void getKeys(List<SessionKey> keys) {
    // Copies keys in index order, the same order in which setKeys adds them back.
    for (int i = 0; i < secretKeys.size(); i++) {
      keys.add(secretKeys.get(i));
    }
  }

  @Override
  public void setKeys(List<SessionKey> keys) {
    // Appends to the keys already held, such as the one the constructor created, rather than
    // replacing them.
    for (SessionKey key : keys) {
      secretKeys.add(key);
    }
  }

  @Override
  public boolean encryptedWithCurrentKey(String secureCookie) {
    try {
      if (secureCookie == null) {
        return false;
      }
      SecureCookie cookie = new SecureCookie(secureCookie);
      SessionKey currentKey = secretKeys.tail();
      if (!currentKey.hasId(cookie.getKeyId())) {
        return false;
      }
      decrypt(cookie.getEncryptedValue(), currentKey.getKey());
      return true;
    } catch (GeneralSecurityException e) {
      return false;
    }
  }

  private SessionCookie decrypt(String encryptedValue, byte[] secretKey) throws GeneralSecurityException {
    if (encryptedValue == null) {
      return null;
    }
    SessionCookie decrypted = null;
    EncryptedData encrypted = decode(encryptedValue);
    if (encrypted == null) {
      if (log.isDebugEnabled()) {
        log.debug("Cannot decode session value (invalid base64 value)");
      }
    } else if (encrypted.getData().length < saltLen) {
      // ignorovat prazdny cookie
      if (log.isDebugEnabled()) {
    	  log.debug("Ignorning empty session cookie");
      }
    } else {
      // Exceptions from CryptoUtils.decrypt propagate, so the public decrypt can retry with
      // another key of the same id.
      decrypted = new SessionCookie(CryptoUtils.decrypt(cryptoAlogrithm, secretKey, encrypted, saltLen));
      // A cookie that decrypts but names an inactive session yields null, not an exception.
      if (!sessionExists(decrypted.getSessionId())) {
        log.debug("Decrypted cookie with invalid/expired session id '" + decrypted.getSessionId() + "'!");
        return null;
      }
    }
    return decrypted;
  }

  private boolean sessionExists(String sessionId) {
    // Each successful lookup also updates the last access time, which keeps a used session from
    // being expired.
    SessionInfo session = activeSessions.get(sessionId);
    if (session != null) {
      session.setLastAccess(System.currentTimeMillis());
      return true;
    }
    return false;
  }

  @Override
  public String getCookieName(String cookieId) {
    // Example: prefix "app" and id "sid" give "app_sid", and getCookieId turns "app_sid" back into
    // "sid".
    return cookiePrefix.isEmpty() ? cookieId : cookiePrefix + '_' + cookieId;
  }

  @Override
  public String getCookieId(String cookieName) {
    if (cookiePrefix.isEmpty()) {
      return cookieName;
    } else {
      if (cookieName.startsWith(cookiePrefix + '_')) {
        return cookieName.substring(cookiePrefix.length() + 1);
      }
      // Names without the prefix map to this fixed marker rather than to null.
      return "<<unknown>>";
    }
  }

  // ///////////////////////////////////////
  // active sessions administration

  public AtomicLong sessionNo = new AtomicLong(1);

  /** klic je sessionId **/
  public ConcurrentHashMap<String, SessionInfo> activeSessions = new ConcurrentHashMap<String, SessionInfo>();

  @Override
  public String createSessionId() {
    // The counter starts at 1 and is incremented first, so the first id ends in "#2" after the
    // random part.
    long sessionNumber = sessionNo.incrementAndGet();
    String sessionId = rnd.createKeyString(SESSION_RND_LEN) + '#' + Long.toHexString(sessionNumber);
    activeSessions.put(sessionId, new SessionInfo(sessionId));

    log.debug("Logged in session id '" + sessionId + "'.");

    return sessionId;
  }

  @Override
  public void logoutSessionId(String sessionId) {
    if (sessionId == null) {
      return;
    }
    // Once the entry is removed, later cookies carrying this id decrypt to null.
    SessionInfo session = activeSessions.remove(sessionId);
    if (session != null) {
      log.debug("Logged out session id '" + sessionId + "'.");
    } else {
      log.warn("Logout attempted for invalid session id '" + sessionId + "'!");
    }
  }

  @Override
  public void getSessions(List<SessionInfo> sessions) {
    sessions.addAll(activeSessions.values());
  }

  @Override
  public void setSessions(List<SessionInfo> sessions) {
    // Restored sessions overwrite entries with the same id and keep their own stored last access
    // time.
    for (SessionInfo session : sessions) {
      activeSessions.put(session.getId(), session);
    }
  }

  @Override
  public void applySessionCookieSettings(CookieSetting cookie, boolean isHttps) {
    if (cookie == null) {
      return;
    }
    if (isHttps) {
      cookie.setSecure(true);
    }
    // The max age in seconds is the session timeout cast to int.
    cookie.setMaxAge((int) sessionTimeoutSec);
  }

}
