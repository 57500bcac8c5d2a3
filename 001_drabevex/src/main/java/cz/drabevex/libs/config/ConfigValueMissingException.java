package cz.drabevex.libs.config;

/**
 * A required value is not set.
 */
public class ConfigValueMissingException extends ConfigValueException {

	private static final long serialVersionUID = 1L;

	public ConfigValueMissingException(String key) {
		super(key, "Missing value of '" + key + "'!", "cfg.err.valuemissing");
	}
}
