/*
 * Supplies the application's base directory as a FilePathProvider bean that the other
 * configurations resolve their files against.
 */
package cz.drabevex.securewinbox.spring;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.app.FilePathProvider;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BaseConfig {

	@Bean
	FilePathProvider filePathProvider() throws UnsupportedEncodingException {
		String basePath = System.getProperty("securewinbox.home");
		// Without the securewinbox.home system property, the fallback is the system class path
		// root, URL-decoded so escapes like %20 become spaces, then made absolute.
		if (basePath == null) {
			basePath = new File(URLDecoder.decode(
					ClassLoader.getSystemClassLoader().getResource(".").getPath(), "utf-8")
			).getAbsolutePath();
		}
		return new BasicFilePathProvider(basePath);
	}
}
