/*
 * A config validator for one key whose value must be a file system path. An empty value, or one
 * the default file system rejects, fails with an invalid-path error. When directory is set, a path
 * that already exists but is not a directory also fails.
 */
package cz.drabevex.securewinbox.config.validators;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValidator;
import cz.drabevex.libs.config.ConfigValues;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

/**
 * The value must be a path this system accepts; with directory set, a path that exists must be a
 * directory.
 */
public class FilePathValidator implements ConfigValidator {

	private final String key;
	private final boolean directory;

	public FilePathValidator(String key, boolean directory) {
		this.key = key;
		this.directory = directory;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		// A missing key counts as empty, and spaces around the value are trimmed before any check.
		String val = values.getOptional(key, "").trim();
		try {
			// A blank value is sent to the same catch, so it gets the invalid-path error instead
			// of passing.
			if (val.isEmpty()) {
				throw new InvalidPathException(val, "empty path");
			}
			Paths.get(val);
		} catch (InvalidPathException e) {
			msg.addError(key, "Invalid path '" + val + "'!").t("cfg.err.path.invalid", val);
			return false;
		}
		File f = new File(val);
		// Only an existing entry is tested, so a directory that does not exist yet is accepted.
		if (directory && f.exists() && !f.isDirectory()) {
			msg.addError(key, "'" + val + "' is not a directory!").t("cfg.err.path.notdir", val);
			return false;
		}
		return true;
	}
}
