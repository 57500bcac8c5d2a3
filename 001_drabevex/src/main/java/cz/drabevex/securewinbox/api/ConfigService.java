package cz.drabevex.securewinbox.api;

/**
 * revertConfig is the only method here that declares an exception, so callers must handle
 * Exception.
 */
public interface ConfigService {

	/**
	 * Update config values
	 */
	void updateConfig();

	/**
	 * Validate config values
	 * 
	 * @return true pri validnich hodnotach
	 */
	boolean validateConfig();

	/**
	 * @return true pokud je treba restartovat aplikaci
	 */
	boolean isRestartNeeded();

	/**
	 * Vrati povodni hodnoty cfg a aplikuje je
	 *
	 */
	void revertConfig() throws Exception;
}
