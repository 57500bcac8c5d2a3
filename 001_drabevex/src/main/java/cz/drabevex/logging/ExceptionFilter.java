/*
 * Trims the undated continuation lines, such as stack traces, that follow a dated log entry. A
 * dated line is always accepted and records its level. The first undated line after it is always
 * kept. Later undated lines are kept only while fewer than maxLines have been kept, and only if
 * they are not blank or "\t..." lines. Among "\tat" frames, only the first one after a non-frame
 * line that matches an accepted class prefix is kept. Kept lines take the level of the preceding
 * dated line, and state carries between calls, so lines must arrive in file order.
 */
package cz.drabevex.logging;

import cz.drabevex.libs.util.ValueUtil;

public class ExceptionFilter implements LogLineFilter<LogLine> {

    private boolean exception = false;
    private boolean wasStackLocation = false;
    private int lines = 0;

    private final String[] acceptClasses;
    private final int maxLines;

    private String level;

    public ExceptionFilter(int maxLines, String ... acceptClasses) {
        this.maxLines = maxLines;
        this.acceptClasses = acceptClasses;
    }

    public boolean accept(LogLine line) {
        boolean ret = true;
        if("".equals(line.getDate())) {
            if(!this.exception) {
                lines = 0;
                wasStackLocation = false;
            }
            this.exception = true;
            // lines grows only when a line is kept, so maxLines caps the kept continuation lines
            // of each entry, including the first one.
            if(lines > 0) {
                if(lines < maxLines) {
                    ret = acceptExceptionLine(line);
                } else {
                    ret = false;
                }
            }
            if(ret) {
                line.setLevel(this.level);
                lines++;
            }
        } else {
            this.level = line.getLevel();
            this.exception = false;
        }
        return ret;
    }

    private boolean acceptExceptionLine(LogLine line) {
        boolean ret;
        String msg = line.getMsg();
        if(ValueUtil.isBlank(msg) || msg.startsWith("\t...")) {
            ret = false;
        } else if(msg.startsWith("\tat")) {
            ret = acceptStackLocation(msg);
        } else {
            ret = true;
            wasStackLocation = false;
        }
        return ret;
    }

    private boolean acceptStackLocation(String msg) {
        boolean ret;
        if(lines < 1) {
            ret = true;
        } else if(!wasStackLocation && acceptedClass(msg)) {
            ret = true;
            wasStackLocation = true;
        } else {
            ret = false;
        }
        return ret;
    }

    private boolean acceptedClass(String msg) {
        boolean ret = false;
        for(String c: acceptClasses) {
            // Offset 4 skips the "\tat " prefix, so each entry is compared with the start of the
            // frame's method name; for example, "org.app" matches "\tat org.app.X.run(X.java:1)".
            if(msg.regionMatches(4, c, 0, c.length())) {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
