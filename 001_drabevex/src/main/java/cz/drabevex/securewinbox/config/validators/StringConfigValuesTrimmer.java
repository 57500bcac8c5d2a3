/*
 * Trims surrounding whitespace from one configuration value in place before the values go further;
 * a missing or non-string value is left as it is.
 */
package cz.drabevex.securewinbox.config.validators;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.ConfigValuesProcessor;

/**
 * A trimming ConfigValues processor.
 */
public class StringConfigValuesTrimmer implements ConfigValuesProcessor
{
   final String key;

   public StringConfigValuesTrimmer(String key)
   {
      this.key = key;
   }

   @Override
   public void process(ConfigValues newVals, Messages msg)
   {
      Object nameValObj = newVals.getValue(key);
      // instanceof is false for null, so an absent key is skipped.
      if (nameValObj instanceof String) {
         newVals.set(key, ((String) nameValObj).trim());
      }
   }
}
