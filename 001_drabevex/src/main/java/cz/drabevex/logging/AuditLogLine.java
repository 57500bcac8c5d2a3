/*
 * Holds one audit log line as strings, filled from a database AuditRecord, from a level and
 * message, or from the tokens of a CSV line. write() emits it as a quoted CSV row ending in CRLF
 * and expands the bracketed list at the end of the description into separate fields. The CSV
 * constructor rebuilds that bracketed form, so a line that is written and read back keeps its
 * values. matchesExample filters lines by source, client and user.
 */
package cz.drabevex.logging;

import cz.drabevex.securewinbox.db.schema.tables.pojos.AuditRecord;
import cz.drabevex.securewinbox.utils.DateUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class AuditLogLine {

    /**
     * Stays INFO unless the level-and-message constructor or setLevel replaces it.
     */
    private String level = "INFO";
    private String date;
    private String src;
    private String ip;
    private String user;
    private String action;
    private String description;

    public AuditLogLine(AuditRecord auditRec) {
        this.src = auditRec.getSource();
        this.ip = auditRec.getClient();
        this.date = DateUtil.printLogDate(auditRec.getTimestamp());
        this.user = auditRec.getUsername();
        this.action = auditRec.getAction();
        this.description = auditRec.getDescription();
    }
    
    /**
     * Stamps the current time. src, ip and user stay null, and action and description both hold
     * the message.
     */
    public AuditLogLine(String level, String msg) {
        this.level = level;
        this.date = DateUtil.printLogDate(Calendar.getInstance().getTime());
        this.action = msg;
        this.description = msg;
    }

    /**
     * Leaves every field but level null until the setters fill them.
     */
    public AuditLogLine() {
    }

    /**
     * Reads a line in the order write() gives: date, src, ip, user, action, then the values,
     * which are joined back into the "[a,b,c]" form of the description.
     */
    public AuditLogLine(CSVTokenizer tokenizer) {
        this.date = tokenizer.next();
        this.src = tokenizer.next();
        this.ip = tokenizer.next();
        this.user = tokenizer.next();
        this.action = tokenizer.next();
        StringBuilder args = new StringBuilder();
        while (tokenizer.hasNext()) {
            String arg = tokenizer.next();
            // Empty tokens are dropped, so the tokens a, empty, b give [a,b]. With no tokens left,
            // the description is the empty string.
            if (!arg.isEmpty()) {
                args.append(args.length() > 0 ? "," : "").append(arg);
            }
        }
        this.description = args.length() > 0 ? "[" + args + "]" : "";
    }

    /**
     * True when src, ip and user each equal the example's, ignoring case. A blank example field
     * matches anything.
     */
    public boolean matchesExample(AuditLogLine example) {
        return matches(example.src, src) && matches(example.ip, ip) && matches(example.user, user);
    }

    /**
     * Only expected is trimmed, and a null value never matches a non-blank expected.
     */
    private static boolean matches(String expected, String value) {
        return expected == null || expected.trim().isEmpty() || expected.trim().equalsIgnoreCase(value);
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * Each field is written in double quotes. When the description has no bracket, the row ends
     * with the comma after action.
     */
    public void write(OutputStream out) throws IOException {
        writeStr(out, date);
        out.write(COMMA);
        writeStr(out, src);
        out.write(COMMA);
        writeStr(out, ip);
        out.write(COMMA);
        writeStr(out, user);
        out.write(COMMA);
        writeStr(out, action);
        out.write(COMMA);
        // write out description separated args
        boolean first = true;
        for (String arg : parseArgs()) {
            if (first) {
                first = false;
            } else {
                out.write(COMMA);
            }
            writeStr(out, arg);
        }
        out.write('\r');
        out.write('\n');
    }

    private static final byte[] DQUOTE = "\"".getBytes(StandardCharsets.UTF_8);
    private static final byte[] COMMA = ",".getBytes(StandardCharsets.UTF_8);

    /**
     * Writes the value as UTF-8 bytes between quotes, with nothing inside it escaped.
     */
    private void writeStr(OutputStream out, String str) throws IOException {
        out.write(DQUOTE);
        out.write(str.getBytes(StandardCharsets.UTF_8));
        out.write(DQUOTE);
    }

    private static final String[] EMPTY_ARGS = new String[0];

    /**
     * Parse args from log line of format: "desc text [a,b,c]"
     */
    private String[] parseArgs() {
        // From edit safebox [a,b,c] this takes the text after the first [ up to but not including
        // the last character, which gives a,b,c. It then removes double quotes and splits on
        // commas into a, b and c. A description of x [] yields one empty value.
        int bracketIdx = description.indexOf('[');
        if (bracketIdx != -1) {
            return description.substring(bracketIdx + 1, description.length() - 1).replace("\"", "").split("[,]");
        } else {
            return EMPTY_ARGS;
        }
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getIp() {
        return ip;
    }

    public String getUser() {
        return user;
    }

    public String getAction() {
        return action;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

}
