/*
 * Formats one audit event as a Common Event Format line. It starts with a CEF:0 prefix and vendor
 * and product constants, then gives application version, source-qualified event key, event
 * description and severity as pipe-separated header fields. Space-separated key=value extensions
 * for client, user, action key and each parameter follow.
 */
package cz.drabevex.logging;

import ch.qos.logback.classic.Level;

import cz.drabevex.securewinbox.AppInfo;

import java.util.List;

/**
 * Logback layout transforming AuditRecord log statement into line in Common Event Format (CEF)
 */
public class AuditRecordCEFConverter extends AuditRecordConverter  {

    private static final String CEF_VERSION = "0";
    private static final int CEF_LENGTH_GUESS = 300;

    @Override
    protected String convert(Level level, String src, String client, String user, 
            AuditEventGeneral action, List<String> params, List<String> paramNames) {
        
        StringBuilder sb = new StringBuilder(CEF_LENGTH_GUESS);
        // Common Event Format
        sb.append("CEF:").append(CEF_VERSION);
        // header fields
        sb.append("|").append("TDP");
        sb.append("|").append("SecureAnyBox");
        appendField(sb, AppInfo.getVersion());
        // Source SAFE with CHANGE_PASSWORD gives SAFE.CHANGE_PASSWORD, and the next field is then
        // change password.
        appendField(sb, src + "." + action.key());
        appendField(sb, action.desc());
        appendField(sb, levelToSeverity(level));
        // extension fields
        sb.append('|');
        appendExtension(sb, "src", client);
        sb.append(' ');
        appendExtension(sb, "suser", user);
        sb.append(' ');
        appendExtension(sb, "act", action.key());

        // Parameters beyond the supplied names are keyed by position: with the names safe and rec,
        // a third value is written as param3=...
        int idx = 0;
        for (String param : params) {
            sb.append(' ');
            String name = idx < paramNames.size() ? paramNames.get(idx) : "param" + (idx + 1);
            appendExtension(sb, name, param);
            idx ++;
        }
        return sb.toString();
    }

    /**
     * Header fields escape only pipe and backslash, so a|b becomes a\|b.
     */
    static void appendField(StringBuilder sb, String value) {
        sb.append('|');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '|' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
    }

    /**
     * Keys are written as given; only the value is escaped.
     */
    static void appendExtension(StringBuilder sb, String key, Object val) {
        sb.append(key);
        sb.append("=");
        escapeExtension(sb, val.toString());
    }

    /**
     * Extension values escape = and backslash with a backslash, and CR and LF become the
     * two-character sequences \r and \n, which keeps the event on one line.
     */
    static void escapeExtension(StringBuilder sb, String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '=':
                case '\\':
                    sb.append('\\');
                    sb.append(c);
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    sb.append(c);
            }
        }
    }

    /**
     * Maps logback levels to CEF severity: TRACE 1, DEBUG 3, INFO 5, WARN 7, ERROR 9. Any other
     * level, such as OFF or ALL, gives 0.
     */
    private static String levelToSeverity(Level level) {
        String ret;
        switch (level.levelInt) {
            case Level.TRACE_INT:
                ret = "1";
                break;
            case Level.DEBUG_INT:
                ret = "3";
                break;
            case Level.INFO_INT:
                ret = "5";
                break;
            case Level.WARN_INT:
                ret = "7";
                break;
            case Level.ERROR_INT:
                ret = "9";
                break;
            default:
                ret = "0"; // shouldn't occur
        }
        return ret;
    }
    
}
