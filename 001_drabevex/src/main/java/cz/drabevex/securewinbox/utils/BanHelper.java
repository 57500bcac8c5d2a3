/*
 * Counts failed login attempts per user id and bans a user for banMinutes once the count reaches
 * maxAttempts. With maxAttempts of zero nothing is tracked and no cleanup thread starts. A
 * background task every 15 minutes drops entries that are not banned and have had no failure for
 * over ten minutes, while a success removes the user's entry at once, resetting both count and
 * notice.
 */
package cz.drabevex.securewinbox.utils;

import cz.drabevex.passwords.core.UserBan;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BanHelper implements UserBan<User> {

	private static final Logger log = LoggerFactory.getLogger(BanHelper.class);

	final int maxAttempts;
	final int banMinutes;

	public BanHelper(int maxAttempts, int banMinutes) {
		this.maxAttempts = maxAttempts;
		this.banMinutes = banMinutes;
		if (this.maxAttempts > 0) {
			// A daemon thread: the shutdown hook below only runs once the JVM exits, which a live
			// non-daemon thread would prevent (Main --importdb would never return).
			ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread thread = new Thread(r, "ban-cleanup");
				thread.setDaemon(true);
				return thread;
			});
			// First run 15 minutes after construction, then every 15 minutes.
			executor.scheduleAtFixedRate(this::cleanBannedUsers, 15, 15, TimeUnit.MINUTES);
			Runtime.getRuntime().addShutdownHook(new Thread(executor::shutdownNow));
		}
	}

	@Override
	public boolean isBanned(User user) {
		if (maxAttempts == 0) {
			return false;
		}
		BanInfo info = userAttempts.get(user.getId());
		return info != null && info.isBanned();
	}

	@Override
	public boolean notified(User user) {
		// Returns false exactly once per tracked entry and marks it, so the caller notifies once;
		// true afterwards, for untracked users, or when disabled.
		if (maxAttempts > 0) {
			BanInfo info = userAttempts.get(user.getId());
			if (info != null && !info.isNotified()) {
				info.notified();
				return false;
			}
		}
		return true;
	}

	@Override
	public void attemptFailed(User user) {
		if (maxAttempts > 0) {
			// compute updates the entry for that id atomically, so concurrent failures are all
			// counted.
			userAttempts.compute(user.getId(), this::computeFailed);
		}
	}

	@Override
	public void attemptSuccess(User user) {
		if (maxAttempts > 0) {
			userAttempts.remove(user.getId());
		}
	}

	@Override
	public int getMaxAttempts() {
		return maxAttempts;
	}

	@Override
	public Date getBannedUntil() {
		// Independent of any user: with banMinutes 30 at 12:00 it returns 12:30.
		Calendar cal = DateUtil.calendar();
		cal.add(Calendar.MINUTE, banMinutes);
		return cal.getTime();
	}

	private BanInfo computeFailed(Integer id, BanInfo origInfo) {
		BanInfo info = origInfo != null ? origInfo : new BanInfo();
		info.attempt();
		return info;
	}

	private final Map<Integer, BanInfo> userAttempts = new ConcurrentHashMap<>();

	private void cleanBannedUsers() {
		userAttempts.keySet().forEach(ident -> {
			BanInfo info = userAttempts.computeIfPresent(ident, this::cleanBannedUser);
		});
	}

	private BanInfo cleanBannedUser(Integer id, BanInfo info) {
		// An entry whose ban has lapsed and whose last failure was over ten minutes ago is
		// removed, since returning null from computeIfPresent deletes the key.
		long toBeCleaned = info.lastAttempt + TimeUnit.MINUTES.toMillis(10);
		if (!info.isBanned() && toBeCleaned < System.currentTimeMillis()) {
			return null;
		}
		return info;
	}

	private class BanInfo {

		int attempts = 0;
		long lastAttempt = 0;
		long banned = 0;
		boolean notified = false;

		boolean isBanned() {
			return banned != 0 && banned > System.currentTimeMillis();
		}

		void notified() {
			notified = true;
		}

		boolean isNotified() {
			return notified;
		}

		final void attempt() {
			lastAttempt = System.currentTimeMillis();
			// With maxAttempts 3 the third failure bans; each further failure while the entry is
			// kept moves the end to now plus banMinutes.
			if (++attempts >= maxAttempts) {
				banned = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(banMinutes);
				log.debug("{}: User banned till {}", System.currentTimeMillis(), banned);
			} else {
				log.debug("{}: attempt: {}", System.currentTimeMillis(), attempts);
			}
		}
	}
}
