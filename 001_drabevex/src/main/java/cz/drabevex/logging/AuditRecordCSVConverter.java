/*
 * Formats one audit event as a CSV line of source, client, user and spaced action text, each
 * passed through Multivalue.escapeValue, followed by the parameters joined by Multivalue.make.
 */
package cz.drabevex.logging;

import ch.qos.logback.classic.Level;

import cz.drabevex.libs.config.Multivalue;

import java.util.List;

/**
 * Logback layout transforming AuditRecord log statement parameters into line in CSV output
 */
public class AuditRecordCSVConverter extends AuditRecordConverter {

    private static final int CSV_LENGTH_GUESS = 300;
    
    @Override
    protected String convert(Level level, String src, String client, String user,
            AuditEventGeneral action, List<String> params, List<String> paramNames) {
        
        StringBuilder sb = new StringBuilder(CSV_LENGTH_GUESS);
        sb.append(Multivalue.escapeValue(src));
        sb.append(',');
        sb.append(Multivalue.escapeValue(client));
        sb.append(',');
        sb.append(Multivalue.escapeValue(user));
        sb.append(',');
        // Uses text(), so CHANGE_PASSWORD appears as CHANGE PASSWORD, unlike the key in the CEF
        // line.
        sb.append(Multivalue.escapeValue(action.text()));
        // With no parameters there is no trailing comma after the action.
        if (!params.isEmpty()) {
            sb.append(',');
            sb.append(Multivalue.make(params, ','));
        }
        return sb.toString();
    }
    
}
