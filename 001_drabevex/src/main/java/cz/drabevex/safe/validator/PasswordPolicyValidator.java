/*
 * Checks a password against a policy that sets a minimum length and minimum counts of upper-case
 * letters, lower-case letters and digits, with all four limits read from the SecureWinbox config.
 * The config-facing validate reads the password from the first key and passes all keys on. The
 * static validate builds the policy on each call and, on rejection, adds one error naming the
 * limits to every key.
 */
package cz.drabevex.safe.validator;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.passwords.manager.AlphabetPasswordPolicy;
import cz.drabevex.securewinbox.server.SecureWinboxServiceLocator;

public class PasswordPolicyValidator implements ConfigValidator {

  /**
   * At least one key is required, because keys[0] is read without a length check.
   */
  private String[] keys;

  public PasswordPolicyValidator(String... keys) {
    this.keys = keys; // the password is read from the first key, errors are reported for all keys
  }

  @Override
  public boolean validate(Config cfg, ConfigSection section, ConfigValues values, Messages msg) {
    boolean result = false;
    // A missing or badly formatted value is caught with no message added, so the result stays
    // false.
    try {
      String password = values.get(keys[0]);
      result = validate(password, msg, keys);
    } catch (ConfigValueFormatException e) {
    } catch (ConfigValueMissingException e) {
    }
    return result;
  }

  public static boolean validate(String password, Messages msg, String... keys) {
    // The limits are read again on each call, so a changed config value applies to the next check.
    Config cfg = SecureWinboxServiceLocator.getInstance().getConfig();

    int minLen = cfg.getInt("safeAccessCodeMinLen");
    int minUpper = cfg.getInt("safeAccessCodeMinUpper");
    int minLower = cfg.getInt("safeAccessCodeMinLower");
    int minDigits = cfg.getInt("safeAccessCodeMinDigits");
    AlphabetPasswordPolicy policy = new AlphabetPasswordPolicy(minLen, minUpper, minLower, minDigits);

    boolean ret = true;
    // The password must be non-null, since toCharArray is called on it directly.
    if (!policy.accept(password.toCharArray())) {
      // The message carries the four limits in the same order as the policy, e.g. 8, 1, 1, 1, so
      // the user can see what is required.
      Message message = msg.addError(Localized.msg("safe.password.policy.failed", minLen, minUpper, minLower, minDigits));
      for (String key : keys) {
        message.addKey(key);
      }
      ret = false;
    }

    return ret;
  }
}
