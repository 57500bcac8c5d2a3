/*
 * Makes bundles built from .properties files be read as UTF-8 text through a Reader, while any
 * other bundle format is still loaded by the standard control.
 */
package cz.drabevex.libs.restlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads properties bundles as UTF-8 text.
 */
public class Utf8ResourceControl extends ResourceBundle.Control {

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		// Only the properties format is handled here, so class-based bundles still go through the
		// standard loading.
		if (!"java.properties".equals(format)) {
			return super.newBundle(baseName, locale, format, loader, reload);
		}
		String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
		URL url = loader.getResource(resourceName);
		// Returning null tells ResourceBundle that this candidate is missing, so it tries the next
		// locale or falls back to the parent bundle.
		if (url == null) {
			return null;
		}
		URLConnection conn = url.openConnection();
		// On a reload, caching is turned off so that an edited file is read again instead of being
		// served from a cached connection.
		if (reload) {
			conn.setUseCaches(false);
		}
		try (InputStream in = conn.getInputStream()) {
			return new PropertyResourceBundle(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
	}
}
