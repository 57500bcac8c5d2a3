package cz.drabevex.libs.config;

/**
 * The configuration as a whole cannot be used (unknown section, failed set-up).
 */
public class ConfigInvalidException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigInvalidException(String message) {
		super(message);
	}

	public ConfigInvalidException(String message, Throwable cause) {
		super(message, cause);
	}
}
