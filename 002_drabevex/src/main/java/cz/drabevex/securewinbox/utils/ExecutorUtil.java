package cz.drabevex.securewinbox.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for executor services.
 */
public final class ExecutorUtil {

    private static final Logger log = LoggerFactory.getLogger(ExecutorUtil.class);

    /** How long the running tasks get to finish before they are interrupted. */
    private static final long SHUTDOWN_WAIT_SECONDS = 10;

    private ExecutorUtil() {
    }

    /**
     * Stops the executor: no new tasks are accepted, the queued and running ones get
     * {@link #SHUTDOWN_WAIT_SECONDS} seconds to finish, then the rest are interrupted.
     *
     * @param executor executor to stop
     * @param name     name of the executor's owner, for the log
     */
    public static void shutdown(ExecutorService executor, String name) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS)) {
                log.warn("{}: tasks did not finish in {} s, interrupting them", name, SHUTDOWN_WAIT_SECONDS);
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            log.warn("{}: interrupted while waiting for tasks to finish", name);
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
