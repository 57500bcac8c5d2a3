/*
 * Declares the user preferences form in section "prefs.form": last page mode, access code and
 * authenticator switches, a password generator pattern, and safe notification settings. Fields get
 * defaults and validators in order, and init() runs last.
 */
package cz.drabevex.securewinbox.forms;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.PasswordGeneratorPatternValidator;
import cz.drabevex.securewinbox.config.enums.LastPageMode;
import cz.drabevex.securewinbox.config.validators.FormFieldLengthValidator;

public class UserPrefsForm extends Config {

  public static final String LAST_PAGE_MODE = "lastPageMode";
  
  public static final String LAST_PAGE = "lastPage";
  
  /**
   * Evaluates to "lastPage."; it is not registered as a field in this form.
   */
  public static final String LAST_PAGE_PREFIX = LAST_PAGE + '.';
  
  public static final String REMEMBER_ACCESS_CODE = "rememberAccessCode";
  
  public static final String ENABLE_SAFE_NOTIFICATION = "enableSafeNotification";
  
  public static final String NOTIFY_ONLY_WATCHED = "notifyOnlyWatched";
  
  public static final String WATCH_MY_BOXES = "watchMyBoxes";
  
  public static final String PASSWORD_PATTERN = "passwordPattern";
  
  public static final String USE_GOOGLE_AUTHENTICATOR = "googleAuthenticator";

  public UserPrefsForm() {
    super("user.");
    
    ConfigSection cs = newSection("prefs.form");
    // Last page mode defaults to LastPageMode.NONE.
    cs.add(LAST_PAGE_MODE, LastPageMode.NONE);
    cs.add(REMEMBER_ACCESS_CODE, true);
    cs.add(USE_GOOGLE_AUTHENTICATOR, true);
    cs.add(PASSWORD_PATTERN, "").setExample("CVCVdddCVCCVdC");
    cs.addValidator(new PasswordGeneratorPatternValidator(PASSWORD_PATTERN));
    // The pattern is checked both by the generator pattern validator and by the 0 to 255 length
    // limit.
    cs.addValidator(new FormFieldLengthValidator(PASSWORD_PATTERN, 0, 255).unescape());
    cs.add(ENABLE_SAFE_NOTIFICATION, true);
    // "Only watched" is shown only while notifications are enabled; the condition uses the literal
    // "true" rather than FormUtil.TRUE.
    cs.add(NOTIFY_ONLY_WATCHED, false).displayIf(ENABLE_SAFE_NOTIFICATION, new String[] { "true" });
    cs.add(WATCH_MY_BOXES, true);
    
    init();
  }
}
