package cz.drabevex.libs.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.stream.Stream;

/**
 * Directory helpers.
 */
public final class DirUtils {

	private DirUtils() {
	}

	/**
	 * Deletes the directory with all its content. A missing directory is no error.
	 */
	public static void deleteDir(Path dir) throws IOException {
		if (!Files.exists(dir)) return;
		Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path d, IOException exc) throws IOException {
				if (exc != null) throw exc;
				Files.delete(d);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * The latest modification time in milliseconds of the given files and of everything under the
	 * given directories; paths that do not exist are skipped, none at all gives 0.
	 */
	public static long findLastChangeInDir(Path... paths) {
		long last = 0;
		for (Path p : paths) {
			if (!Files.exists(p)) continue;
			try (Stream<Path> s = Files.walk(p)) {
				last = Math.max(last, s.mapToLong(f -> f.toFile().lastModified()).max().orElse(0));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return last;
	}
}
