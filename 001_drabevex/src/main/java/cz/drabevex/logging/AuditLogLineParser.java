/*
 * Builds an AuditLogLine from each decoded line, splitting on commas and treating double quotes as
 * token quotes.
 */
package cz.drabevex.logging;

import java.nio.CharBuffer;

public class AuditLogLineParser implements LogLineParser<AuditLogLine> {
    private final CSVTokenizer tokenizer = new CSVTokenizer(',', '"', '"', 1000);

	public AuditLogLine parse(CharBuffer line) {
        tokenizer.parse(line);
		return new AuditLogLine(tokenizer);
	}

}
