/*
 * Resolves locales for the application. The current locale falls back to the configured "lang"
 * value and then the JVM default. The user locale comes from the logged-in user or, failing that,
 * from the user's domain.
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
    	Locale currentLocale = super.getCurrentLocale();
    	// Config is read only when the parent finds no locale; a "lang" value such as "cs" becomes
    	// a language-only Locale.
    	if (currentLocale == null) {
    		String lang = config.get("lang");
    		if (lang != null) {
    			return new Locale(lang);
    		} else {
    			return Locale.getDefault();
    		}
    	}
        return currentLocale;
    }
    
	public String getCurrentUserLocale() {
		User currentUser = UserContext.currentUser();
		if (currentUser != null) {
			if (ValueUtil.isNotBlank(currentUser.getLocale())) {
				return currentUser.getLocale();
			}
			
	    	ReadOnlyDomain userDomain = userService.getUserDomain(currentUser);
			if (ValueUtil.isNotBlank(userDomain.getLocale())) {
				return userDomain.getLocale();
			}
		}
		// Returns null when there is no current user, or when neither the user nor the domain has
		// a non-blank locale.
		return null;
	}
}
