/*
 * Checks an access key against the password manager's protection key and reports failures as
 * message keys. The config-facing validate reads the value stored under the configured key name
 * and hands it to the static validate, which other code can also call directly. Format problems
 * with the value are only logged, while a missing value, an unknown user or a wrong key each add
 * their own error message.
 */
package cz.drabevex.safe.validator;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.passwords.core.ex.InvalidCurrentUserException;
import cz.drabevex.passwords.core.ex.InvalidProtectionKeyException;
import cz.drabevex.safe.service.SafeServiceLocator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessKeyValidator implements ConfigValidator {

  private final static Logger log = LoggerFactory.getLogger(AccessKeyValidator.class);
  /**
   * Name of the config value to read; the no-argument constructor sets it to "access_key".
   */
  private String key;

  public AccessKeyValidator(String key) {
    this.key = key;
  }

  public AccessKeyValidator() {
    key = "access_key";
  }

  /**
   * Returns false unless the static check passes. A format error adds no message and is only
   * logged, so the caller sees false with nothing to show the user.
   */
  @Override
  public boolean validate(Config cfg, ConfigSection section, ConfigValues values, Messages msg) {
    boolean result = false;

    try {
      String accessKey = values.get(key);
      result = validate(accessKey, msg);
    } catch (ConfigValueFormatException e) {
      log.error("invalid value format (" + key + ")", e);
    } catch (ConfigValueMissingException e) {
      msg.addError("m:AccessKeyValidator.missing");
    }
    return result;
  }

  /**
   * The key is accepted only if checkProtectionKey returns without throwing. A failure for the
   * current user and a failure for the key each add a different message and return false.
   */
  public static boolean validate(String password, Messages msg) {
    boolean result = false;

    try {
      SafeServiceLocator.getInstance().getPasswordManager().checkProtectionKey(password);
      result = true;
    } catch (InvalidCurrentUserException e) {
      log.debug("access key validation failed (invalid user):", e);
      msg.addError("m:AccessKeyValidator.invalid.user");
    } catch (InvalidProtectionKeyException e) {
      log.debug("access key validation failed:", e);
      msg.addError("m:AccessKeyValidator.invalid.password");
    }
    return result;
  }
}
