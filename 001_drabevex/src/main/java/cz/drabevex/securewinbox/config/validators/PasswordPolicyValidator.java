/*
 * Checks a new password value against an AlphabetPasswordPolicy. On failure it reports the
 * policy's minimum length and its minimum upper-case, lower-case and digit counts, and flags both
 * the main key and the alternate key, such as a confirmation field.
 */
package cz.drabevex.securewinbox.config.validators;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.passwords.manager.AlphabetPasswordPolicy;

public class PasswordPolicyValidator implements ConfigValidator
{
   private final String key;
   private final String altKey;
   private final AlphabetPasswordPolicy policy;

   
   public PasswordPolicyValidator(String key, String altKey, AlphabetPasswordPolicy policy)
   {
      this.key = key;
      this.altKey = altKey;
      this.policy = policy;
   }
   
   
   @Override
   public boolean validate(Config cfg, ConfigSection section, ConfigValues values, Messages msg)
   {
      // Stays false when reading the value throws, so a read error also fails validation.
      boolean result = false;

      try {
         String password = values.get(key);
         result = validate(password, msg);
      } catch (ConfigValueException e) {
         msg.addError(e.getKey(), e.getMessage())
            .t(e.getLocalizedMessage());
      }

      return result;
   }
   
   
   private boolean validate(String password, Messages msg)
   {
      // The policy receives the password as a char array produced by toCharArray.
      if (!policy.accept(password.toCharArray())) {
         // The four placeholders, in order, are the minimum length and the minimum upper-case,
         // lower-case and digit counts.
         msg.addError(Localized.msg("m:safe.password.policy.failed", policy.getMinLen(), policy.getMinUpper(),
            policy.getMinLower(), policy.getMinDigits()))
            .addKey(key)
            .addKey(altKey)
         ;
         
         return false;
      }

      return true;
   }
}
