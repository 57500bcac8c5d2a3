/*
 * Stops two HTTP interfaces from sharing one address. The host and port in the new values are
 * checked against another interface's host and port, which are read from the existing
 * configuration. When a certificate key is given, the comparison is made only if that key has a
 * value there.
 */
package cz.drabevex.securewinbox.config.validators;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;

import java.util.Objects;

public class HttpAddressValidator implements ConfigValidator
{
   private final String hostKey;
   private final String portKey;
   private final String otherHostKey;
   private final String otherPortKey;
   private final String otherCertKey;

   
   public HttpAddressValidator(String hostKey, String portKey, String otherHostKey, String otherPortKey)
   {
      // An empty certificate key turns the certificate condition off, so the check rests only on
      // the other interface's host and port.
      this(hostKey, portKey, otherHostKey, otherPortKey, "");
   }

   public HttpAddressValidator(String hostKey, String portKey, String otherHostKey, String otherPortKey, String otherCertKey)
   {
      Objects.requireNonNull(hostKey);
      Objects.requireNonNull(portKey);
      Objects.requireNonNull(otherHostKey);
      Objects.requireNonNull(otherPortKey);
      Objects.requireNonNull(otherCertKey);
      this.hostKey = hostKey;
      this.portKey = portKey;
      this.otherHostKey = otherHostKey;
      this.otherPortKey = otherPortKey;
      this.otherCertKey = otherCertKey;
   }
   
   
   @Override
   public boolean validate(Config cfg, ConfigSection section, ConfigValues values, Messages msg)
   {
      try {
         String otherHost = cfg.get(otherHostKey);
         String otherPort = cfg.get(otherPortKey);

         // The other interface counts only when no certificate key is configured or its
         // certificate value exists, and only when both its host and port are non-blank.
         if ((ValueUtil.isEmpty(otherCertKey) || cfg.getValue(otherCertKey) != null) &&
               ValueUtil.isNotBlank(otherHost) && ValueUtil.isNotBlank(otherPort))
         {
            String host = values.get(hostKey);
      
            String port = values.get(portKey);
      
            // The host is compared case-insensitively and the port as an exact string.
            // "Example.local"/"443" clashes with "example.local"/"443", but "0443" does not match
            // "443". A null new host never matches.
            if (otherHost.equalsIgnoreCase(host) && otherPort.equals(port)) {
               // The error is attached to both the host and the port keys, so both form fields are
               // flagged.
               msg.addError(Localized.msg("m:cfg.duplicate.http.interface", host, port))
                  .addKey(hostKey)
                  .addKey(portKey);
      
               return false;
            }
         }
      } catch (ConfigValueException e) {
         msg.addError(e.getKey(), e.getMessage())
            .t(e.getLocalizedMessage());
         
         return false;
      }
      
      return true;
   }
}
