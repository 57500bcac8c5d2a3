/*
 * Builds a LogLine from each decoded line, splitting on spaces and treating square brackets as
 * token quotes.
 */
package cz.drabevex.logging;

import java.nio.CharBuffer;

public class AppLogLineParser implements LogLineParser<LogLine> {

    private final CSVTokenizer tokenizer = new CSVTokenizer(' ', '[', ']', 1000);

    public LogLine parse(CharBuffer line) {
        tokenizer.parse(line);
        return new LogLine(tokenizer);
    }
}
