/*
 * Reads a log file by memory-mapping it whole and passing each line that LineParser extracts to a
 * LineProcessor callback. read first calls setFile, which checks the file exists, sorts the read
 * into FULL or UPDATE by comparing canonical path and length with the previous file, and stores
 * the new file in the shared field.
 */
package cz.drabevex.logging;

import cz.drabevex.libs.util.LineParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class CopyOfLogReader {

	public static final int MAX_LINE_LEN = 4000;

	public class LineInfo {
		long offset;
		int len;
		int hash;
	}

	List<Long> lineOffset = new ArrayList<Long>(1000);

	File file;
	long lastFileLength = 0L;

	public void read(String fileName, LineProcessor proc) {
		// The parser's line buffer is sized by MAX_LINE_LEN, 4000.
		LineParser parser = new LineParser(MAX_LINE_LEN);
		try {
			setFile(fileName);

			FileChannel fc = new FileInputStream(file).getChannel();
			MappedByteBuffer mapped;
			try {
				// A mapping stays valid after its channel is closed, so the channel can be closed
				// in the finally block right after mapping.
				mapped = fc.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
			} finally {
				fc.close();
			}

			// Each successful parse leaves the next line in the parser's buffer; the loop ends
			// when parse returns false.
			while (parser.parse(mapped)) {
				proc.onLogLine(parser.getLineBuffer());
			}

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			// A missing file ends silently through the empty catch above; other I/O failures are
			// only printed, so read never throws.
			e.printStackTrace();
		}
	}

	private READMODE setFile(String fileName) throws FileNotFoundException {
		File newFile = new File(fileName);
		try {
			if (!newFile.exists()) {
				throw new FileNotFoundException();
			}

			READMODE ret = null;

			// file changed
			if (file == null || !file.getCanonicalPath().equals(newFile.getCanonicalPath())) {
				// A first call (file still null) or a different canonical path counts as a new
				// file and needs a full read.
				ret = READMODE.FULL;
			} else {
				// file appended in the time
				long newFileLength = newFile.length();
				// For the same file, a length not below the last known one means it may have
				// grown; a shorter one means truncation and a full read.
				if (newFileLength >= lastFileLength) {
					ret = READMODE.UPDATE;
				} else {
					// file was truncated
					ret = READMODE.FULL;
				}
			}

			// Stored so the next call compares against this file.
			this.file = newFile;

			return null;
		} catch (IOException e) {
			// Failures resolving canonical paths are reported as a missing file too.
			throw new FileNotFoundException();
		}
	}

	enum READMODE {
		FULL, UPDATE
	}
}
