/*
 * Decides by the MDC value app-context of the thread running evaluate, not by the event itself.
 * With key sync, a context of sync-42 matches, and an absent context never does.
 */
package cz.drabevex.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.boolex.EvaluationException;
import ch.qos.logback.core.boolex.EventEvaluatorBase;

import org.slf4j.MDC;

/**
 * LogBack evaluator matching log events in context of a User (sync) job
 */
public class UserSyncEvaluator extends EventEvaluatorBase<ILoggingEvent> {
    private final String contextKey;
    public UserSyncEvaluator(String contextKey) {
        this.contextKey = contextKey;
    }
    
    @Override
    public boolean evaluate(ILoggingEvent event) throws EvaluationException {
        String ctx = MDC.get("app-context");
        return ctx != null && ctx.startsWith(contextKey);
    }
}
