/*
 * Checks the account record's new password and its repeat, treating two blank fields as valid so
 * that a record can be saved without setting a password. Only when at least one of them has
 * content does it defer to the inherited password change check on the same two keys.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.PasswordChangeValidator;

public class EmptyOrPasswordChangeValidator extends PasswordChangeValidator {

  public EmptyOrPasswordChangeValidator() {
    super(SecAccountRecord.NEW_PASSWD, SecAccountRecord.NEW_PASSWD_RE);
  }

  @Override
  public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
    try {
      String newPwd = values.get(SecAccountRecord.NEW_PASSWD);
      String newPwdRe = values.get(SecAccountRecord.NEW_PASSWD_RE);
      // Null and "" both count as blank: ("", null) returns true at once, while ("abc", "") goes
      // on to the inherited comparison.
      if((newPwd == null || newPwd.isEmpty()) && ( newPwdRe == null || newPwdRe.isEmpty()))
        return true;
    } catch (ConfigValueFormatException e) {
      // Both lookup failures reject the values without adding any message to msg.
      return false;
    } catch (ConfigValueMissingException e) {
      return false;
    }

    return super.validate(config, section, values, msg);
  }
}
