/*
 * Builds the password change form, whose fields depend on the chosen constructor: an optional
 * security code, an optional current password, then always a new password and its repeat. Each
 * optional part appears only when its predicate is given, and the caller's predicate decides
 * whether the entered value is correct. Validation stops at the first error, so the validators run
 * in the order added: code, current password, non-empty new password, then match.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.PasswordChangeValidator;

import java.util.function.Predicate;

public class UserPasswordForm extends Config {
  public static final String SECCODE = "seccode";

  public static final String PASSWORD = "password";

  public static final String NEW_PASSWD = "password_new";

  public static final String NEW_PASSWD_RE = "password_repeat";

  /**
   * Public constructors pick which check is active: none, current password only, or security code
   * only; no public one sets both.
   */
  public UserPasswordForm() {
    this(null, null, null);
  }

  public UserPasswordForm(Predicate<String> checkPassword) {
    this(null, null, checkPassword);
  }

  public UserPasswordForm(String seccodeMsg, Predicate<String> checkCode) {
    this(seccodeMsg, checkCode, null);
  }

  private UserPasswordForm(String seccodeMsg, Predicate<String> checkCode, Predicate<String> checkPassword) {
    super("user.");

    ConfigSection sc = newSection("password.form");

    // Stopping at the first error makes the order of the addValidator calls below decide which
    // single message the user sees.
    sc.setExitValidationAfterFirstError(true);

    if (checkCode != null) {
      sc.add(SECCODE, "").setRequired().setSecret();
      // The message key comes from the caller and is reported when the code predicate returns
      // false.
      sc.addValidator(new SecCodeValidator(seccodeMsg, checkCode));
    }

    if (checkPassword != null) {
      sc.add(PASSWORD, "").setRequired().setSecret();
      sc.addValidator(new UserPasswordValidator(checkPassword));
    }

    sc.add(NEW_PASSWD, "").setRequired().setSecret().set("showPasswordStructure", true);
    sc.add(NEW_PASSWD_RE, "").setRequired().setSecret();
    sc.addValidator(new NonEmptyStringValidator(NEW_PASSWD, "m:user.password.notempty"));
    // A mismatch between new and repeated password reports "m:cfg.err.passmatch".
    sc.addValidator(new PasswordChangeValidator(NEW_PASSWD, NEW_PASSWD_RE).errorMessage("m:cfg.err.passmatch"));

    init();
  }

  /**
   * Passes the entered code to the caller's predicate and reports the caller's message key under
   * SECCODE when it fails.
   */
  private static class SecCodeValidator implements ConfigValidator {
    private final String messageKey;

    private final Predicate<String> checkCode;

    SecCodeValidator(String msg, Predicate<String> checkCode) {
      messageKey = msg;
      this.checkCode = checkCode;
    }

    @Override
    public boolean validate(Config cfg, ConfigSection cs, ConfigValues vals, Messages msg) {
      try {
        String password = vals.get(SECCODE);
        if (checkCode.test(password))
          return true;

        msg.addError(SECCODE, messageKey);
      } catch (ConfigValueException e) {
        // A failed lookup is reported under the key carried by the exception, with its localized
        // message, and the value is rejected.
        msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage(), new Object[0]);
      }

      return false;
    }
  }

  /**
   * Same shape as SecCodeValidator, but for the current password, with the fixed key
   * "m:user.password.invalid".
   */
  private static class UserPasswordValidator implements ConfigValidator {
    private final Predicate<String> checkPassword;

    UserPasswordValidator(Predicate<String> checkPassword) {
      this.checkPassword = checkPassword;
    }

    @Override
    public boolean validate(Config cfg, ConfigSection cs, ConfigValues vals, Messages msg) {
      try {
        String password = vals.get(PASSWORD);
        if (checkPassword.test(password))
          return true;

        msg.addError(PASSWORD, "m:user.password.invalid");
      } catch (ConfigValueException e) {
        msg.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage(), new Object[0]);
      }

      return false;
    }
  }
}
