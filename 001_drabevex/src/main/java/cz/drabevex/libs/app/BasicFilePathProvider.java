/*
 * Joins relative names onto one fixed base folder. A null or empty name gives the base itself.
 * Leading slashes and backslashes are stripped first.
 */
package cz.drabevex.libs.app;

import java.io.File;

/**
 * Resolves paths against a fixed base folder.
 */
public class BasicFilePathProvider implements FilePathProvider {

	private final String basePath;

	public BasicFilePathProvider(String basePath) {
		this.basePath = basePath;
	}

	@Override
	public String getPath(String relativePath) {
		if (relativePath == null || relativePath.isEmpty()) {
			return basePath;
		}
		String rel = relativePath;
		// Leading separators are dropped, so "/log" and "\\log" both resolve as "log" under the
		// base.
		while (rel.startsWith("/") || rel.startsWith("\\")) {
			rel = rel.substring(1);
		}
		// File drops a trailing separator, so "log/sync/" comes back without it and needs the
		// check below.
		String path = new File(basePath, rel).getPath();
		// keep a trailing separator asked for ("log/sync/")
		if ((relativePath.endsWith("/") || relativePath.endsWith("\\")) && !path.endsWith(File.separator)) {
			path += File.separator;
		}
		return path;
	}
}
