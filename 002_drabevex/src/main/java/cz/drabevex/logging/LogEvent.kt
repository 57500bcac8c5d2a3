/*
 * Captures one logging call on the calling thread: its user, marker, level, message, arguments and
 * throwable, plus the thread name, time, MDC map and logger-context view read at construction.
 * This lets the event be laid out later from another thread through toLoggerEvent.
 */
package cz.drabevex.logging

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.LoggerContextVO
import ch.qos.logback.classic.util.LogbackMDCAdapter
import org.slf4j.MDC
import org.slf4j.Marker

class LogEvent(val username: String,
               val marker: Marker?,
               val logger: Logger,
               val level: Level,
               val message: String,
               val params: Array<Any?>?,
               val t: Throwable?) {

    val timestamp: Long
    val contextVO: LoggerContextVO?
    val threadName: String = Thread.currentThread().name
    /**
     * Logback's own adapter exposes its property map directly, other adapters return a copy, and a
     * null result becomes an empty map.
     */
    val mdcPropertyMap: Map<String, String> = MDC.getMDCAdapter().let { mdc ->
        when (mdc) {
            is LogbackMDCAdapter -> mdc.propertyMap
            else -> mdc.copyOfContextMap
        } ?: mutableMapOf<String, String>()
    }


    init {
        timestamp = System.currentTimeMillis()
        contextVO = logger.loggerContext?.loggerContextRemoteView

    }

    fun toLoggerEvent(): ILoggingEvent {
        return LoggingEventImpl(this)
    }


}
