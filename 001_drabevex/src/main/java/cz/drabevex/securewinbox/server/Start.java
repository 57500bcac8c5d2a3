/*
 * Command-line entry point: sets the Restlet logging facade and a default home directory, deletes
 * the passwords.lucene index under that home, then starts the application through
 * SecureWinboxControl.
 */
package cz.drabevex.securewinbox.server;

import cz.drabevex.libs.util.DirUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Start {

	public static void main(String... args) throws Exception {
		// Must run first, because deleteFulltext reads securewinbox.home.
		initProperties();
		deleteFulltext();
		SecureWinboxControl.get().start();
	}

	private static void deleteFulltext() {
		Path baseDir = Paths.get(System.getProperty("securewinbox.home"));
		Path fulltext = baseDir.resolve("db/passwords.lucene");
		try {
			DirUtils.deleteDir(fulltext);
		} catch (IOException e) {
			// A failed delete is only printed, and startup continues.
			e.printStackTrace();
		}
	}

	private static void initProperties() throws Exception {
		System.setProperty("org.restlet.engine.loggerFacadeClass", "org.restlet.ext.slf4j.Slf4jLoggerFacade");
		if (System.getProperty("securewinbox.home") == null) {
			// Resolves the classpath root, then goes three levels up to temp/securewinbox; for
			// example, /x/a/b/c becomes /x/temp/securewinbox.
			Path classPath = Paths.get(new File(URLDecoder.decode(ClassLoader.getSystemClassLoader().getResource(".").getPath(), "utf-8")).getAbsolutePath());
			String basePath = classPath.resolve("../../../temp/securewinbox").normalize().toAbsolutePath().toString();
			System.setProperty("securewinbox.home", basePath);
		}
	}

	private Start() {
	}
}
