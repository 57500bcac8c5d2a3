/*
 * Adapts a LogEvent to Logback's ILoggingEvent so a layout can render it after the original call
 * has returned. Construction splits a trailing throwable out of the parameters. Each call to
 * getFormattedMessage formats the message again, and each call to getThrowableProxy builds a new
 * proxy. No caller data is ever offered.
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

class LoggingEventImpl(val src: LogEvent) : ILoggingEvent {
    private val throwable: Throwable?
    private val argumentArray: Array<Any?>

    init {
        val (args, t) = extractThrowable(src.params, src.t)
        argumentArray =
            args ?: arrayOf()
        throwable = t
    }

    override fun getTimeStamp() = src.timestamp

    override fun getThreadName() = src.threadName

    override fun getArgumentArray(): Array<Any?> = argumentArray

    override fun getMarker(): Marker? = src.marker

    override fun getMDCPropertyMap(): Map<String?, String?> = src.mdcPropertyMap

    override fun getMdc() = mdcPropertyMap

    override fun getLoggerName(): String = src.logger.name

    override fun getFormattedMessage(): String {
        // With no arguments, the raw message is returned, and placeholders such as "{}" stay as
        // written.
        return if (argumentArray.isNotEmpty()) MessageFormatter.arrayFormat(
            src.message,
            argumentArray
        ).message else src.message
    }

    override fun prepareForDeferredProcessing() {

    }

    override fun getThrowableProxy(): IThrowableProxy? = if (throwable != null) {
        val tp = ThrowableProxy(throwable)
        // Packaging data is added to the proxy only when the logger context has it enabled.
        if (src.logger.loggerContext.isPackagingDataEnabled) {
            tp.calculatePackagingData()
        }
        tp
    } else null

    override fun hasCallerData(): Boolean = false

    override fun getLoggerContextVO(): LoggerContextVO? = src.contextVO

    override fun getCallerData(): Array<StackTraceElement>? = null

    override fun getLevel(): Level = src.level

    override fun getMessage(): String = src.message

    /**
     * When the last parameter is a Throwable, EventArgUtil strips it, and it becomes the event's
     * throwable, taking the place of any t given. For example, params ["x", ex] yield arguments
     * ["x"] and throwable ex. Otherwise params and t pass through unchanged.
     */
    private fun extractThrowable(argArray: Array<Any?>?, t: Throwable?): Pair<Array<Any?>?, Throwable?> {
        if (argArray != null) {
            val extractedThrowable: Throwable? = EventArgUtil.extractThrowable(argArray)
            if (EventArgUtil.successfulExtraction(extractedThrowable)) {
                val trimmedCopy = EventArgUtil.trimmedCopy(argArray)
                return Pair(trimmedCopy, extractedThrowable)
            }
        }
        return Pair(argArray, t)
    }
}
