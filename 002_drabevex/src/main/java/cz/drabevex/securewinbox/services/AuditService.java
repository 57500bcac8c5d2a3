/*
 * Records audit events as rows in the audit records table and as lines on the "AUDIT" logger,
 * moves rows older than a configured age into zip archives, and reads rows back filtered by what
 * the current user may see. The public event methods turn boxes, users and permissions into an
 * argument array and pass it to auditOnCommit, which inserts the row at once and defers the logger
 * line through the current transaction's onCommit hook. auditAlways instead inserts asynchronously
 * and logs immediately. Archiving runs from an hourly schedule or on demand: under one static lock
 * it takes batches of old rows by ascending ID, appends them to a plain file, deletes them, then
 * zips the file and removes the plain copy. loadLines combines source, box, role, domain, text,
 * event and agent-config conditions, counts the matches and returns the newest rows in ascending
 * order.
 */
package cz.drabevex.securewinbox.services;

import static cz.drabevex.securewinbox.db.schema.Tables.ACLS;
import static cz.drabevex.securewinbox.db.schema.Tables.AUDIT_RECORDS;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventAdministration;
import cz.drabevex.logging.AuditEventAuth;
import cz.drabevex.logging.AuditEventGeneral;
import cz.drabevex.logging.AuditEventSAB;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.logging.AuditLogArchiveStats;
import cz.drabevex.logging.AuditLogLine;
import cz.drabevex.logging.AuditSource;
import cz.drabevex.logging.FullAuditLogLine;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.beans.AgentConfig;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.config.enums.ArchivingFrequency;
import cz.drabevex.securewinbox.config.enums.DiagnosticLogMode;
import cz.drabevex.securewinbox.db.DbUtils;
import cz.drabevex.securewinbox.db.QueryUtilsKt;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.schema.Tables;
import cz.drabevex.securewinbox.db.schema.tables.pojos.AuditRecord;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.records.AuditRecordsRecord;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.utils.DateUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.UserUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.commons.lang.time.DateUtils;
import org.jooq.Condition;
import org.jooq.Configuration;
import org.jooq.InsertSetMoreStep;
import org.jooq.Record1;
import org.jooq.SortOrder;
import org.restlet.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

public class AuditService extends ServiceBase {

	/**
	 * Separate logger named "AUDIT" used only by auditSyslog; the class logger below carries
	 * progress and error messages.
	 */
	private static final Logger auditLog = LoggerFactory.getLogger("AUDIT");
	private static final Logger log = LoggerFactory.getLogger(AuditService.class);

	/**
	 * Supplies the archiving settings read here and is passed to UserUtil.makeFullName in
	 * addPrivateBoxOwner.
	 */
	@Resource
	protected Config config;

	@Resource
	private DomainService domainService;
	@Resource
	private BoxService boxService;
	@Resource
	private LogService logService;
	@Resource
	private UserService userService;
	@Resource
	private SecureConfig secureConfig;

	public AuditService(Configuration conf, Configuration longTx) {
		super(conf, longTx);
	}

	// -------------------------------------------------
	// ARCHIVE
	// -------------------------------------------------

	@Scheduled(cron="0 0 * ? * *")
	public void scheduledArchive() {
		// Triggered at minute zero of every hour by the cron expression; nothing happens unless
		// both auditLogArchive and auditLogAutoArchive are true.
		if (!config.getBoolean("auditLogArchive") || !config.getBoolean("auditLogAutoArchive"))
			return;
		log.debug("Check if auditLog should be archived now.");
		int hour = config.getInt("auditLogAutoArchiveTimeHour");
		Calendar now = Calendar.getInstance();
		// The current hour must equal auditLogAutoArchiveTimeHour and archiveToday must accept the
		// date, so with hour 2 and DAILY the work runs only in the 02:00 trigger.
		if (now.get(Calendar.HOUR_OF_DAY) != hour || !archiveToday(now))
			return;
		log.info("Starting scheduled audit log archiving...");

		try {
			// The Calendar is shifted back in place by archiveAudit; it is not used again here.
			archiveAudit(now);
		} catch (IOException e) {
			// The exception is logged and not rethrown, so a failed run does not propagate into
			// the scheduler.
			log.error("An error occured during the scheduled audit log archiving process", e);
		}
	}

	public AuditLogArchiveStats manualArchive(User currentUser) throws IOException {
		log.info("Starting manual audit log archiving by " + currentUser + "...");
		// Skips the enable flags, hour and frequency checks; currentUser only appears in the log
		// message.
		return archiveAudit(Calendar.getInstance());
	}

