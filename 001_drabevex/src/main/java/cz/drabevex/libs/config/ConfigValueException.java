package cz.drabevex.libs.config;

/**
 * A configuration value is wrong. The key names the value, the message is the plain text and the
 * localized message the message key (or text) shown to the user.
 */
public class ConfigValueException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final String localizedMessage;

	public ConfigValueException(String key, String message) {
		this(key, message, message);
	}

	public ConfigValueException(String key, String message, String localizedMessage) {
		super(message);
		this.key = key;
		this.localizedMessage = localizedMessage;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String getLocalizedMessage() {
		return localizedMessage != null ? localizedMessage : getMessage();
	}
}
