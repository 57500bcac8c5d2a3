/*
 * Writes audit records through the SLF4J logger named "audit", at info or warn level. Each record
 * is one line of comma-separated, double-quoted fields: the source, then the upstream client
 * address when a Restlet request is bound to the current thread, then each non-blank entry in
 * order.
 */
package cz.drabevex.securewinbox.utils;

import cz.drabevex.libs.util.ValueUtil;

import org.restlet.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Audit {

    private static final Logger auditLog = LoggerFactory.getLogger("audit");

    public static void log(String src, String... entries) {
        StringBuilder line = logLine(src, entries);
        auditLog.info(line.toString());
    }

    public static void logWarn(String src, String... entries) {
        StringBuilder line = logLine(src, entries);
        auditLog.warn(line.toString());
    }

    private static StringBuilder logLine(String src, String... entries) {
        StringBuilder line = new StringBuilder(200);
        appendLogEntry(line, src);
        Request req = Request.getCurrent();
        if (req != null) {
            appendLogEntry(line, req.getClientInfo().getUpstreamAddress());
        }
        // Blank entries are dropped, so src "login" with entries ("", "bob") gives
        // "login","<address>","bob".
        for (String entry : entries) {
            if (ValueUtil.isNotBlank(entry)) {
                appendLogEntry(line, entry);
            }
        }
        return line;
    }

    private static void appendLogEntry(StringBuilder line, String entry) {
        // A separator goes only before the second and later fields.
        if (line.length() > 0) {
            line.append(',');
        }
        line.append('\"');
        line.append(entry);
        line.append('\"');
    }

    /**
     * Throwing stops even reflective instantiation of this static-only class.
     */
    private Audit() {
        throw new AssertionError();
    }

}