	private AuditLogArchiveStats archiveAudit(Calendar cal) throws IOException {
		// Rows are kept for this many months. If now is the 15th at 14:30 and months is 3, the
		// cutoff is midnight starting the 15th three months earlier, so rows from that day itself
		// stay in the database. Calendar.add clamps the day, so the 31st minus one month lands on
		// the last day of a 30-day month.
		int months = config.getInt("auditLogArchiveAgeMonths");
		//the point in time, do not archive results newer than this one!
		cal.add(Calendar.MONTH, -months);
		int yearTo = cal.get(Calendar.YEAR);
		int monthTo = cal.get(Calendar.MONTH)+1; // Calendar months are zero-based
		int dayTo = cal.get(Calendar.DAY_OF_MONTH);
		// Timestamp.valueOf accepts one-digit month and day values, so the fields need no zero
		// padding.
		Timestamp timestampUntil = Timestamp.valueOf(yearTo+"-"+monthTo+"-"+dayTo+" 00:00:00");
		AuditLogArchiveStats ret = archiveUntil(timestampUntil);
		if (ret.getArchivedLines() > 0)
			log.info("Archiving audit log completed. Archived {} records from {} to {} into file '{}'.", ret.getArchivedLines(), DateUtil.printISODate(ret.getStartOfArchive()), DateUtil.printISODate(ret.getEndOfArchive()), ret.getFilename());
		else
			log.info("No audit log records to archive.");
		return ret;
	}

	private AuditLogArchiveStats archiveUntil(Timestamp timestampUntil) throws IOException {
		// The lock is static, so scheduled and manual runs, and all instances of this class,
		// archive one at a time.
		synchronized (archiveLock) {
			int deleteAtOnce = config.getInt("auditLogArchiveDbDeleteBatch");
			int loadAtOnce = config.getInt("auditLogArchiveDbLoadLimit");
			// First and last are chosen by ID among rows older than the cutoff; their timestamps
			// name the file and fill the returned statistics.
			AuditRecord firstRecord = loadOneRecord(SortOrder.ASC, timestampUntil);
			if (firstRecord == null)
				return AuditLogArchiveStats.EMPTY;
			AuditRecord lastRecord = loadOneRecord(SortOrder.DESC, timestampUntil);
			String filename = archiveFileName(firstRecord, lastRecord);
			AtomicLong count = new AtomicLong();
			while (doArchive(filename, timestampUntil, loadAtOnce, deleteAtOnce, count)) ;
			// The first load can see rows that are gone by the time the loop runs; with nothing
			// written, no zip is created.
			if (count.get() == 0)
				return AuditLogArchiveStats.EMPTY;
			// Picks a zip name that does not overwrite an earlier archive covering the same dates.
			String zipFilename = uniqueZipFileName(filename, null);
			zipFile(filename, zipFilename);
			deleteFile(filename);
			// The timestamps come from the two records loaded before the loop, not from the rows
			// actually written.
			return new AuditLogArchiveStats(count.get(), zipFilename, firstRecord.getTimestamp(), lastRecord.getTimestamp());
		}
	}

	/**
	 * Tries base.zip, then base(1).zip, base(2).zip and so on, recursing with the next counter
	 * until no file of that name exists.
	 */
	private String uniqueZipFileName(String logFileName, Integer counter) {
		StringBuilder sb = new StringBuilder(logFileName);
		if (counter != null) {
			sb.append('(');
			sb.append(counter);
			sb.append(')');
		}
		sb.append(".zip");
		if (new File(sb.toString()).exists())
			return uniqueZipFileName(logFileName, counter != null ? counter + 1 : 1);
		return sb.toString();
	}

	/**
	 * Writes a single entry named after the file's base name, without its directory; the whole
	 * file is read into memory first.
	 */
	private void zipFile(String fileName, String zipFileName) throws IOException {
		try (
				FileOutputStream fos = new FileOutputStream(zipFileName);
				ZipOutputStream zos = new ZipOutputStream(fos))
		{
			File file = new File(fileName);
			zos.putNextEntry(new ZipEntry(file.getName()));

			byte[] bytes = Files.readAllBytes(Paths.get(fileName));
			zos.write(bytes, 0, bytes.length);
			zos.closeEntry();
		}
	}

