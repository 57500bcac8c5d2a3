/*
 * Attaches a caller-supplied appender, limited by a threshold filter, to a logback logger between
 * start() and stop(). It also renders the events held by a ListAppender with a time-and-message
 * pattern.
 */
package cz.drabevex.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.read.ListAppender;

import org.slf4j.LoggerFactory;

public class LogRecorder {

    private final Appender<ILoggingEvent> appender;
    private final LoggerContext context;
    private final Logger root;
    
    private PatternLayout layout; // used to convert listAppender logging events to string

    public LogRecorder(String thresholdLevel, org.slf4j.Logger logger, 
            Appender<ILoggingEvent> appender) {
        
        // Without a logger the root logger is used. The cast requires logback to be the SLF4J
        // binding.
        this.root = (Logger) (logger != null ? logger : LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME));
        this.context = root.getLoggerContext();
        
        appender.setContext(context);
        // setup threshold filter
        ThresholdFilter filter = new ThresholdFilter();
        filter.setContext(context);
        filter.setLevel(thresholdLevel);
        filter.start();
        setLayout("%d{HH:mm:ss} %msg%n");
        
        // Existing filters on the appender are removed, so only the threshold applies: with
        // threshold WARN, INFO events are dropped.
        appender.clearAllFilters();
        appender.addFilter(filter);
        this.appender = appender;
    }

    /**
     * Nothing is captured until this is called, and stop() detaches the appender again.
     */
    public void start() {
        root.addAppender(appender);
        appender.start();
    }

    public void stop() {
        appender.stop();
        root.detachAppender(appender);
    }
    
    private void setLayout(String layoutStr) {
        if (layoutStr != null) {
            layout = new PatternLayout();
            layout.setContext(context);
            layout.setPattern(layoutStr);
            layout.start();
        }
    }

    /**
     * An event logged at 14:03:07 with the message done renders as 14:03:07 done, followed by a
     * line separator.
     */
    public String toString(ListAppender<ILoggingEvent> listAppender) {
        StringBuilder sb = new StringBuilder(4000);
        
        for (ILoggingEvent evt : listAppender.list) {
            sb.append(layout.doLayout(evt));
        }
        return sb.toString();
    }

    public boolean hasRecords(ListAppender<ILoggingEvent> listAppender) {
        return !listAppender.list.isEmpty();
    }
}
