/*
 * Holds the single Spring context of the running server and starts, stops and restarts it under
 * one lock. start builds the context from MainConfig and starts the SecureWinboxServer bean. A
 * configuration failure during refresh, or a server failure that the server marks for restart, is
 * stored as a restart reason and RestartTask is scheduled. The next start hands that reason to the
 * new server. Other failures stop the context and are rethrown to the caller.
 */
package cz.drabevex.securewinbox.server;

import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.securewinbox.ex.AppConfigStartException;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.FatalBeanException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class SecureWinboxControl {
    private static final Logger log = LoggerFactory.getLogger(SecureWinboxControl.class);

    /**
     * Null while stopped; start sets it and stop closes it and clears it, so its state tells start
     * whether the server is already running.
     */
    AnnotationConfigApplicationContext spring;

    /**
     * Filled once in the static initializer, so get finds an instance for as long as this class is
     * loaded.
     */
    private static final AtomicReference<SecureWinboxControl> INSTANCE = new AtomicReference<>();

    /**
     * Carries the error of a failed start to the next start, which takes it out once and passes it
     * to the server.
     */
    private final AtomicReference<Exception> restartReason = new AtomicReference<>();

    /**
     * start and stop both lock this object, and because Java locks are reentrant, start can call
     * stop while holding it.
     */
    private final Object startupShutdownMonitor = new Object();

    static {
        INSTANCE.set(new SecureWinboxControl());
    }


    private SecureWinboxControl() {}

    public static SecureWinboxControl get() {
        SecureWinboxControl control = INSTANCE.get();
        if (control == null) {
            throw new IllegalStateException("No SecureWinboxControl instance exists!");
        }
        return control;
    }

    /**
     * Throws IllegalStateException when a context already exists; failures either schedule a
     * restart and return, or stop the context and rethrow.
     */
    public void start() throws Exception {
        synchronized (startupShutdownMonitor) {
            if (spring != null) {
                throw new IllegalStateException("SWB is already started");
            }

            spring = new AnnotationConfigApplicationContext();
            spring.register(MainConfig.class);
            spring.registerShutdownHook();
            try {
                spring.refresh();
            } catch (AppConfigStartException e) {
                // Startup failed because of the configuration - log it and schedule a restart
                handleRecoverableError(e, true);
                // With restart true, handleRecoverableError does not throw, so the half-built
                // context is closed here and the server is never looked up.
                stop();
                return;
            } catch (Exception e) {
                stop();
                // handleError always rethrows, so the server lookup below is not reached after a
                // failed refresh.
                handleError(e);
            }

            SecureWinboxServer server = spring.getBean(SecureWinboxServer.class);
            try {
                // getAndSet clears the stored reason, so it is handed to only one server start.
                Exception reason = restartReason.getAndSet(null);
                if (reason != null) {
                    server.setRestartReason(reason);
                }
                server.start();
            } catch (Exception e) {
                handleRecoverableError(e, server.isMarkedForRestart());
            }
        }
    }

    /**
     * Config exceptions are logged by message only and other exceptions with their stack trace;
     * without restart, the context is closed and the exception is rethrown.
     */
    private void handleRecoverableError(Exception e, boolean restart) throws Exception {
        if (e instanceof ConfigInvalidException || e instanceof ConfigValueException) {
            log.error("Failed to start SecureAnyBox: " + e.getMessage());
        } else {
            log.error("Failed to start SecureAnyBox: ", e);
        }

        if (restart) {
            restartReason.set(e);
            RestartTask.schedule();
        } else {
            stop();
            throw e;
        }
    }

    private void handleError(Exception e) throws Exception {
        // Spring wraps bean creation failures, so the cause is logged when there is one.
        if (e instanceof FatalBeanException && e.getCause() != null) {
            log.error("Failed to start SecureAnyBox: ", e.getCause());
        } else {
            log.error("Failed to start SecureAnyBox: ", e);
        }

        throw e;
    }

    /**
     * Calling stop while already stopped returns without doing anything.
     */
    public void stop() {
        synchronized (startupShutdownMonitor) {
            if (spring == null) {
                return;
            }
            spring.close();
            spring = null;
        }
    }

    /**
     * stop and start each take the lock separately, so start only fails with already started if
     * another thread starts the server between the two calls.
     */
    public void restart() throws Exception {
        stop();
        start();
    }
}
