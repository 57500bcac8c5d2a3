/*
 * Accepts a config value that is blank or parses as a nine-character POSIX permission string, and
 * reports a localized error otherwise.
 */
package cz.drabevex.securewinbox.config.validators;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValues;

import java.nio.file.attribute.PosixFilePermissions;

/**
 * The value must be empty or POSIX permissions in the nine-character form, e.g. "rw-r-----".
 */
public class PosixPermsValidator implements ConfigValidator {

	private final String key;

	public PosixPermsValidator(String key) {
		this.key = key;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		// Trimming lets a whitespace-only value pass as empty and lets " rw-r----- " parse.
		String val = values.getOptional(key, "").trim();
		if (val.isEmpty()) {
			return true;
		}
		try {
			// Called only for its exception: "0640" or "rwxr-x" fails because fromString needs
			// exactly nine r, w, x or - characters.
			PosixFilePermissions.fromString(val);
			return true;
		} catch (IllegalArgumentException e) {
			msg.addError(key, "Invalid permissions '" + val + "', expected e.g. rw-r-----!").t("cfg.err.posixperms", val);
			return false;
		}
	}
}
