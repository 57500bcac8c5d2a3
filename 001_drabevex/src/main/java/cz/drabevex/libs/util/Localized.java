package cz.drabevex.libs.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translates message keys through the program's message bundles ("messages"). A key may carry the
 * prefix "m:" of the message bundle. A key missing from the bundle (or no bundle at all) gives the
 * key itself, formatted with the arguments.
 */
public final class Localized {

	private static final String BUNDLE = "messages";
	private static final String MSG_PREFIX = "m:";

	private Localized() {
	}

	/**
	 * Translates the key through the bundle of the default locale (English when there is none
	 * for it).
	 */
	public static String msg(String key, Object... args) {
		ResourceBundle bundle;
		try {
			bundle = ResourceBundle.getBundle(BUNDLE, Locale.getDefault());
		} catch (MissingResourceException e) {
			try {
				bundle = ResourceBundle.getBundle(BUNDLE, Locale.ENGLISH);
			} catch (MissingResourceException e2) {
				bundle = null;
			}
		}
		return _T(bundle, key, args);
	}

	/**
	 * Translates the key through the given bundle and fills in the arguments.
	 */
	public static String _T(ResourceBundle bundle, String key, Object... args) {
		if (key == null) return null;
		String format = lookup(bundle, key);
		if (format == null && key.startsWith(MSG_PREFIX)) {
			format = lookup(bundle, key.substring(MSG_PREFIX.length()));
		}
		if (format == null) format = key;
		if (args == null || args.length == 0) return format;
		return new MessageFormat(format, bundle != null ? bundle.getLocale() : Locale.getDefault()).format(args);
	}

	private static String lookup(ResourceBundle bundle, String key) {
		if (bundle == null || !bundle.containsKey(key)) return null;
		return bundle.getString(key);
	}
}
