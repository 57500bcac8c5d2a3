package cz.drabevex.libs.logging;

import org.slf4j.Logger;

/**
 * Logs a failure with its exception: the message and the exception's own text, and the stack
 * trace only when the logger is at debug level.
 */
public final class LogUtils {

	private LogUtils() {
	}

	public static void logWarning(Logger log, String msg, Throwable e) {
		if (log.isDebugEnabled()) {
			log.warn(msg, e);
		} else {
			log.warn(msg + ": " + e);
		}
	}

	public static void logError(Logger log, String msg, Throwable e) {
		if (log.isDebugEnabled()) {
			log.error(msg, e);
		} else {
			log.error(msg + ": " + e);
		}
	}
}