	private void deleteFile(String filename) {
		// delete uncompressed archive
		File file = new File(filename);
		// A failed delete is only logged; the zip has already been written.
		boolean deleted = file.delete();
		if (!deleted)
			log.warn("Uncompressed audit log archive could not be deleted!");
	}

	/**
	 * Returns false when no rows older than the cutoff remain, which ends the loop in
	 * archiveUntil; otherwise appends one batch and deletes it.
	 */
	private boolean doArchive(String filename, Timestamp timestampUntil, int loadAtOnce, int deleteAtOnce, AtomicLong count) throws IOException {
		long loadStartTime = System.currentTimeMillis();
		List<AuditRecord> records = loadRecords(loadAtOnce, timestampUntil);
		if (records.isEmpty()) {
			return false;
		}

		//IDs of records that should be removed from DB
		List<List<Long>> ids = new ArrayList<>();

		//data that should be archived
		List<FullAuditLogLine> lines = new ArrayList<>(loadAtOnce);

		records.forEach(rec -> {
			lines.add(new FullAuditLogLine(rec));
			// count is read before incrementing, so a new delete group starts whenever the running
			// total is a multiple of deleteAtOnce, and for the first row of each pass. With
			// deleteAtOnce 3 and count starting at 0, seven rows give groups [0,1,2], [3,4,5],
			// [6]; a later pass starting at count 5 opens a group of one and then a new group at
			// 6. A deleteAtOnce of zero throws ArithmeticException from the modulo.
			if (count.getAndIncrement() % deleteAtOnce == 0 || ids.isEmpty())
				//number of records in one 'batch' has been exceeded, we need to create another list for another batch
				ids.add(new ArrayList<>(deleteAtOnce));
			//get the latest batch to add the record id to
			ids.get(ids.size() - 1).add(rec.getId());
		});

		log.debug("Audit recods ({}) to archive loaded in {} ms", records.size(), System.currentTimeMillis() - loadStartTime);
		// Append mode lets every pass add to the same plain file; closing the streams here flushes
		// the buffer before the rows are deleted.
		try (
			FileOutputStream fos = new FileOutputStream(filename, true);
			BufferedOutputStream bos = new BufferedOutputStream(fos)
		){
			doArchiveLines(lines, bos);
		}
		// if the output is not written into the file, we delete nothing
		doDeleteRecords(ids);
		return true;
	}

	/**
	 * Used for fetching the oldest or newest archive line to use for naming the archive file and summary information in the archiving result message
	 * @param upTo Load record from the database, which was created before this Timestamp
	 */
	private final AuditRecord loadOneRecord(SortOrder order, Timestamp upTo) {
		// Filters by timestamp but orders by ID, so the oldest or newest record means the lowest
		// or highest ID; fetchOneInto yields null when no row matches, which archiveUntil treats
		// as nothing to archive.
		return db()
				.select(AUDIT_RECORDS.fields()).from(AUDIT_RECORDS)
				.where(AUDIT_RECORDS.TIMESTAMP.lessThan(upTo))
				.orderBy(AUDIT_RECORDS.ID.sort(order)).limit(1)
				.fetchOneInto(AuditRecord.class);
	}

	/**
	 * @param limit max. number of records to return
	 * @param upTo date to get only records created before this date
	 */
	private final List<AuditRecord> loadRecords(int limit, Timestamp upTo) {
		// Always starts at the lowest matching ID, so progress depends on doArchive deleting each
		// batch before the next load.
		return db()
				.select(AUDIT_RECORDS.fields()).from(AUDIT_RECORDS)
				.where(AUDIT_RECORDS.TIMESTAMP.lessThan(upTo))
				.orderBy(AUDIT_RECORDS.ID).limit(limit)
				.fetchInto(AuditRecord.class);
	}

	private String archiveFileName(AuditRecord first, AuditRecord last) {
		// Archives go into an "audit" folder beside the current system log file; if the folder
		// cannot be created only a warning is logged, and the later FileOutputStream call is what
		// fails.
		File sysLogFile = new File(logService.getLogFilePath(Calendar.getInstance()));
		String basePath = sysLogFile.getParent() + File.separator + "audit" + File.separator;
		File path = new File(basePath);
		if (!path.exists())
			if (!path.mkdirs())
				log.warn("Failed to create audit log archive directory '" + path.getAbsolutePath() + "'!");
		Timestamp start = first.getTimestamp();
		Timestamp end = last.getTimestamp();
		StringBuilder ret = new StringBuilder(basePath);
		ret.append("sab-audit-");
		ret.append(DateUtil.printISODate(start));
		// Rows from a single day give sab-audit-<start>; otherwise both ISO dates are joined with
		// a dash.
		if (!DateUtils.isSameDay(start, end)) {
			ret.append("-");
			ret.append(DateUtil.printISODate(end));
		}
		return ret.toString();
	}

