package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

import java.io.File;

/**
 * The file named by the value (with the suffix added) must not exist yet in the folder.
 */
public class NewFileValidator implements ConfigValidator {

	private final String key;
	private final String suffix;
	private final String dir;
	private final String messageKey;

	public NewFileValidator(String key, String suffix, String dir, String messageKey) {
		this.key = key;
		this.suffix = suffix;
		this.dir = dir;
		this.messageKey = messageKey;
	}

	@Override
	public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg) {
		String name = values.getString(key, Multivalue.DEFAULT_SEPARATOR);
		if (name != null && new File(dir, name + suffix).exists()) {
			msg.addError(key, "File '" + name + suffix + "' already exists!").t(messageKey, name + suffix);
			return false;
		}
		return true;
	}
}
