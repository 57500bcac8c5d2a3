package cz.drabevex.libs.app;

/**
 * Gives the full path of a file or folder under the application's home folder.
 */
public interface FilePathProvider {

	/** The path of the given relative name under the home folder ("" gives the home folder). */
	String getPath(String relativePath);
}
