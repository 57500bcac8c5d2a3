/*
 * Checks the logback turbo filter that keeps recent log events per session user and writes them
 * out for a user whose request failed. The filter is added to the process-wide logger context for
 * the test. It is removed again in finally, and the overridden session is cleared there too, so
 * later tests are not affected.
 */
package cz.drabevex.logging;

import static org.junit.Assert.assertEquals;

import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.securewinbox.config.enums.DiagnosticLogMode;

import java.io.ByteArrayOutputStream;

import ch.qos.logback.classic.LoggerContext;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class LogInterceptorTest {

    /**
     * The session user set here selects whose events writeLog produces.
     */
    private static String written(LogInterceptor interceptor, String user) throws Exception {
        Session.overrideSession(user, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        interceptor.writeLog(out);
        return out.toString("UTF-8");
    }

    @Test
    public void aUserErrorKeepsThatUsersRecentEventsWithoutAuditLines() throws Exception {
        LogInterceptor interceptor = new LogInterceptor("%level %msg|", 3);
        LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
        ctx.addTurboFilter(interceptor);
        try {
            Logger log = LoggerFactory.getLogger("cz.drabevex.test");
            Session.overrideSession("ann", null);
            log.warn("ann {}", 1);
            Session.overrideSession("bob", null);
            log.info("bob 1");
            log.info("bob 2");
            // The AUDIT_LOG marker keeps this warning out of bob's written events.
            log.warn(DiagnosticLogMode.AUDIT_LOG, "audit");
            // Only bob logged an error marked USER_ERROR, so his events are written. Ann had just
            // a warning, so she gets the missing-info text instead.
            log.error(MarkerFactory.getMarker("USER_ERROR"), "bob failed");
            assertEquals("INFO bob 1|INFO bob 2|ERROR bob failed|", written(interceptor, "bob"));
            assertEquals("Detailed Error Info is Missing!", written(interceptor, "ann"));
        } finally {
            ctx.getTurboFilterList().remove(interceptor);
            Session.clearCurrent();
        }
    }
}
