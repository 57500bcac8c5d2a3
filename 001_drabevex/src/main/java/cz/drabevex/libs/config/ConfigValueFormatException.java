package cz.drabevex.libs.config;

/**
 * A value cannot be read as the type its key is declared with.
 */
public class ConfigValueFormatException extends ConfigValueException {

	private static final long serialVersionUID = 1L;

	public ConfigValueFormatException(String key, String message) {
		super(key, message, "cfg.err.valueformat");
	}

	public ConfigValueFormatException(String key, String message, String localizedMessage) {
		super(key, message, localizedMessage);
	}
}
