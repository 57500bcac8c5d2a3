package cz.drabevex.libs.config;

/**
 * Where the files named by a file value are kept.
 */
public interface FileProvider {

	boolean exists(ConfigSection cs, String name);
}