	private void doArchiveLines(List<FullAuditLogLine> lines, OutputStream outputStream) throws IOException {
		// Each line serializes itself; the file format is whatever FullAuditLogLine.write
		// produces.
		for (FullAuditLogLine line : lines)
			line.write(outputStream);
	}

	private void doDeleteRecords(List<List<Long>> idsPacks) {
		/* The IDs are divided in bunches (one DELETE query for each bunch)
			so that a single query does not get too many IN predicates
		 */
		long startTime = System.currentTimeMillis();
		// MutableLong because the lambda cannot reassign a local; the total is used only in the
		// debug message.
		MutableLong count = new MutableLong();
		idsPacks.forEach(ids -> {
			int deleted = db()
					.deleteFrom(AUDIT_RECORDS)
					.where(AUDIT_RECORDS.ID.in(ids))
					.execute();
			count.add(deleted);
		});
		log.debug("Audit records ({}) deleted in {} steps in {} ms.", count, idsPacks.size(), System.currentTimeMillis() - startTime);
	}

	private boolean archiveToday(Calendar cal) {
		int currentDayOfWeekUS = cal.get(Calendar.DAY_OF_WEEK); // week starting on Sunday
		// Converts Calendar's Sunday=1 numbering to Monday=1 … Sunday=7, matching
		// DayOfWeek.getValue: Sunday (1) becomes 7, Monday (2) becomes 1.
		int currentDayOfWeek = currentDayOfWeekUS > 1 ? currentDayOfWeekUS-1 : 7; // weeks starts on Monday
		// Calendar.MONTH is zero-based, so one is added to make January 1.
		int currentMonth = cal.get(Calendar.MONTH) + 1;
		int currentDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		int dayOfWeekToArchive = config.getEnum("auditLogAutoArchiveDayOfWeek", DayOfWeek.class).getValue();

		switch (config.getEnum("auditLogAutoArchiveFrequency", ArchivingFrequency.class)) {
			case DAILY:
				return true;
			case WEEKLY:
				return currentDayOfWeek == dayOfWeekToArchive;
			case MONTHLY:
				// Days 1 to 7 contain each weekday once, so this accepts the first occurrence of
				// the configured weekday in the month.
				return currentDayOfWeek == dayOfWeekToArchive && currentDayOfMonth <= 7;
			case QUARTERLY:
				// Same first-weekday rule, limited to the first month of each quarter.
				return currentDayOfWeek == dayOfWeekToArchive && currentDayOfMonth <= 7 && (currentMonth == 1 || currentMonth == 4 || currentMonth == 7 || currentMonth == 10);
			case SEMIANNUALLY:
				return currentDayOfWeek == dayOfWeekToArchive && currentDayOfMonth <= 7 && (currentMonth == 1 || currentMonth == 7);
			case YEARLY:
				return currentDayOfWeek == dayOfWeekToArchive && currentDayOfMonth <= 7 && currentMonth == 1;
			default:
				// Reached by any frequency constant that has no case above.
				throw new IllegalStateException();
		}
	}

	// -------------------------------------------------
	// AUDIT METODY
	// -------------------------------------------------

	public void audit(AuditEventSafe action, Object... args) {
		// Plain event with no owner, box, record or agent config columns; args only feed the
		// description and the logger line.
		auditOnCommit(action.src(), action, null, null, null, null, args);
	}

