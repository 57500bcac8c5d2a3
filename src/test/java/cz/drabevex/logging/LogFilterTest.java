/*
 * Checks the filter that the log viewer feeds raw line bytes. It covers keyword matching, paging
 * by start line and count, extra line filters, and the application log parser together with
 * exception trimming. Each helper writes one line into a shared buffer and calls onLogLine after
 * every line. The matches are collected in the list passed to the filter's constructor.
 */
package cz.drabevex.logging;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LogFilterTest {

    /**
     * Returns the same list the filter was built with, since matches are appended to it rather
     * than returned.
     */
    private static List<String> run(LogFilter<String> filter, List<String> out, String... lines) {
        ByteBuffer buf = ByteBuffer.allocate(8000);
        for (String line : lines) {
            buf.put(line.getBytes(StandardCharsets.UTF_8));
            filter.onLogLine(buf);
        }
        return out;
    }

    @Test
    public void everyKeywordMustOccurIgnoringCaseWithQuestionMarkAsAnyCharacter() {
        List<String> out = new ArrayList<>();
        // The query splits on whitespace, and every keyword must occur in the line with case
        // ignored. A question mark stands for any one character, so ERR?R matches ERROR, errAr and
        // ERR R. The second line has error but no user, so it is left out.
        LogFilter<String> filter = new LogFilter<>(0, -1, "ERR?R  User", CharSequence::toString, out);
        run(filter, out, "2024-01-02 10:00:00 [x] ERROR user locked", "WARN error for admin",
                "errAr USER", "user error", "ERR R user");
        assertEquals(Arrays.asList("2024-01-02 10:00:00 [x] ERROR user locked", "errAr USER", "user error",
                "ERR R user"), out);
        // The total counts only the lines that matched the keywords: four of the five.
        assertEquals(4, filter.getTotalLines());
    }

    @Test
    public void startLineAndCountPageOverMatchesAndLineFiltersDoNotUseUpCount() {
        List<String> out = new ArrayList<>();
        // Start 1 skips the first match and count 2 keeps the next two. "a1 skip" is dropped by
        // the line filter without taking a page slot, so the output is a2 and a3 rather than a2
        // alone.
        LogFilter<String> filter = new LogFilter<>(1, 2, "a", CharSequence::toString, out);
        filter.addLineFilter(line -> !line.contains("skip"));
        run(filter, out, "a0", "b", "a1 skip", "a2", "a3", "a4");
        assertEquals(Arrays.asList("a2", "a3"), out);
        // The total still counts all five keyword matches, including the one that was filtered out
        // and the one past the page.
        assertEquals(5, filter.getTotalLines());
    }

    @Test
    public void logViewKeepsDatedLinesAndTheFirstApplicationFrameOfEachCause() {
        List<LogLine> out = new ArrayList<>();
        // With an empty query every line reaches the parser, which turns each line into a LogLine.
        LogFilter<LogLine> filter = new LogFilter<>(0, -1, "", new AppLogLineParser(), out);
        // Per exception or Caused by block, only the first frame starting with cz. is kept. Here
        // that drops the org.x frame, the second cz frame and the "... 5 more" line.
        filter.addLineFilter(new ExceptionFilter(8, "cz."));
        ByteBuffer buf = ByteBuffer.allocate(8000);
        for (String line : new String[] {"2026-12-17 09:15:30 [main] ERROR Svc failed [a b]", "java.lang.Exception: boom",
                "\tat org.x.A.b(A.java:1)", "\tat cz.y.B.c(B.java:2)", "\tat cz.y.C.d(C.java:3)", "Caused by: java.io.IOException",
                "\t... 5 more", "\tat cz.y.D.e(D.java:4)"}) {
            buf.put(line.getBytes(StandardCharsets.UTF_8));
            filter.onLogLine(buf);
        }
        StringBuilder sb = new StringBuilder();
        for (LogLine l : out) {
            sb.append(l.getDate()).append('|').append(l.getTime()).append('|').append(l.getSrc()).append('|')
                    .append(l.getLevel()).append('|').append(l.getMsg()).append('\n');
        }
        // Continuation lines get no date, time or source but carry the ERROR level of the dated
        // line above them. The hour 09 comes back as 9.
        assertEquals("2026-12-17|9:15:30|main|ERROR|Svc failed [a b]\n|||ERROR|java.lang.Exception: boom\n"
                + "|||ERROR|\tat cz.y.B.c(B.java:2)\n|||ERROR|Caused by: java.io.IOException\n|||ERROR|\tat cz.y.D.e(D.java:4)\n",
                sb.toString());
    }
}
