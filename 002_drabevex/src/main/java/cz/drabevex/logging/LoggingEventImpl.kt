/*
 * Adapts a stored LogEvent to logback's ILoggingEvent so a layout can format it, reading the
 * timestamp, thread, MDC, context and message from that snapshot. Arguments and throwable are
 * resolved once at construction. Caller data is reported as absent and deferred processing does
 * nothing, since everything was already captured.
 */
package cz.drabevex.logging

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.spi.EventArgUtil
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.IThrowableProxy
import ch.qos.logback.classic.spi.LoggerContextVO
import ch.qos.logback.classic.spi.ThrowableProxy
import org.slf4j.Marker
import org.slf4j.helpers.MessageFormatter

class LoggingEventImpl constructor(val src: LogEvent) : ILoggingEvent {

    override fun getTimeStamp(): Long {
        return src.timestamp
    }


    override fun getThreadName(): String = src.threadName

    override fun getMarker(): Marker? = src.marker


    /**
     * Property initializers run in declaration order, so extracted must stay above throwable,
     * which reads it.
     */
    private val extracted = extractThrowable(src.params, src.t)
    override fun getArgumentArray(): Array<Any?> = extracted.first ?: arrayOf()
    private val throwable: Throwable? = extracted.second

    override fun getMdc(): Map<String, String> = mdcPropertyMap

    override fun getMDCPropertyMap(): Map<String, String> = src.mdcPropertyMap


    override fun getLoggerName(): String {
        return src.logger.name
    }


    /**
     * With no arguments, the raw message is returned without placeholder substitution.
     */
    override fun getFormattedMessage(): String =
            if (argumentArray.isNotEmpty()) MessageFormatter.arrayFormat(src.message, argumentArray).message else src.message


    override fun prepareForDeferredProcessing() {}

    override fun getThrowableProxy(): IThrowableProxy? {

        return throwable.let { throwable:Throwable? ->
            if (throwable != null) {
                ThrowableProxy(throwable).also {
                    // A new proxy is built on each call, and packaging data is added only when the
                    // logger context enables it.
                    if (src.logger.loggerContext.isPackagingDataEnabled) {
                        it.calculatePackagingData()
                    }
                }

            } else {
                null
            }
        }
    }

    override fun hasCallerData(): Boolean {
        return false
    }

    override fun getLoggerContextVO(): LoggerContextVO? = src.contextVO

    override fun getCallerData(): Array<StackTraceElement>? {
        return null
    }

    override fun getLevel(): Level  = src.level

    override fun getMessage(): String = src.message

    /**
     * When the last argument is a Throwable, it becomes the event's throwable, is trimmed from the
     * arguments and replaces any explicit t. For example, params ["a", ex] gives arguments ["a"]
     * and throwable ex. Otherwise the arguments and t pass through unchanged.
     */
    private fun extractThrowable(argArray: Array<Any?>?, t: Throwable?): Pair<Array<Any?>?, Throwable?> {
        if (argArray == null) {
            return Pair(argArray, t)
        }
        var tmpThrowable = EventArgUtil.extractThrowable(argArray)
        if (EventArgUtil.successfulExtraction(tmpThrowable)) {
            val trimmed = EventArgUtil.trimmedCopy(argArray)
            return Pair(trimmed, tmpThrowable)
        }
        return Pair(argArray, t)
    }
}
