/*
 * Selects and parses raw log lines. Each byte line is first searched case-insensitively for every
 * space-separated filter keyword, and lines missing any of them are never decoded or counted.
 * Matching lines from startLine on are decoded as UTF-8, parsed, passed through all added line
 * filters and collected until the collection holds count items, where -1 means no limit. The char
 * buffer, decoder, search and parser are shared across calls, so one instance handles one stream
 * at a time.
 */
package cz.drabevex.logging;

import com.eaio.stringsearch.BNDMWildcardsCI;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Collection;

public class LogFilter<T> implements LineProcessor {
    private static final int MAX_LINE_LEN = 8000;
    CharBuffer line = CharBuffer.allocate(MAX_LINE_LEN);

    private static final Charset utf8 = Charset.forName("utf-8");
    private final CharsetDecoder utf8Decoder = utf8.newDecoder();

    private final int startLine;

    private final Collection<T> lines;
    private final Collection<LogLineFilter<T>> lineFilters = new ArrayList<LogLineFilter<T>>();

    private int lineNo = 0;
    private long totalLines = 0;

    private final int count;
    private byte[][] byteKeywords;

    BNDMWildcardsCI search = new BNDMWildcardsCI();
    private final LogLineParser<T> parser;

    public LogFilter(int startLine, int count, String filter, LogLineParser<T> parser, Collection<T> lines) {
        this.startLine = startLine;
        this.count = count;
        this.lines = lines;
        this.parser = parser;

        setFilter(filter);


    }

    public final void setFilter(String filter) {
        // Lowercased and split on single spaces; empty pieces left by doubled spaces are skipped
        // during matching.
        String[] filterKeywords = filter.toLowerCase().split(" ");
        this.byteKeywords = new byte[filterKeywords.length][];
        for(int i = 0; i < filterKeywords.length; i++) {
            this.byteKeywords[i] = filterKeywords[i].getBytes(utf8);
        }
    }

    public boolean onLogLine(ByteBuffer lineBuffer) {
        boolean readNext = true;
        boolean process = true;
        // Expects the caller to have written the line with the position at its end; flipping turns
        // that position into the limit used by both the search and the decoder, and clear at the
        // end readies the buffer for the next line.
        lineBuffer.flip();
        for(byte[] kw: byteKeywords) {
            byte[] arr = lineBuffer.array();
            if(kw.length == 0) continue;
            int idx = search.searchBytes(arr, 0, lineBuffer.limit(), kw);
            if(idx == -1) {
                process = false;
                break;
            }
        }
        if(process) {
            // lineNo counts only keyword matches, so startLine skips matching lines, not raw
            // lines; with startLine 10 and count 50, collection starts at the 11th match and stops
            // once 50 items are held.
            if((lineNo >= this.startLine) && ((this.count == -1) || (lines.size() < this.count))) {
                // The char buffer and decoder are reused for every line, so both are reset first,
                // and the buffer is flipped afterwards so the parser reads from its start.
                line.clear();
                utf8Decoder.reset();
                utf8Decoder.decode(lineBuffer, line, true);
                utf8Decoder.flush(line);
                line.flip();
                T parsed = parser.parse(line);
                if(accepted(parsed)) {
                    lines.add(parsed);
                }
            }
            lineNo++;
            totalLines++;
        }
        lineBuffer.clear();
        return readNext;
    }

    private boolean accepted(T logLine) {
        boolean ret = true;
        for(LogLineFilter<T> filter: this.lineFilters) {
            // The non-short-circuit &= runs every filter even after one rejects, so stateful
            // filters such as ExceptionFilter see each line.
            ret &= filter.accept(logLine);
        }
        return ret;
    }

    public long getTotalLines() {
        return totalLines;
    }

    public void addLineFilter(LogLineFilter<T> filter) {
        this.lineFilters.add(filter);
    }
}
