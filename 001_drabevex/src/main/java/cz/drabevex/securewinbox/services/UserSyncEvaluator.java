/*
 * Logback evaluator that accepts an event only when the calling thread's MDC app-context value
 * starts with the configured prefix.
 */
package cz.drabevex.securewinbox.services;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.boolex.EvaluationException;
import ch.qos.logback.core.boolex.EventEvaluatorBase;

import org.slf4j.MDC;

public class UserSyncEvaluator extends EventEvaluatorBase<ILoggingEvent> {

    private final String contextKey;

    public UserSyncEvaluator(String contextKey) {
        this.contextKey = contextKey;
    }

    @Override
    public boolean evaluate(ILoggingEvent event) throws EvaluationException {
        String ctx = MDC.get("app-context");
        // An unset app-context rejects the event; with prefix sync, sync-job matches.
        return ctx != null && ctx.startsWith(contextKey);
    }
}
