/*
 * Loads the "messages" resource bundle through a UTF-8 resource control. The locale is given
 * directly, taken from the user's stored locale, or taken from the locale provider, and both of
 * the latter overloads delegate to getBundle(Locale).
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.restlet.Utf8ResourceControl;
import cz.drabevex.securewinbox.api.ResourceBundleProvider;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureWinBoxBundleProvider implements ResourceBundleProvider {

	private static final Utf8ResourceControl resourceControl = new Utf8ResourceControl();
	
	private static final Logger log = LoggerFactory.getLogger(SecureWinBoxBundleProvider.class);

	@Resource
	private UserService userService;
	
	@Resource
	protected LocaleProvider localeProvider;
	
	@Override
	public ResourceBundle getBundle(final Locale locale) {
		// With debug logging on, the cache is cleared on every call so that edited bundle files
		// are reloaded.
		if ( log.isDebugEnabled() ) ResourceBundle.clearCache();
		return ResourceBundle.getBundle("messages", locale, resourceControl);
	}

	@Override
	public ResourceBundle getBundle(final User user) {
		// The stored locale string is passed to the Locale constructor as its language.
		final Locale locale = new Locale(userService.getUserLocale(user));
		return getBundle(locale);
	}

	@Override
	public ResourceBundle getBundle() {
		final Locale locale = localeProvider.getCurrentLocale();
		return getBundle(locale);
	}

}
