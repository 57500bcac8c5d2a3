package cz.drabevex.libs.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Locks named by strings: acquire blocks while another thread holds the lock of the same name.
 * The holding thread may acquire it again; each acquire needs its release.
 */
public class SyncOnString {

	private final Map<String, Entry> locks = new HashMap<>();

	private static final class Entry {
		final ReentrantLock lock = new ReentrantLock();
		int users;
	}

	public void acquire(String id) {
		Entry e;
		synchronized (locks) {
			e = locks.computeIfAbsent(id, k -> new Entry());
			e.users++;
		}
		e.lock.lock();
	}

	public void release(String id) {
		synchronized (locks) {
			Entry e = locks.get(id);
			if (e == null || !e.lock.isHeldByCurrentThread()) {
				throw new IllegalMonitorStateException("Lock '" + id + "' is not held by this thread");
			}
			e.lock.unlock();
			if (--e.users == 0) {
				locks.remove(id);
			}
		}
	}
}
