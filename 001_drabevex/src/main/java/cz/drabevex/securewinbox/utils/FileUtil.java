/*
 * Small file-system helpers for the secure box: building the application's base path, copying,
 * emptying a directory, and taking name parts of paths.
 */
package cz.drabevex.securewinbox.utils;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.app.FilePathProvider;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class FileUtil {
	/**
	 * Makes the directory with its parents; see {@link cz.drabevex.utils.FileUtils#tryMkdirs(File)}.
	 */
	public static boolean tryMkdirs(File file) {
		return cz.drabevex.utils.FileUtils.tryMkdirs(file);
	}

	/**
	 * Method works with Windows path only.
	 */
	public static String stripPath(String filePath) {
		// Only backslash separators count, so "dir\a.txt" gives "a.txt", and a forward-slash path
		// is returned whole.
		int slash = filePath.lastIndexOf('\\');
		if (slash != -1) {
			return filePath.substring(slash + 1);
		}
		return filePath;
	}
	
	public static void removeFiles(String path) {
		File dir = new File(path);
		// list returns null when the path is not a directory or cannot be read, so nothing is
		// removed. Deletion is not recursive, and failed deletes such as non-empty subdirectories
		// are ignored.
		String[] files = dir.list();
		if (files != null) {
			for (String name : files) {
				if (! new File(path, name).delete()) {
					// TODO: log it ?
				}
			}
		}
	}
	
	public static void copy(Path src, Path dest) {
		try {
			Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// Wraps the checked IOException in an unchecked one, so callers do not declare it.
			throw new RuntimeException(e);
		}
	}
	
	public static FilePathProvider getFilePathProvider() throws UnsupportedEncodingException {
		String basePath;
		// The securewinbox.home property wins; otherwise the base is the classpath root,
		// URL-decoded because URL paths keep escapes such as %20.
		if (System.getProperty("securewinbox.home") != null) {
			basePath = new File(System.getProperty("securewinbox.home")).getAbsolutePath();
		} else {
			URL rootResource = ClassLoader.getSystemClassLoader().getResource(".");
			// Without a root resource the empty path resolves to the working directory through
			// getAbsolutePath.
			String rootPath = (rootResource != null)? rootResource.getPath() : "";
			basePath = new File(URLDecoder.decode(rootPath, "utf-8")).getAbsolutePath();
		}
		return new BasicFilePathProvider(basePath);
	}
	
	public static String getFileName(Path file) {
		Path fileName = file.getFileName();
		// getFileName returns null for a root path, mapped here to an empty string.
		return (fileName != null)? fileName.toString() : "";
	}
	
	private FileUtil() { throw new AssertionError(); }
}
