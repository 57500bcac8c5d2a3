/*
 * Owns one server at a time: start replaces any running server with a new one that carries the
 * restart reason, and stop shuts it down with no reason and clears the reference.
 */
package cz.drabevex.securewinbox.server;

import cz.drabevex.libs.config.ConfigInvalidException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureWinboxService {
	private static final Logger log = LoggerFactory.getLogger(SecureWinboxService.class);
	private SecureWinboxServer server = null;
	private boolean shutdownHookAdded = false;

	/**
	 * Starts the WebServer.
	 * 
	 * @throws Exception
	 *             If anything goes wrong.
	 */
	public synchronized void start(Exception restartReason) throws Exception {
		stop(); // Stop server
		server = new SecureWinboxServer(this);
		server.setRestartReason(restartReason);

		final SecureWinboxService self = this;
		try {
			server.start();
			// Setup shutdown
			Thread shutdownHook = new Thread(new Runnable() {
				private boolean stopping = false;

				public void run() {
					if (!stopping) {
						stopping = true;
						self.stop();
					}
				}
			});
			// The hook is registered once per service; later starts build a thread that is never
			// used, and the registered hook stops whichever server is current at exit.
			if (!shutdownHookAdded) {
				Runtime.getRuntime().addShutdownHook(shutdownHook);
				shutdownHookAdded = true;
			}
		} catch (ConfigInvalidException e) {
			log.error("Failed to start SecureWinBox: ", e);
			// On failure the partly started server is stopped with the cause, then the exception
			// is rethrown.
			server.stop(e);
			throw e;
		} catch (Exception e) {
			log.error("Failed to start SecureWinBox: ", e);
			server.stop(e);
			throw e;
		}
	}

	/**
	 * Stops the WebServer.
	 */
	public synchronized void stop() {
		if (server != null) {
			server.stop(null);
			server = null;
		}
	}
}
