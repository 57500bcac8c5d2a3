/*
 * A logback turbo filter that records each logging call made under a session user into a shared
 * bounded buffer. When a call carries the USER_ERROR marker, it also stores a snapshot of that
 * user's buffered events. writeLog later renders the current session user's snapshot through a
 * PatternLayout into a stream. The buffer and the snapshot map are shared across threads, and
 * every touch of the buffer happens inside LockUtil.withLock on lock.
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
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import org.slf4j.LoggerFactory
import org.slf4j.Marker
import org.slf4j.MarkerFactory

val USER_ERROR: Marker = MarkerFactory.getMarker("USER_ERROR")

class LogInterceptor(pattern: String = "%d{yyyy-MM-dd HH:mm:ss} %logger{0} %level %msg\r\n%rEx{full}", limit : Int = 500) : TurboFilter(){

    private val layout : PatternLayout

    private val errorDetails = ConcurrentHashMap<String, Array<LogEvent>>()


    private val logEvents : CircularBuffer<LogEvent> = CircularBuffer(limit)
    private val lock = ReentrantLock()

    init {
        this.layout  = PatternLayout().also {
            it.context = (LoggerFactory.getLogger("cz.drabevex") as Logger).loggerContext
            it.pattern = pattern
            it.start()
        }
    }

    // Every path returns NEUTRAL, so the filter never changes whether logback logs the call. Calls
    // with no format, with no session uid, or with the audit-log marker are not recorded.
    override fun decide(marker: Marker?, logger: Logger, level: Level, format: String?, params: Array<Any?>?, t: Throwable?): FilterReply {
        if (format == null ) return FilterReply.NEUTRAL

        val username = Session.getCurrent().uid ?: return FilterReply.NEUTRAL

        if (marker != null && marker == DiagnosticLogMode.AUDIT_LOG)
            return FilterReply.NEUTRAL


        LockUtil.withLock(lock, 100L) {

            // The stored marker is one named after the user, not the caller's marker.
            logEvents.add(LogEvent(username, MarkerFactory.getMarker(username), logger, level, format, params, t))

            // on a user-facing error, keep a snapshot of that user's recent events
            if (marker != null && marker == USER_ERROR) {
                // A later USER_ERROR for the same user replaces the earlier snapshot.
                errorDetails[username] = logEvents.filter { it.username == username }.toTypedArray()
            }
        }

        return FilterReply.NEUTRAL
    }


    fun writeLog(out: OutputStream) {
        errorDetails[Session.getCurrent().uid ?: ""].let {

            errorDetail ->

            if ( errorDetail == null || errorDetail.isEmpty())  {
                "Detailed Error Info is Missing!".toByteArray(StandardCharsets.UTF_8).let{ out.write(it) }
            }
            else {
                errorDetail.forEach {
                    out.write(layout.doLayout(it.toLoggerEvent()).toByteArray(StandardCharsets.UTF_8))
                }
            }

        }
    }


}
