/*
 * Declares the form for adding a site key: a required site name and an authentication key, each 1
 * to 255 characters long, plus a check of the key by the caller's predicate. The predicate
 * validator is registered before the non-empty checks, and the constructor calls init() once
 * everything is registered.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.securewinbox.config.validators.FormFieldLengthValidator;

import java.util.function.Predicate;

public class UserSiteKeyForm  extends Config {

  public static final String AUTH_KEY = "auth_key";
  
  public static final String SITE_NAME = "site_name";

  public UserSiteKeyForm(Predicate<String> check) {
    super("user.site.");

    ConfigSection sc = newSection("edit.form");
    sc.add(SITE_NAME, "").setRequired();
    sc.add(AUTH_KEY, "").setRequired();

    sc.addValidator(new FormFieldLengthValidator(SITE_NAME, 1, 255));
    sc.addValidator(new FormFieldLengthValidator(AUTH_KEY, 1, 255));

    // Failure reports "m:user.site.auth.key.not.valid" under AUTH_KEY; the predicate is given
    // whatever key value the lookup returns.
    sc.addValidator(new SecretValidator("m:user.site.auth.key.not.valid", check));
    // Missing values are reported with "m:cfg.err.valuemissing" for both fields.
    sc.addValidator(new NonEmptyStringValidator(AUTH_KEY, "m:cfg.err.valuemissing"));
    sc.addValidator(new NonEmptyStringValidator(SITE_NAME, "m:cfg.err.valuemissing"));

    init();
  }

  private static class SecretValidator implements ConfigValidator {
    private final String messageKey;

    private final Predicate<String> predicate;

    SecretValidator(String msg, Predicate<String> check) {
      messageKey = msg;
      predicate = check;
    }

    @Override
    public boolean validate(Config cfg, ConfigSection cs, ConfigValues vals, Messages msg) {
      try {
        String authKey = vals.get(AUTH_KEY);
        if (predicate.test(authKey))
          return true;

        msg.addError(AUTH_KEY, messageKey);

      } catch (ConfigValueException e) {
        msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage(), new Object[0]);
      }

      return false;
    }

  }
}
