/*
 * Checks how the log reader finds a day's file. Given a .zip path, it reads the entry inside the
 * archive. If there is no archive, it falls back to the same path without .zip, and it yields
 * nothing when neither exists. Lines are split on both CRLF and LF, and a last line without a
 * terminator is still delivered.
 */
package cz.drabevex.logging;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogReaderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private List<String> read(String path) {
        List<String> lines = new ArrayList<>();
        // Start 0, count -1 and an empty query let every line reach the list unchanged.
        new LogReader().read(path, new LogFilter<>(0, -1, "", CharSequence::toString, lines));
        return lines;
    }

    @Test
    public void readsTheDayFileThenItsZipAndFallsBackToThePlainFile() throws Exception {
        byte[] text = "one\r\ntwo\nthree".getBytes(StandardCharsets.UTF_8);
        File plain = dir.newFile("sab-1.log");
        Files.write(plain.toPath(), text);
        // No sab-1.log.zip exists, so the plain sab-1.log next to it is read.
        assertEquals(Arrays.asList("one", "two", "three"), read(plain.getPath() + ".zip"));

        File zip = new File(dir.getRoot(), "sab-2.log.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("sab-2.log"));
            out.write(text);
        }
        assertEquals(Arrays.asList("one", "two", "three"), read(zip.getPath()));
        // A missing file gives an empty list rather than an exception.
        assertEquals(Arrays.asList(), read(new File(dir.getRoot(), "none.log.zip").getPath()));
    }
}
