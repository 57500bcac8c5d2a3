/*
 * Streams a plain log file, or every entry of a zip archive, through one LineParser and hands each
 * parsed line buffer to a LineProcessor. A missing .zip path falls back to the same path without
 * the extension, which is then read as plain text. Read errors are logged at debug level and not
 * rethrown, so to a caller a missing or unreadable log looks the same as one with no lines.
 */
package cz.drabevex.logging;

import cz.drabevex.libs.util.LineParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogReader {

    private final static Logger log = LoggerFactory.getLogger(LogReader.class);
    /**
     * Passed to the LineParser as its line length limit.
     */
    public static final int MAX_LINE_LEN = 8000;

    public void read(String _fileName, LineProcessor proc) {
        LineParser parser = new LineParser(MAX_LINE_LEN);

        try {
            File file = new File(_fileName);
            String fileName;
            // If audit.log.zip is missing, fileName becomes audit.log, which no longer ends in
            // .zip and so is read as a plain file. If that file is missing too, nothing is read.
            if (!file.exists() && _fileName.endsWith(".zip")) {
                fileName = _fileName.substring(0, _fileName.length() - 4);
                file = new File(fileName);
            } else {
                fileName = _fileName;
            }

            log.debug("reading log '{}'", file.getAbsolutePath());
            boolean isZipFile = fileName.endsWith(".zip");

            parser.reset();
            if (file.exists()) {
                if (!isZipFile) {
                    readLogFile(file, proc, parser);
                } else {
                    readZipFile(file, proc, parser);
                }
            }
        } catch (FileNotFoundException e) {
            log.debug("Cannot find log file {} {}", _fileName, e.getMessage(), e);
        } catch (IOException e) {
            log.debug("Error reading log {} {}", _fileName, e.getMessage(), e);
        }
    }

    private void readZipFile(File file, LineProcessor proc, LineParser parser) throws IOException {
        // Entries are read in archive order with the same parser, which is not reset between them.
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> zipEntries = zip.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                readLogFile(zip.getInputStream(entry), proc, parser);
            }
        }
    }

    private void readLogFile(File file, LineProcessor proc, LineParser parser) throws IOException {
        try (InputStream fis = new FileInputStream(file)) {
            readLogFile(fis, proc, parser);
        }
    }

    private void readLogFile(InputStream inputStream, LineProcessor proc, LineParser parser) throws IOException {
        try (ReadableByteChannel ch = Channels.newChannel(inputStream)) {
            read(ch, parser, proc);
        }
    }

    private void read(ReadableByteChannel ch, LineParser parser, LineProcessor proc) throws IOException {

        // Each channel read fills at most this many bytes. flip then exposes them to the parser,
        // and clear readies the buffer for the next read.
        final int bufSize = 512 * 1024; // 512kb
        ByteBuffer data = ByteBuffer.allocate(bufSize);
        int rd = 0;

        while ((rd = ch.read(data)) > 0) {

            // rd bytes is readed from channel into buffer
            data.flip();
            // readNext is reset for each chunk, so a false from onLogLine stops parsing of the
            // current buffer only, and the outer loop goes on reading.
            boolean readNext = true;
            while (readNext && parser.parse(data)) { // parse lines and write one by one into buffer
                readNext = proc.onLogLine(parser.getLineBuffer()); // call listener, listener returns true if wants next
            }

            data.clear();
        }
        // A partial line left at the end of the stream is also passed to proc.
        if (parser.getLineBuffer().position() > 0) {
            proc.onLogLine(parser.getLineBuffer()); // call listener even on unterminated line
        }
        log.debug("finished reading log");
    }
}
