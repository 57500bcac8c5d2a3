/*
 * Checks time-based one-time codes for second-factor login and manages each user's secret. A code
 * is checked against the user's stored secret, with a tolerance of two time steps either way. A
 * secret can be registered only while none is stored. It is cleared either by the user with a
 * valid code, or by a user admin holding a valid access code who may manage the user's domain. The
 * last account and issuer used for the authenticator URI are kept as user properties and read back
 * with a fallback.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.InvalidParamException;
import cz.drabevex.securewinbox.ex.InvalidParameterException;
import cz.drabevex.securewinbox.server.security.GoogleAuthenticator;
import cz.drabevex.securewinbox.server.security.SwbRole;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SecondFactorServiceImpl implements SecondFactorService {
  public static final String SECONDFACTOR_LAST_ACCOUNT = "_secondfactor_last_account";
  public static final String SECONDFACTOR_LAST_ISSUER = "_secondfactor_last_issuer";
  private final UserPropertiesService userProperties;
  private final UserService userService;
  private final DomainService domainService;
  private final PasswordManager<Integer, Integer, User> passwordManager;

  public SecondFactorServiceImpl(UserService userService, UserPropertiesService userProperties, DomainService domainService, PasswordManager<Integer, Integer, User> passwordManager) {
    this.userService = userService;
    this.userProperties = userProperties;
    this.domainService = domainService;
    this.passwordManager = passwordManager;
  }

  /**
   * Tries offsets -2 to 2, five candidate codes in all, and stops at the first match; a null code
   * never matches, because equals with null returns false.
   */
  private boolean verifyCode(String securityCode, String secretKey) {
    boolean ret = false;

    // accept codes from two time steps before to two time steps after the current one
    int offs = -2;
    while (offs <= 2 && !ret) {
      ret = GoogleAuthenticator.getTOTPCode(secretKey, 30, offs).equals(securityCode);
      offs++;
    }

    return ret;
  }

  @Override
  public void resetWithSecurityCode(User user, String securityCode) throws InvalidParamException {
    // The code must be valid before the secret is cleared; storing null disables the second factor
    // and lets registerSecretKey accept a new key.
    checkSecurityCode(securityCode, user);
    userService.updateAuthSecret(user, null);
  }

  @Override
  public void resetWithAccessCode(User user, AccessCode<User> accessCode) {
    // The checks run in order: first the access code itself, then the user admin role of its
    // holder, then whether the target user's domain is one the holder may manage. Any failure
    // throws before the secret is touched.
    passwordManager.checkAccessCode(accessCode);
    if (!SwbRole.isUserAdmin(accessCode.getUser())) {
      throw new AccessDeniedException("Reset user's 2FA was denied");
    }

    Set<Integer> permittedDomains = domainService.manageableDomainSet(accessCode.getUser());
    if (!permittedDomains.contains(user.getDomain())) {
      throw new AccessDeniedException("You do not have permissions to reset 2FA of user from domain '" + domainService.getDomainName(user.getDomain()) + "'");
    }

    userService.updateAuthSecret(user, null);
  }

  @Override
  public void checkSecurityCode(String securityCode, String secretKey) throws InvalidParamException {
    if (!verifyCode(securityCode, secretKey)) {
      throw new InvalidParameterException("m:err.secondfactor.invalid");
    }
  }

  @Override
  public void checkSecurityCode(String securityCode, User user) throws InvalidParamException {
    String secretKey = user.getAuthSecretKey();
    // A null or blank secret means two-factor authentication is not enabled, so no code can be
    // valid.
    if (ValueUtil.isBlank(secretKey)) {
      throw new InvalidParameterException("User '" + user.getUsername() + "' (" + user.getId() + ") didn't enable two-factor authentication!");
    }
    checkSecurityCode(securityCode, secretKey);
  }

  @Override
  public void registerSecretKey(User user, String secretKey) throws InvalidParamException {
    // Only a null stored key counts as unset here, and null is what both reset methods store.
    if (user.getAuthSecretKey() != null) {
      throw new InvalidParameterException("Secret key already configured!");
    }

    userService.updateAuthSecret(user, secretKey);
  }

  @Override
  public String generateSecretKeyUri(String secretKey, String account, String issuer) {
    return GoogleAuthenticator.getGoogleAuthenticatorBarCode(secretKey, account, issuer);
  }

  @Override
  public void saveAccountInfo(Integer userId, String account, String issuer) {
    // Issuer and account are saved as two separate properties under the fixed keys above.
    userProperties.saveProperty(userId, SECONDFACTOR_LAST_ISSUER, issuer);
    userProperties.saveProperty(userId, SECONDFACTOR_LAST_ACCOUNT, account);
  }

  @Override
  public String getLastIssuer(Integer userId, String defaultValue) {
    return getUserProperty(userId, SECONDFACTOR_LAST_ISSUER, defaultValue);
  }

  @Override
  public String getLastAccount(Integer userId, String defaultValue) {
    return getUserProperty(userId, SECONDFACTOR_LAST_ACCOUNT, defaultValue);
  }

  private String getUserProperty(Integer userId, String property, String defaultValue) {
    String val = userProperties.getProperty(userId, property);
    // A stored value that is null, empty or whitespace only falls back to defaultValue.
    if (StringUtils.isNotBlank(val)) {
      return val;
    }
    return defaultValue;
  }
}
