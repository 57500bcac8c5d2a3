package cz.drabevex.libs.app;

/**
 * The running application: its name and version.
 */
public interface Application {

	String getName();

	String getVersion();
}
