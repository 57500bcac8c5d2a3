/*
 * Logback converter base that takes the six positional arguments of an audit logging event and
 * checks their types. It turns the bracketed parameter string into a list and hands everything to
 * the subclass's format-specific convert. Any exception along the way is caught and returned as
 * the output text, so a malformed audit call yields a line naming the exception rather than
 * failing the log call.
 */
package cz.drabevex.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.util.ValueUtil;

import java.util.Collections;
import java.util.List;

/**
 * Base logback layout for converting AuditRecord log statements.<br> 
 * Log statement must pass in args:<br>
 * <code>
 * [ src(String), client(String), user(String), action(AuditEventGeneral), params list (String), paramNames (List&lt;String&gt;) ]
 * </code>
 */
public abstract class AuditRecordConverter extends ClassicConverter {

    @Override
    public String convert(ILoggingEvent event) {
        try {
            Object[] args = event.getArgumentArray();
            validateArgs(args);
            // String.valueOf turns a null source, client or user into the text null instead of
            // failing.
            String src = String.valueOf(args[0]);
            String client = String.valueOf(args[1]);
            String user = String.valueOf(args[2]);
            AuditEventGeneral action = (AuditEventGeneral) args[3];
            // Any object is turned into a string here. Only text that starts with [ and ends with
            // ] yields parameters, so a null gives none.
            String params = String.valueOf(args[4]);
            @SuppressWarnings("unchecked")
            List<String> paramNames = (List<String>) args[5];

            return convert(event.getLevel(), src, client, user, action, parseParams(params), paramNames);
        } catch (Exception e) {
            return "ex=" + e.getClass().getName() + ", msg=" + e.getMessage();
        }
    }

    /**
     * args needs at least six elements. Index 3 must be an AuditEventGeneral and index 5 a List,
     * otherwise convert writes the error line.
     */
    private void validateArgs(Object[] args) {
        if (args == null || args.length < 6) {
            throw new IllegalStateException("AuditLog event received without required arguments!");
        }
        if (!(args[3] instanceof AuditEventGeneral)) {
            throw new IllegalStateException("AuditLog event received invalid action type!");
        }
        if (!(args[5] instanceof List)) {
            throw new IllegalStateException("AuditLog event received without param names!");
        }
    }

    /**
     * For [a,b] the brackets are dropped and a,b is split with Multivalue.parse. Blank text, or
     * text without both brackets, gives an empty list.
     */
    private List<String> parseParams(String params) {
        if (ValueUtil.isNotBlank(params) && params.startsWith("[") && params.endsWith("]")) {
            return Multivalue.parse(params.substring(1, params.length() - 1), ',');
        } else {
            return Collections.emptyList();
        }
    }

    protected abstract String convert(Level level, String src, String client, String user,
            AuditEventGeneral action, List<String> params, List<String> paramNames);
}
