/*
 * Owns the single application-wide Spring context and controls its life cycle. start builds the
 * context from MainConfig and starts the server, stop closes the context, and restart runs the two
 * in turn. A recoverable start failure keeps its exception in restartReason and schedules
 * RestartTask. The next start then hands that exception to the new server.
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
	 * This field is null while the application is stopped. A non-null value means start has
	 * already created a context.
	 */
	AnnotationConfigApplicationContext spring;
	/**
	 * Set once in the static initialiser, so get only throws if the reference has been cleared.
	 */
	private static final AtomicReference<SecureWinboxControl> INSTANCE = new AtomicReference<>();
	static {
		INSTANCE.set(new SecureWinboxControl());
	}

	public static SecureWinboxControl get() {
		SecureWinboxControl control = INSTANCE.get();
		if (control == null) {
			throw new IllegalStateException("No SecureWinboxControl instance exists!");
		}
		return control;
	}

	/**
	 * Holds the error that caused a scheduled restart. getAndSet(null) in start consumes it
	 * exactly once.
	 */
	private final AtomicReference<Exception> restartReason = new AtomicReference<>();
	/**
	 * Both start and stop synchronize on this monitor, so they never run against the context at
	 * the same time.
	 */
	private final Object startupShutdownMonitor = new Object();

	private SecureWinboxControl() {
	}

	public void start() throws Exception {
		synchronized (this.startupShutdownMonitor) {
			if (this.spring != null) {
				throw new IllegalStateException("SWB is already started");
			}

			this.spring = new AnnotationConfigApplicationContext();
			this.spring.register(MainConfig.class);
			// The shutdown hook closes the context when the JVM exits without stop being called.
			this.spring.registerShutdownHook();
			
			try {
				this.spring.refresh();
			} catch (AppConfigStartException e) {
				// A configuration start error always schedules a restart and returns without
				// starting the server. The context stays assigned until the restart's stop closes
				// it.
				handleRecoverableError(e, true);
				return;
			} catch (Exception e) {
				// handleError always throws, so the server lookup below only runs after a
				// successful refresh.
				handleError(e);
			}
			
			SecureWinboxServer server = this.spring.getBean(SecureWinboxServer.class);
			try {
				Exception reason = this.restartReason.getAndSet(null);
				if (reason != null) {
					server.setRestartReason(reason);
				}
				server.start();
			} catch (Exception e) {
				// Whether the app restarts or stops depends on whether the server marked itself
				// for restart before it failed.
				handleRecoverableError(e, server.isMarkedForRestart());
			}
		}
	}

	private void handleRecoverableError(Exception e, boolean restart) throws Exception {
		// Configuration errors are logged by message only. Other errors are logged with their
		// stack trace.
		if (e instanceof ConfigInvalidException || e instanceof ConfigValueException) {
			log.error("Failed to start SecureAnyBox: " + e.getMessage());
		} else {
			log.error("Failed to start SecureAnyBox: ", e);
		}
		
		if (restart)	{
			// The context is left open on this path, and the scheduled RestartTask's stop closes
			// it.
			this.restartReason.set(e);
			RestartTask.schedule();
		} else {
			this.stop();
			throw e;
		}
	}

	private void handleError(Exception e) throws Exception {
		// For a FatalBeanException only the cause message is logged. This keeps the log short.
		if (e instanceof FatalBeanException && e.getCause() != null) {
			log.error("Failed to start SecureAnyBox: " + e.getCause().getMessage());
		} else {
			log.error("Failed to start SecureAnyBox: ", e);
		}
		
		this.stop();
		throw e;
	}

	/**
	 * Does nothing when already stopped, so calling it twice is harmless.
	 */
	public void stop() {
		synchronized (this.startupShutdownMonitor) {
			if (this.spring == null) {
				return;
			}
			this.spring.close();
			this.spring = null;
		}
	}

	/**
	 * stop and start each take the monitor separately, so the monitor is released between the two
	 * steps.
	 */
	public void restart() throws Exception {
		stop();
		start();
	}

}