	public void auditPermissions(AuditEventSafe action, Box safeBox, User user, Permissions... perms) {
		// Description arguments are the box path, the user's reduced full name, then one printed
		// string per permission set.
		Object[] args = new Object[2 + perms.length];
		args[0] = boxFullPath(safeBox);
		args[1] = userService.makeFullName(user, UserUtil.FullNameVariant.REDUCED);

		// Strips permission letters from the printed text; a group keeps I. A printed string RIW
		// becomes R for a safebox and RI for a group, and a null entry becomes an empty string.
		String invisiblePermsRegex = safeBox.getType() == BoxType.SAFEBOX_GROUP ? "[VPEXW]" : "[IVPEXW]";

		for (int i = 0; i < perms.length; i++) {
			Permissions perm = perms[i];
			args[i + 2] = perm != null ? perm.print().replaceAll(invisiblePermsRegex, "") : "";
		}

		// The affected user's ID goes into the owner column, not the box owner.
		auditOnCommit(action.src(), action, null, user.getId(), safeBox.getId(), null, args);
	}
	public void audit(AuditEventSAB action, AgentConfig agentConfig, Object... args) {
		// The agent config name is stored in the AGENT_CONFIG column that loadLines can filter on.
		auditOnCommit(action.src(), action, agentConfig != null ? agentConfig.getName() : null, null, null, null, args);
	}
	public void audit(AuditEventSafe action, Box safeBox) {
		// Delegates with a null account, so the description gets the box path and an empty string.
		audit(action, safeBox, null);
	}
	public void audit(AuditEventAuth action, User user) {
		// The formatted domain UID is the only description argument.
		String username = userService.formatDomainUID(user);
		auditOnCommit(action.src(), action, null, user.getId(), null, null, username);
	}
	/** Do not use this method normally, it is meant only for writing audit event when transaction is not being commited (e.g. authentication) */
	public void auditAlways(AuditEventAuth action, User user) {
		String username = userService.formatDomainUID(user);
		// Bypasses the commit hook: the insert runs asynchronously and the logger line is written
		// at once.
		auditAlways(action.src(), action, null, user.getId(), null, null, username);
	}
	public void audit(AuditEventSafe action, Box safeBox, Box account) {
		// Owner and box IDs come from the safebox and the record ID from the account; missing
		// boxes yield null columns and empty strings.
		auditOnCommit(action.src(), action,
				null, safeBox != null ? safeBox.getOwnerUserId() : null, safeBox != null ? safeBox.getId() : null, account != null ? account.getId() : null,
				boxFullPath(safeBox), account != null ? account.getName() : "");
	}
	public void auditMove(AuditEventSafe action, Box original, Box target) {
		// Only the original box is stored in the ID columns; the target appears only as its path
		// in the description.
		auditOnCommit(action.src(), action,
				null, original != null ? original.getOwnerUserId() : null, original != null ? original.getId() : null, null,
				boxFullPath(original), boxFullPath(target));
	}
	public void auditDownload(AuditEventSafe action, Box safeBox, Box record, String fileName) {
		// Null record or file name become empty strings in the description.
		auditOnCommit(action.src(), action,
				null, safeBox != null ? safeBox.getOwnerUserId() : null, safeBox != null ? safeBox.getId() : null, record != null ? record.getId() : null,
				record != null ? record.getName() : "", fileName != null ? fileName: "");
	}
	public void audit(AuditEventAdministration action, Object... args) {
		auditOnCommit(action.src(), action, null, null, null, null, args);
	}

	/**
	 * Builds domain/group(owner)/safebox(owner)/record. An account mail in safebox Ops in group IT
	 * of domain corp gives corp/IT/Ops/mail; a group alone gives corp/IT/ with a trailing slash.
	 */
	private String boxFullPath(Box box) {
		if (box == null)
			return "";

		Box record, safeBox, safeBoxGroup;
		switch (box.getType()) {
			case ACCOUNT:
				record = box;
				safeBox = record.getParentId() != null ? boxService.get(record.getParentId()) : null;
				// Yields null when the safebox sits directly under the root box, so no group
				// segment is printed.
				safeBoxGroup = groupFromBox(safeBox);
				break;
			case SAFEBOX:
				record = null;
				safeBox = box;
				safeBoxGroup = groupFromBox(safeBox);
				break;
			case SAFEBOX_GROUP:
				record = null;
				safeBox = null;
				safeBoxGroup = box;
				break;
			case WHITEBOX: {
					// A whitebox prints as its owner's reduced full name, or its own name when it
					// has no owner; an owner ID with no matching user throws.
					if (box.getOwnerUserId() != null) {
						User envelopeUser = userService.get(box.getOwnerUserId());
						if (envelopeUser != null)
							return userService.makeFullName(envelopeUser, UserUtil.FullNameVariant.REDUCED);
						throw new IllegalStateException("not implemented");
					}
					else
						return box.getName();
				}
			default:
				throw new IllegalStateException("not implemented");
		}

		StringBuilder sb = new StringBuilder();
		// The domain is chosen from the safebox first, then the group, then the system domain; a
		// null domain lookup omits the prefix.
		if (safeBox != null || safeBoxGroup != null) {
			Integer domainId;
			if (safeBox != null && safeBox.getDomainId() != null) {
				domainId = safeBox.getDomainId();
			} else if (safeBoxGroup != null && safeBoxGroup.getDomainId() != null) {
				domainId = safeBoxGroup.getDomainId();
			} else {
				// neither of them has a domain assigned, use the system domain
				domainId = domainService.getSystemDomainId();
			}

			ReadOnlyDomain domain = domainService.getReadOnly(domainId);
			if (domain != null) {
				sb.append(domain.getName());
				sb.append('/');
			}
		}

		if (safeBoxGroup != null) {
			sb.append(safeBoxGroup.getName());
			addPrivateBoxOwner(safeBoxGroup, sb);
			sb.append('/');
		}
		if (safeBox != null) {
			sb.append(safeBox.getName());
			addPrivateBoxOwner(safeBox, sb);
			// The separator after the safebox is added only when a record name follows.
			if (record != null)
				sb.append("/");
		}
		if (record != null) {
			sb.append(record.getName());
		}
		return sb.toString();
	}

