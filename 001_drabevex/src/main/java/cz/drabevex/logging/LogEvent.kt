/*
 * Holds one intercepted logging call, with the user it belongs to and the timestamp, thread name,
 * logger context view and MDC read when the object is built. toLoggerEvent wraps it for rendering
 * by a Logback layout.
 */
package cz.drabevex.logging

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.util.LogbackMDCAdapter
import org.slf4j.MDC
import org.slf4j.Marker

class LogEvent(
    val username: String,
    val marker: Marker?,
    val logger: Logger,
    val level: Level,
    val message: String,
    val params: Array<Any?>?,
    val t: Throwable?,
) {
    val timestamp = System.currentTimeMillis()
    val contextVO = this.logger.loggerContext?.loggerContextRemoteView

    /**
     * The logging thread and its MDC, also captured when the event is intercepted.
     */
    val threadName: String = Thread.currentThread().name
    /**
     * A LogbackMDCAdapter supplies its property map and other adapters supply a copy. A null
     * result becomes an empty map.
     */
    val mdcPropertyMap: Map<String?, String?> = MDC.getMDCAdapter().let { mdc ->
        (if (mdc is LogbackMDCAdapter) mdc.propertyMap else mdc.copyOfContextMap) ?: LinkedHashMap<String?, String?>()
    }

    fun toLoggerEvent(): ILoggingEvent = LoggingEventImpl(this)
}
