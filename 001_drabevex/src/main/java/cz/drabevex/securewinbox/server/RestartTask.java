/*
 * Restarts the application on a new thread after a short pause. The restart goes through the
 * shared SecureWinboxControl, and one failed attempt is retried once. SecureWinboxControl
 * schedules it after a recoverable start failure.
 */
package cz.drabevex.securewinbox.server;

import cz.drabevex.securewinbox.services.UserContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestartTask implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(RestartTask.class);
	
	/**
	 * The instance holds no state, so one Runnable is shared and each schedule call starts a
	 * separate thread with it.
	 */
	private static final RestartTask INSTANCE = new RestartTask();

	public static void schedule() {
		// A new thread is needed because the caller still holds the startup monitor inside start.
		// The restart's stop blocks on that monitor until start returns.
		new Thread(INSTANCE).start();
	}

	/**
	 * Wait for grace period, then restart SecureWinbox.
	 */
	@Override
	public void run() {
		try {
			Thread.sleep(200);
		} catch (InterruptedException ignore) {
			// The interrupt flag is restored and the restart still goes ahead without the full
			// pause.
			Thread.currentThread().interrupt();
		}
		try {
			log.debug("clear UserContext");
			// The user context is cleared before the old Spring context is closed and a new one is
			// built.
			UserContext.init(null);
			SecureWinboxControl.get().restart();
		} catch (Exception e) {
			log.error("Failed to restart SecureAnyBox -> trying failsafe restart: " + e.getMessage());
			try {
				SecureWinboxControl.get().restart();
			} catch (Exception ee) {
				log.error("Failed to restart SecureAnyBox second time: " + ee.getMessage());
			}
		}
	}

}
