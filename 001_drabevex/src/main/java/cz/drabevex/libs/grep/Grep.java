package cz.drabevex.libs.grep;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Copies the lines of a text file that match a regular expression, each ended by "\r\n". A file
 * whose name ends with ".zip" is read entry by entry.
 */
public class Grep {

	private final Pattern pattern;

	/**
	 * @param regex matched against the whole line
	 * @param ignoreCase match regardless of case
	 */
	public Grep(String regex, boolean ignoreCase) {
		pattern = Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
	}

	public void grep(File file, StringBuilder out) throws IOException {
		if (file.getName().endsWith(".zip")) {
			try (ZipFile zip = new ZipFile(file)) {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					try (InputStream in = zip.getInputStream(entries.nextElement())) {
						grep(in, out);
					}
				}
			}
		} else {
			try (InputStream in = new FileInputStream(file)) {
				grep(in, out);
			}
		}
	}

	private void grep(InputStream in, StringBuilder out) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = r.readLine()) != null) {
			if (pattern.matcher(line).matches()) {
				out.append(line).append("\r\n");
			}
		}
	}
}
