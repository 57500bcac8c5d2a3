/*
 * Runs one user synchronization into a domain, either by delegating to a DirectorySyncTask or by
 * reading LDAP entries itself. The shared synchronizing flag makes runs exclusive, and the
 * stopping flag ends the LDAP loop between entries. On the LDAP path the run opens a connection,
 * starts a log recorder that copies this run's tagged log events into a separate file, and
 * searches with the connector's base, scope and filter. Each entry is filtered by DN, matched to a
 * stored user by GUID and then by username, and saved while counters are updated. Failures are
 * logged and also sent as an admin notification keyed by connector.
 */
package cz.drabevex.securewinbox.ldap.impl;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.boolex.EventEvaluatorBase;
import ch.qos.logback.core.filter.EvaluatorFilter;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.spi.FilterReply;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPReferralException;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;

import cz.drabevex.libs.app.AdminNotificationService;
import cz.drabevex.libs.crypto.Hex;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionExt;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.LogRecorder;
import cz.drabevex.logging.UserSyncEvaluator;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ldap.DirectoryServiceConnector;
import cz.drabevex.securewinbox.ldap.LDAPSyncConnector;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.EventService;
import cz.drabevex.securewinbox.services.UserManagementService;
import cz.drabevex.securewinbox.services.UserService;
import cz.drabevex.securewinbox.services.UsertagService;
import cz.drabevex.securewinbox.utils.ErrorUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class UserSyncTask implements Runnable {

	/**
	 * The false argument turns off referral following, so referrals come back as
	 * LDAPReferralException from next(), which syncNextEntry skips; results are capped at 100000.
	 */
	private final static LDAPSearchConstraints LDAP_SEARCH_CONSTRAINTS = new LDAPSearchConstraints(0, 0, 0, 100000,
			false, 100, null, 0);

	private static final Logger log = LoggerFactory.getLogger(UserSyncTask.class);

	private final UserService userService;
	private final AdminNotificationService adminNotifications;
	private final LDAPSyncConnector connector;
	private final ReadOnlyDomain domain;
	private final AtomicBoolean stopping;
	private final String logFile;
	private final AtomicBoolean synchronizing;
	private final String connectorId;

	/** The run of a directory connector (other than LDAP), or null. */
	private final Runnable directorySync;

	/**
	 * Per-run counters, reset at the start of each LDAP run and reported in the summary; the
	 * directory path neither resets nor reports them.
	 */
	private int imported = 0;
	private int updated = 0;
	private int skipped = 0;

	/**
	 * LDAP mode: directorySync is null, and domain may be null if the lookup finds nothing, which
	 * run() checks before searching.
	 */
	UserSyncTask(LDAPSyncConnector connector, AdminNotificationService adminNotifications, UserService userService,
			DomainService domainService, String logFilePath, AtomicBoolean synchronizing, AtomicBoolean stopping) {
		this.connector = connector;
		this.connectorId = connector.getId();
		this.adminNotifications = adminNotifications;
		this.userService = userService;
		this.synchronizing = synchronizing;
		this.stopping = stopping;
		this.logFile = new File(logFilePath).getAbsolutePath();
		this.domain = domainService.getReadOnly(connector.getDomain());
		this.directorySync = null;
	}

	/**
	 * Synchronization of a directory connector that lists its users itself (see
	 * {@link DirectoryServiceConnector#listSyncUsers}).
	 */
	public UserSyncTask(DirectoryServiceConnector directory, AdminNotificationService adminNotifications,
			UserService userService, UsertagService usertagService, DomainService domainService,
			UserManagementService userManagementService, EventService eventService, String logFilePath,
			AtomicBoolean synchronizing, AtomicBoolean stopping) {
		// With no LDAP connector, run() returns from the directorySync branch, so none of the
		// connector-based code after it is reached in this mode.
		this.connector = null;
		this.connectorId = directory.getId();
		this.adminNotifications = adminNotifications;
		this.userService = userService;
		this.synchronizing = synchronizing;
		this.stopping = stopping;
		this.logFile = new File(logFilePath).getAbsolutePath();
		this.domain = domainService.getReadOnly(directory.getDomain());
		this.directorySync = new DirectorySyncTask(directory, adminNotifications, userService, usertagService,
				domain, stopping);
	}

	@Override
	public void run() {
		// getAndSet claims the flag atomically; a concurrent second run returns without touching
		// it, and each later exit path of the claiming run sets it back to false.
		if (synchronizing.getAndSet(true)) {
			log.debug("synchronization already in progress");
			return;
		}
		if (directorySync != null) {
			LogRecorder logRecorder = null;
			try {
				logRecorder = startLogRecorder();
				directorySync.run();
			} finally {
				stopLogRecorder(logRecorder);
				synchronizing.set(false);
			}
			return;
		}
		// A missing domain is reported to admins and the flag released before any connection is
		// opened.
		if (domain == null) {
			logError("Domain '" + connector.getDomain() + "' not found -> user synchronization for connector '"
					+ connector.getId() + "' failed! Edit connector configuration to fix this.");
			synchronizing.set(false);
			return;
		}
		log.info("starting LDAP user synchronization into domain '" + domain.getName() + "'");

		if (!connector.isEnabled()) {
			log.warn("Connector '" + connector.getId() + "' is disabled.");
			synchronizing.set(false);
			return;
		}

		Throwable ex = null;
		LogRecorder logRecorder = null;
		this.imported = 0;
		this.updated = 0;
		this.skipped = 0;
		// Opening the connection is inside the try, so a connect failure is caught and notified;
		// the recorder starts only after the connection succeeds, so such a failure is not written
		// to the detail file.
		try (LDAPConnectionExt conn = connector.getConnection()) {
			logRecorder = startLogRecorder();
			int total = syncLdapEntries(conn);
			log.info("finished LDAP user synchronization");
			log.info("------------ SUMMARY -------------");
			log.info("users found: " + total + " skipped: " + skipped);
			log.info("imported: " + imported + " updated: " + updated);
		} catch (Exception | Error e) {
			// Whatever rethrowIfNeeded does not rethrow is kept in ex and reported through
			// logError.
			ErrorUtil.rethrowIfNeeded(e);
			ex = e;
			logError("failed LDAP user synchronization!", ex);
		} finally {
			stopLogRecorder(logRecorder);
			if (ex == null) {
				log.info("finished LDAP user synchronization");
			}
			synchronizing.set(false);
		}
	}

	/**
	 * The MDC key is removed even when no recorder was started, so later logs from this thread
	 * stop carrying the sync context.
	 */
	private void stopLogRecorder(LogRecorder logRecorder) {
		if (logRecorder != null) {
			logRecorder.stop();
		}
		MDC.remove("app-context");

	}

	/**
	 * Returns the number of entries consumed, skipped ones included and referrals excluded; a stop
	 * request returns the partial count.
	 */
	private int syncLdapEntries(LDAPConnection conn) throws LDAPException, AppException {
		String searchBase = connector.getSearchBase();
		int searchScope = connector.getSearchScope();
		String searchFilter = connector.getSearchFilter();
		String[] attrs = createLDAPAttrs();

		log.info("find users matching: " + searchFilter + " in " + searchBase);

		LDAPSearchResults results = conn.search(searchBase, searchScope, searchFilter, attrs, false,
				LDAP_SEARCH_CONSTRAINTS);

		int total = 0;
		while (results.hasMore()) {
			if (stopping.get()) {
				log.debug("aborting user synchronization");
				break;
			}
			if (syncNextEntry(results)) {
				total++;
			}
		}
		return total;
	}

	private String[] createLDAPAttrs() {
		// The middle-name attribute is only requested when configured; "mail" is always requested
		// and later read into the user's mail field.
		List<String> attrs = new ArrayList<>(6);
		attrs.add(connector.getUserIdAttribute());
		attrs.add(connector.getGUIDAttribute());
		attrs.add(connector.getUserFirstNameAttribute());
		if (ValueUtil.isNotBlank(connector.getUserMiddleNameAttribute())) {
			attrs.add(connector.getUserMiddleNameAttribute());
		}
		attrs.add(connector.getUserSurnameAttribute());
		attrs.add("mail");
		return attrs.toArray(new String[0]);
	}

	/**
	 * Returns true for every real entry, even filtered ones, which are counted in skipped; a
	 * referral returns false and adds nothing.
	 */
	private boolean syncNextEntry(LDAPSearchResults results) throws LDAPException, AppException {
		try {
			LDAPEntry entry = results.next();
			if (connector.canAuthenticate(entry.getDN())) {
				syncUser(entry);
			} else {
				skipped++;
			}
			return true;
		} catch (LDAPReferralException e) {
			if (log.isDebugEnabled()) {
				String[] refs = e.getReferrals();
				if (refs != null) {
					log.debug("ignorring referral(s) " + e.getMatchedDN() + ": [" + Arrays.toString(refs) + "]");
				} else {
					log.debug("ignorring referral", e);
				}
			}
			return false;
		}
	}

	/**
	 * Starts recording logs into file
	 *
	 * @return started LogRecorder
	 */
	private LogRecorder startLogRecorder() {
		// Assumes logback as the SLF4J binding and a root appender named "LOGFILE" that is a
		// RollingFileAppender, whose pattern is copied so the detail file matches the main log.
		org.slf4j.Logger rootLogger = LoggerFactory.getLogger("ROOT");
		ch.qos.logback.classic.Logger rootLog = (ch.qos.logback.classic.Logger) rootLogger;
		LoggerContext context = rootLog.getLoggerContext();

		@SuppressWarnings("unchecked")
		RollingFileAppender<ILoggingEvent> logFileAppender = (RollingFileAppender<ILoggingEvent>) rootLog
				.getAppender("LOGFILE");

		FileAppender<ILoggingEvent> appender = new FileAppender<>();
		// Append is off, so each run overwrites the detail file of the previous one.
		appender.setAppend(false);
		appender.setContext(context);
		appender.setFile(logFile);

		log.info("starting LDAP user synchronization (detailed log '" + logFile + "')");

		// new encoder using the pattern of the main log file
		PatternLayoutEncoder logFileEncoder = (PatternLayoutEncoder) logFileAppender.getEncoder();
		PatternLayoutEncoder enc = new PatternLayoutEncoder();
		enc.setContext(context);
		enc.setPattern(logFileEncoder.getPattern());
		enc.setCharset(Charset.forName("utf-8"));
		enc.setImmediateFlush(true);
		enc.start();
		appender.setEncoder(enc);

		// The same context string goes into the evaluator and into the MDC; events the evaluator
		// rejects are denied by the filter, keeping the detail file to this run's events.
		String logContext = "user-sync-" + connectorId;

		EventEvaluatorBase<ILoggingEvent> eval = new UserSyncEvaluator(logContext);

		EvaluatorFilter<ILoggingEvent> evalFilter = new EvaluatorFilter<ILoggingEvent>();
		eval.setContext(context);
		eval.start();

		evalFilter.setName("sync_filter");
		evalFilter.setEvaluator(eval);
		evalFilter.setOnMismatch(FilterReply.DENY);
		evalFilter.setContext(context);
		evalFilter.start();

		LogRecorder logRecorder = new LogRecorder("DEBUG", rootLog, appender);
		// The MDC is thread-local, so only events logged on the thread running this task carry the
		// context.
		MDC.put("app-context", logContext);

		// The filter is attached before the recorder starts, so no event reaches the file
		// unfiltered.
		appender.addFilter(evalFilter);
		logRecorder.start();

		return logRecorder;
	}

	private void syncUser(LDAPEntry entry) throws AppException {
		LDAPAttribute uidAttr = entry.getAttribute(connector.getUserIdAttribute());
		LDAPAttribute guidAttr = entry.getAttribute(connector.getGUIDAttribute());
		// Each missing attribute is logged, but the entry is counted once in skipped.
		if (uidAttr == null || guidAttr == null) {
			if (uidAttr == null) {
				log.warn("user " + entry.getDN() + " has no '" + connector.getUserIdAttribute() + "' value -> skipping");
			}
			if (guidAttr == null) {
				log.warn(
						"user " + entry.getDN() + " has no '" + connector.getGUIDAttribute() + "' value -> skipping");
			}
			skipped++;
		} else {
			// The GUID bytes are encoded with Hex.encode into the uuid string that is the primary
			// lookup key in the user store.
			String uuid = Hex.encode(guidAttr.getByteValue());
			String uid = uidAttr.getStringValue();
			if ("admin".equals(uid)) {
				log.warn("user " + entry.getDN()
						+ " uid='admin' -> skipping (admin user synchronization is not allowed)");
				skipped++;
				return;
			}

			User user = loadOrCreateUser(entry, uuid, uid);
			syncAndSaveUser(entry, user, uid);
		}
	}

	/**
	 * Returns null whenever the entry must be skipped, having already counted it. A GUID miss
	 * creates a new user unless the username is held by a user with a different uuid. A GUID hit
	 * is dropped when that user has sync turned off, or when renaming it to uid would collide with
	 * another user's username.
	 */
	private User loadOrCreateUser(LDAPEntry entry, String uuid, String uid) {
		User user = userService.getByUuid(uuid);
		if (user == null) {
			User uidUser = userService.getByUsername(domain.getId(), uid);
			if (uidUser != null && !uuid.equals(uidUser.getUuid())) {
				log.warn("existing user with uid='" + uid
						+ "' (but different UUID) found in database -> skipping " + entry.getDN());
				skipped++;
			} else {
				user = userService.newUser(domain);
				user.setUuid(uuid);
			}
		} else if (!user.getSync()) {
			log.warn("user " + user.getUsername() + " has disabled LDAP synchronization -> skipping " + entry.getDN());
			skipped++;
			user = null;
		} else {
			User uidUser = userService.getByUsername(domain.getId(), uid);
			if (uidUser != null && !uuid.equals(uidUser.getUuid())) {
				log.warn("existing user '" + user.getUsername() + "' cannot be renamed to '" + uid
						+ "' username not unique -> skipping " + entry.getDN());
				skipped++;
				user = null;
			}
		}
		return user;
	}

	private void syncAndSaveUser(LDAPEntry entry, User user, String uid) throws AppException {
		// A null user does nothing, and a user whose getEnabled() is false is neither updated nor
		// counted in any counter.
		if (user != null && user.getEnabled()) {
			user.setDomain(domain.getId());
			user.setConnector(connector.getId());
			user.setUsername(uid);
			user.setDn(entry.getDN());
			user.setFirstName(LDAP.getOptional(entry, connector.getUserFirstNameAttribute()));
			// Without a configured middle-name attribute the stored middle name is left as it was
			// instead of being cleared.
			if (ValueUtil.isNotBlank(connector.getUserMiddleNameAttribute())) {
				user.setMiddleName(LDAP.getOptional(entry, connector.getUserMiddleNameAttribute()));
			}
			user.setLastName(LDAP.getOptional(entry, connector.getUserSurnameAttribute()));
			user.setMail(LDAP.getOptional(entry, "mail"));
			user.setSync(Boolean.TRUE);

			log.debug("saving user: {}", user.getUsername());
			// Whether the user is new is decided before save, from a zero id, so it reflects the
			// state found in the store.
			boolean newUser = ValueUtil.isZero(user.getId());
			userService.save(user);

			if (newUser) {
				log.info("imported '{}'", user.getUsername());
				imported++;
			} else {
				log.info("updated '{}'", user.getUsername());
				updated++;
			}
		}
	}

	private void logError(String message, Throwable t) {
		log.error(message, t);
		// The key "sync." plus the connector id groups notifications per connector; t.getMessage()
		// may be null and is then appended as "null".
		adminNotifications.sendAdminNotification("sync." + connector.getId(), "synchronization error",
				message + " " + t.getMessage());
	}

	private void logError(String message) {
		log.error(message);
		adminNotifications.sendAdminNotification("sync." + connector.getId(), "synchronization error", message);
	}
}
