/*
 * Runs a task under a lock with a bounded wait, skipping the task when the lock is not obtained.
 */
package cz.drabevex.securewinbox.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public final class LockUtil {
	public static void withLock(Lock lock, Runnable task) {
		// Waits at most one second.
		withLock(lock, 1000, task);
	}
	
	public static void withLock(Lock lock, long timeoutMillis, Runnable task) {
		boolean locked = false;
		try {
			// If the wait times out the task is skipped without any signal to the caller.
			locked = lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
			if (locked) {
				task.run();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt(); // preserve interrupted state
		} finally {
			// only release a lock that was actually acquired
			if (locked) {
				lock.unlock();
			}
		}
	}
	
	private LockUtil() { throw new AssertionError(); }
}
