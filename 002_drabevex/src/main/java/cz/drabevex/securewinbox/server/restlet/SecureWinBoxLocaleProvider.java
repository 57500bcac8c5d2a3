/*
 * Picks the locale for the current request or user. getCurrentLocale tries the locale from the
 * parent provider first, then the configured "lang" value, then the JVM default.
 * getCurrentUserLocale returns the logged-in user's own non-blank locale, else the non-blank
 * locale of that user's domain, else null.
 */
package cz.drabevex.securewinbox.server.restlet;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.services.UserContext;
import cz.drabevex.securewinbox.services.UserService;

import java.util.Locale;

import javax.annotation.Resource;

public class SecureWinBoxLocaleProvider extends LocaleProvider {
  
  @Resource
  private Config config;
  
  @Resource
  private UserService userService;
  
  public SecureWinBoxLocaleProvider() {
    super(null);
  }
  
  @Override
  public Locale getCurrentLocale() {
    Locale locale = super.getCurrentLocale();
    if (locale == null) {
      // A non-null "lang" value becomes a language-only Locale, and a missing value falls back to
      // the platform default.
      String lang = config.get("lang");
      return lang != null ? new Locale(lang) : Locale.getDefault();
    }
    return locale;
  }
  
  public String getCurrentUserLocale() {
    User currentUser = UserContext.currentUser();
    if (currentUser != null) {
      // najdi aktualni jazyk jazyk uzivatele
      if (ValueUtil.isNotBlank(currentUser.getLocale())) {
        return currentUser.getLocale();
      }
      
      // najdi defaultni jazyk domeny
      ReadOnlyDomain domain = userService.getCachedUserDomain(currentUser);
      if (ValueUtil.isNotBlank(domain.getLocale())) {
        return domain.getLocale();
      }
    }
    
    return null;
  }
  
}
