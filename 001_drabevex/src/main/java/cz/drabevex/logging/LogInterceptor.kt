/*
 * Watches every logging call through a Logback turbo filter and keeps events of session users in
 * one bounded buffer that all users share, guarded by a lock. When an event carries USER_ERROR,
 * that user's buffered events are copied into a per-user snapshot. writeLog later renders the
 * current user's snapshot through a PatternLayout. decide always answers NEUTRAL, so normal
 * logging goes on unchanged.
 */
package cz.drabevex.logging

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.PatternLayout
import ch.qos.logback.classic.turbo.TurboFilter
import ch.qos.logback.core.spi.FilterReply
import cz.drabevex.libs.restlet.auth.Session
import cz.drabevex.securewinbox.config.enums.DiagnosticLogMode
import cz.drabevex.securewinbox.utils.LockUtil
import org.slf4j.LoggerFactory
import org.slf4j.Marker
import org.slf4j.MarkerFactory
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

val USER_ERROR: Marker = MarkerFactory.getMarker("USER_ERROR")

/**
 * Each line ends in CRLF, and %rEx{full} appends the whole stack trace, root cause first.
 */
private const val DefaultPattern = "%d{yyyy-MM-dd HH:mm:ss} %logger{0} %level %msg\r\n%rEx{full}"

class LogInterceptor : TurboFilter {
    private val layout: PatternLayout
    /**
     * Keyed by username. A later USER_ERROR for the same user replaces the earlier snapshot.
     */
    private val errorDetails = ConcurrentHashMap<String, Array<LogEvent>>()
    private val logEvents: CircularBuffer<LogEvent>
    private val lock = ReentrantLock()

    constructor() : this(DefaultPattern, 500)

    /**
     * The limit sizes the one buffer that holds all users' events together.
     */
    constructor(pattern: String = DefaultPattern, limit: Int = 500) {
        layout = PatternLayout().also {
            // The layout uses the "cz.drabevex" logger's context so the pattern converters resolve
            // against it.
            val logger = LoggerFactory.getLogger("cz.drabevex") as Logger
            var logCtx = logger.loggerContext
            it.context = logCtx
            it.pattern = pattern
            it.start()
        }

        logEvents = CircularBuffer(limit)
    }

    override fun decide(
        marker: Marker?,
        logger: Logger,
        level: Level,
        format: String?,
        params: Array<Any?>?,
        t: Throwable?
    ): FilterReply {
        // Calls with no format string, and calls whose session has no uid, are not recorded.
        format?.let {
            val username = Session.getCurrent().uid

            username?.let {
                if (marker == null || marker != DiagnosticLogMode.AUDIT_LOG) {
                    LockUtil.withLock(lock, 100) {
                        // The stored event gets a marker named after the username in place of the
                        // call's own marker. The format string is stored unformatted, together
                        // with its params.
                        logEvents.add(LogEvent(it, MarkerFactory.getMarker(it), logger, level, format, params, t))

                        // The USER_ERROR event was just added, so it ends its own snapshot. The
                        // filter picks that user's events from the shared buffer in buffer order.
                        if (marker != null && marker == USER_ERROR) {
                            // extract events & store them for later use
                            errorDetails.set(it, logEvents.filter { e -> e.username == it }.toTypedArray())
                        }
                    }
                }
            }
        }

        return FilterReply.NEUTRAL
    }

    fun writeLog(out: OutputStream) {
        // grab user & invoke writing data
        val username = Session.getCurrent().uid

        val errorDetail = errorDetails[username ?: ""] ?: arrayOf<LogEvent>()

        // Each event becomes one layout line written as UTF-8. With no snapshot, a fixed notice is
        // written instead. The stream is neither flushed nor closed here.
        if (!errorDetail.isEmpty()) {
            errorDetail.forEach {
                val line = layout.doLayout(it.toLoggerEvent())
                out.write(line.toByteArray(StandardCharsets.UTF_8))
            }
        } else {
            out.write("Detailed Error Info is Missing!".toByteArray(StandardCharsets.UTF_8))
        }
    }
}