	private Box groupFromBox(Box safeBox) {
		// Returns null for a missing box, a box without a parent, or one whose parent is the root
		// box.
		return (safeBox != null && safeBox.getParentId() != null && !boxService.isRootBoxId(safeBox.getParentId())) ?
			boxService.get(safeBox.getParentId()) : null;
	}

	private void addPrivateBoxOwner(Box box, StringBuilder sb) {
		// Only private boxes are annotated; a missing owner or a system administrator owner prints
		// private-no owner.
		if (BooleanUtils.isTrue(box.getPrivateBox())) {
			sb.append('(');
			User owner = userService.get(box.getOwnerUserId());
			if (owner == null || userService.isSystemAdmin(owner)) {
				sb.append("private-no owner");
			} else {
				sb.append(UserUtil.makeFullName(owner, UserUtil.FullNameVariant.REDUCED, config));
			}
			sb.append(')');
		}
	}

	public void audit(AuditEventGeneral action, User user, String paramsAsText) {
		// paramsAsText is passed as the single description argument.
		auditOnCommit(action.src(), action, null, user.getId(), null, null, paramsAsText);
	}

	private void auditOnCommit(AuditSource src, AuditEventGeneral action, String agentConfig, Integer ownerId, Integer boxId, Integer recordId, Object... args) {
		// The client address is read once and reused for the row and the logger line.
		String client = client();
		// The insert runs immediately; only the logger line waits for the transaction's onCommit
		// callback, or is written now when no transaction is active.
		createInsert(src, action, client, agentConfig, ownerId, boxId, recordId, args).execute();
		Transaction<?> tx = Transaction.getCurrent();
		if (tx != null)
			tx.onCommit((noArg) -> {auditSyslog(src, action, client, args);});
		else
			auditSyslog(src, action, client, args);
	}
	private void auditAlways(AuditSource src, AuditEventGeneral action, String agentConfig, Integer ownerId, Integer boxId, Integer recordId, Object... args) {
		String client = client();
		// executeAsync returns without waiting for the insert, and the logger line does not depend
		// on any transaction.
		createInsert(src, action, client, agentConfig, ownerId, boxId, recordId, args).executeAsync();
		auditSyslog(src, action, client, args);
	}

	private void auditSyslog(AuditSource src, AuditEventGeneral action, String client, Object... args) {
		// Writes source code, client (n/a when empty), current user name, action and the bracketed
		// parameters.
		auditLog.debug(DiagnosticLogMode.AUDIT_LOG, "{}: {}, {}, {}, {}", src.code(), ValueUtil.isEmpty(client) ? "n/a" : client, ResourceUtil.currentUserName(), action, formatParams(args), action.paramNames());
	}

	private InsertSetMoreStep<AuditRecordsRecord> createInsert(AuditSource src, AuditEventGeneral action, String client, String agentConfig, Integer ownerId, Integer boxId, Integer recordId, Object... args) {
		// Only builds the statement; callers choose execute or executeAsync. The timestamp is
		// taken at build time and the description comes from action.message(args).
		return db().insertInto(AUDIT_RECORDS)
				.set(AUDIT_RECORDS.TIMESTAMP, DateUtil.timestamp())
				.set(AUDIT_RECORDS.USERNAME, ResourceUtil.currentUserName())
				.set(AUDIT_RECORDS.SOURCE, src.code())
				.set(AUDIT_RECORDS.CLIENT, client)
				.set(AUDIT_RECORDS.ACTION, action.key())
				.set(AUDIT_RECORDS.DESCRIPTION, action.message(args))
				.set(AUDIT_RECORDS.OWNER_ID, ownerId)
				.set(AUDIT_RECORDS.BOX_ID, boxId)
				.set(AUDIT_RECORDS.RECORD_ID, recordId)
				.set(AUDIT_RECORDS.AGENT_CONFIG, agentConfig);
	}

