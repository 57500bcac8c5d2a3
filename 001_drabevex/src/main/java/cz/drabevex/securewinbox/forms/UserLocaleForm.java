/*
 * Declares a single-field form, section "lang.form" under prefix "user.", holding the user's
 * language with English as default.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.securewinbox.config.SecureWinboxConfig;

public class UserLocaleForm extends Config {
  public static final String LANG = "lang";

  public UserLocaleForm() {
    super("user.");
    ConfigSection sec = newSection("lang.form");
    sec.add(LANG, SecureWinboxConfig.AppLanguage.en);
    init();
  }
}
