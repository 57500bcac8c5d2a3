package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * While the KeyShield authentication mode is other than NONE, the server URL must be an http or
 * https URL with a host.
 */
public class KShieldURLValidator implements ConfigValidator {

	private final String urlKey;
	private final String modeKey;

	public KShieldURLValidator(String urlKey, String modeKey) {
		this.urlKey = urlKey;
		this.modeKey = modeKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		String mode = values.contains(modeKey) ? values.getString(modeKey, Multivalue.DEFAULT_SEPARATOR) : section.get(modeKey);
		if (mode == null || "NONE".equals(mode)) {
			return true;
		}
		String url = values.getString(urlKey, Multivalue.DEFAULT_SEPARATOR);
		try {
			URL u = new URL(url == null ? "" : url.trim());
			if (("http".equals(u.getProtocol()) || "https".equals(u.getProtocol())) && !u.getHost().isEmpty()) {
				return true;
			}
		} catch (MalformedURLException e) {
			// reported below
		}
		msg.addError(urlKey, "Invalid KeyShield server URL!").t("cfg.err.kshieldurl");
		return false;
	}
}