	private String client() {
		// Uses the upstream address of the current Restlet request and an empty string when no
		// request is bound, as in scheduled runs.
		Request req = Request.getCurrent();
		String client;
		if (req != null)
			client = req.getClientInfo().getUpstreamAddress();
		else
			client = "";
		return client;
	}

	private String formatParams(Object[] values) {
		// A null or empty array gives an empty string, but an array of only null or empty values
		// gives "[]".
		if (values == null || values.length == 0)
			return "";

		StringBuilder sb = new StringBuilder(50 * values.length).append('[');
		for (Object o : values) {
			String v = (o != null) ? o.toString() : "";
			// Null and empty values are skipped, so the values a, null and x give [a,x].
			if (!v.isEmpty()) {
				// A length above one means a value already follows the opening bracket.
				if (sb.length() > 1)
					sb.append(',');
				sb.append(Multivalue.escapeValue(v, ',', Multivalue.QuoteStyle.AUTO));
			}
		}
		sb.append(']');
		return sb.toString();
	}

	// -------------------------------------------------
	// NAČÍTÁNÍ ZÁZNAMŮ
	// -------------------------------------------------

	public int loadLines(List<AuditLogLine> lines, String filter, int limit, User currentUser, boolean auditor, String agentConfig, Integer boxId, Collection<String> auditEvents, String... src) {
		// Rows must match one of the given sources. Up to limit newest matches are appended to
		// lines and the total number of matches is returned; the final reverse applies to the
		// whole list, including entries the caller put there before.
		DbUtils.Conditions cond = DbUtils.Conditions.get(AUDIT_RECORDS.SOURCE.in(src));

		Integer rootBoxId = boxService.getRootBoxId();
		boolean systemDomainUser = domainService.isSystemDomain(currentUser.getDomain());
		// Prefix such as domainname\ identifies usernames from the current user's domain.
		String prefix = domainService.getReadOnly(currentUser.getDomain()).getName() + "\\";

		if (ValueUtil.isValidID(boxId)) {
				Box box = boxService.get(boxId);
				// Account boxes are stored as RECORD_ID, all other boxes as BOX_ID.
				if (box.getType().equals(BoxType.ACCOUNT))
					cond.and(AUDIT_RECORDS.RECORD_ID.eq(boxId));
				else
					cond.and(AUDIT_RECORDS.BOX_ID.eq(boxId));
		}

		if (auditor) {
				// A system-domain auditor sees everything; other auditors see rows they own or
				// rows whose username carries their domain prefix.
				if (!systemDomainUser) {
					cond.and(
						AUDIT_RECORDS.OWNER_ID.eq(currentUser.getId())
							.or(AUDIT_RECORDS.USERNAME.startsWith(prefix))
					);
				}
		} else {
			if (Session.getCurrent().hasRole(SwbRole.CFG_ADMIN.name())) {
				// A system-domain config admin sees rows without a box, rows they own or
				// performed, and rows passing hasAnyPerm(2). Outside the system domain, box-less
				// rows and root-box permission rows also need the domain prefix.
				if (systemDomainUser)
					cond.and(AUDIT_RECORDS.BOX_ID.isNull()
						.or(
							AUDIT_RECORDS.OWNER_ID.eq(currentUser.getId())
								.or(AUDIT_RECORDS.USERNAME.eq(Session.getCurrent().getUid()))
								.or(QueryUtilsKt.hasAnyPerm(2))
						)
					);
				else
					cond.and(
						AUDIT_RECORDS.BOX_ID.isNull().and(AUDIT_RECORDS.USERNAME.startsWith(prefix))
							.or(
								AUDIT_RECORDS.OWNER_ID.eq(currentUser.getId())
									.or(AUDIT_RECORDS.USERNAME.eq(Session.getCurrent().getUid()))
									.or(
										QueryUtilsKt.hasAnyPerm(2).and(AUDIT_RECORDS.BOX_ID.notEqual(rootBoxId).or(AUDIT_RECORDS.USERNAME.startsWith(prefix)))
									)
							)
					);

				// Config admins additionally see only rows without an agent config or with a
				// currently configured one.
				addVisibleAgentConfigsCond(cond);
			} else {
				// BOX_ID not equal to the root is false in SQL when BOX_ID is null, so the
				// permission branch never admits rows without a box.
				cond.and(
					AUDIT_RECORDS.OWNER_ID.eq(currentUser.getId())
						.or(AUDIT_RECORDS.USERNAME.eq(Session.getCurrent().getUid()))
						.or(
							QueryUtilsKt.hasAnyPerm(2).and(AUDIT_RECORDS.BOX_ID.notEqual(rootBoxId))
						)
				);

				addVisibleAgentConfigsCond(cond);
			}
		}

		if (ValueUtil.isNotBlank(filter)) {
			DbUtils.Conditions filterCond = DbUtils.Conditions.get();
			// Tokens split on spaces and tabs are ORed together across four columns, so the filter
			// "alice login" matches rows containing either word; empty tokens from repeated
			// separators are skipped.
			for (String token : filter.split("[ \t]")) {
				if (token.isEmpty()) {
					continue;
				}
				// A backslash (as in a domain user name) is doubled: LIKE takes a single one as its escape.
				String query = '%' + token.replace("\\", "\\\\") + '%';
				filterCond.or(AUDIT_RECORDS.USERNAME.likeIgnoreCase(query));
				filterCond.or(AUDIT_RECORDS.ACTION.likeIgnoreCase(query));
				filterCond.or(AUDIT_RECORDS.CLIENT.likeIgnoreCase(query));
				filterCond.or(AUDIT_RECORDS.DESCRIPTION.likeIgnoreCase(query));
			}
			cond.and(filterCond);
		}

		// Empty or null event and agent-config filters add no condition.
		if (auditEvents != null && !auditEvents.isEmpty())
			cond.and(AUDIT_RECORDS.ACTION.in(auditEvents));
		if (agentConfig != null && !agentConfig.isEmpty())
			cond.and(AUDIT_RECORDS.AGENT_CONFIG.eq(agentConfig));

		List<Condition> conds = cond.build();
		// The count uses the same join and conditions as the listing, so it reports the total
		// before the limit is applied.
		int totalLines = (Integer) ((Record1) db()
				.selectCount()
				.from(AUDIT_RECORDS)
				.leftOuterJoin(ACLS).on(ACLS.BOX_ID.eq(AUDIT_RECORDS.BOX_ID).and(ACLS.USER_ID.eq(currentUser.getId())))
				.where(conds).limit(1).fetchOne()).value1();
		// Descending ID with the limit selects the newest rows; the reverse below returns them in
		// ascending order.
		for (AuditRecord record : db()
				.select(AUDIT_RECORDS.fields()).from(AUDIT_RECORDS)
				.leftOuterJoin(ACLS).on(ACLS.BOX_ID.eq(AUDIT_RECORDS.BOX_ID).and(ACLS.USER_ID.eq(currentUser.getId())))
				.where(conds).orderBy(AUDIT_RECORDS.ID.desc()).limit(limit).fetchInto(AuditRecord.class)
		) {
			lines.add(new AuditLogLine(record));
		}
		Collections.reverse(lines);

		return totalLines;
	}

	public int countRecords() {
		// Counts every row regardless of source or permissions.
		return (Integer) ((Record1) db()
			.selectCount().from(Tables.AUDIT_RECORDS).limit(1).fetchOne())
			.value1();
	}

	public String oldestRecordDate() {
		// Takes the timestamp of the lowest-ID row as the oldest date.
		return DateUtil.printLogDate((Date) ((Record1) db()
			.select(AUDIT_RECORDS.TIMESTAMP)
			.from(Tables.AUDIT_RECORDS)
			.orderBy(AUDIT_RECORDS.ID)
			.limit(1)
			.fetchOne())
			.value1()
		);
	}

	private void addVisibleAgentConfigsCond(DbUtils.Conditions cond) {
		// The allowed names are read from secureConfig on every call.
		cond.and(
			AUDIT_RECORDS.AGENT_CONFIG.isNull().or(
				AUDIT_RECORDS.AGENT_CONFIG.in(secureConfig.getAgentConfigNames())
			)
		);
	}

	/**
	 * Static, so it is shared by every instance of this class loaded by the same class loader.
	 */
	private static final Object archiveLock = new Object();

}
