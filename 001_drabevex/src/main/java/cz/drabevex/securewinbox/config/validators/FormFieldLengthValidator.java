/*
 * Rejects a configuration value whose string length falls outside an inclusive min..max range. The
 * length can be measured on the unescaped text instead of the raw value. The unescape builder
 * calls must be made before the validator is used.
 */
package cz.drabevex.securewinbox.config.validators;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.util.Escape;

public class FormFieldLengthValidator implements ConfigValidator
{
   private String key;
   private int min;
   private int max;
   /**
    * Off by default, so the raw stored text is measured unless unescape() or unescape(char) was
    * called.
    */
   private boolean unescape = false;
   private char escapeChar = '\\';

   public FormFieldLengthValidator(String key, int min, int max)
   {
      this.key = key;
      this.min = min;
      this.max = max;
   }

   @Override
   public boolean validate(Config prevCfg, ConfigSection newCfgSection, ConfigValues newCfgValues, Messages msg)
   {
      try {
         String val = newCfgValues.get(key);
         // An absent value passes; only a value that is present is length-checked.
         if (val == null) return true;

         // The length is counted after unescaping, so escape characters in the stored form don't
         // count toward the limits.
         if (unescape) {
            val = Escape.unescape(val, escapeChar);
         }

         // Both bounds are inclusive: with min 3 and max 10, "ab" fails, while "abc" and a
         // ten-character value pass.
         if (val.length() < min) {
            msg.addError(key, "Minimum value length: " + min + "!")
               .t("cfg.err.stringtooshort", min);
            return false;
         }

         if (val.length() > max) {
            msg.addError(key, "Maximum value length: " + max + "!")
               .t("cfg.err.stringtoolong", max);
            return false;
         }

         return true;
      } catch (ConfigValueFormatException e) {
         msg.addError(key, "Invalid value format!")
            .t("cfg.err.valueformat");
      } catch (ConfigValueMissingException e) {
         msg.addError(key, "Missing value!").t("cfg.err.valuemissing");
      }
      return false;
   }
   
   /**
    * Returns this so the call can be chained onto the constructor when the validator is
    * registered.
    */
   public FormFieldLengthValidator unescape()
   {
      this.unescape = true;
      return this;
   }
   
   public FormFieldLengthValidator unescape(char ch)
   {
      this.unescape = true;
      this.escapeChar = ch;
      return this;
   }
}
