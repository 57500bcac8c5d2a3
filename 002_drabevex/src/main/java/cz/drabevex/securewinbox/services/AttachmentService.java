/*
 * Stores, reads and checks encrypted file attachments that belong to box records in the
 * attachments table. Plain JDBC statements on connection() stream blob data and IVs in and out,
 * while jOOQ queries through db() handle deletes, listings and size lookups. writeFile chains
 * delete, put, the attribute update, the box save and the audit inside one transaction task. The
 * two diagnose methods require a config admin. They page through every box joined to its account
 * on the long-transaction context in id order, report file and cert records whose "file"
 * attachment is missing or duplicated, and then add summary counts.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.logging.DbDiagLine;
import cz.drabevex.passwords.manager.DecryptedBoxKey;
import cz.drabevex.passwords.manager.EncryptedInputStream;
import cz.drabevex.securewinbox.beans.AccountDiagnostics;
import cz.drabevex.securewinbox.beans.MessageEvent;
import cz.drabevex.securewinbox.beans.PathData;
import cz.drabevex.securewinbox.beans.ProgressEvent;
import cz.drabevex.securewinbox.config.SecureWinboxConfig;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.Tables;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Attachment;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Attribute;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppGenericException;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.server.fileupload.EncryptedFileItem;
import cz.drabevex.securewinbox.server.restlet.HttpEventWriter;
import cz.drabevex.securewinbox.utils.DateUtil;
import cz.drabevex.securewinbox.utils.UserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.apache.commons.fileupload.FileItem;
import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Record2;
import org.jooq.ResultQuery;
import org.jooq.SelectLimitPercentStep;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentService extends ServiceBase {

	/**
	 * Interval for progress events in the streaming diagnose. With 5000 accounts, events go out at
	 * 2000 and 4000, then a final one at 5000 of 5000.
	 */
	private static final int PROGRESS_EVERY_N_ROWS = 2000;

	protected static final Logger log = LoggerFactory.getLogger(AttachmentService.class);

	@Resource
	protected AttributeService attributeService;

	@Resource
	private DomainService domainService;

	@Resource
	private UserService userService;

	@Resource
	private BoxService boxService;

	@Resource
	private AuditService auditService;

	@Resource
	private Config config;

	public AttachmentService(Configuration configuration, Configuration longTransactionConfiguration) {
		super(configuration, longTransactionConfiguration);
	}

	/**
	 * Always inserts a new row and never replaces one, so calling it twice for the same box and
	 * attribute leaves two rows, which diagnose reports as "multiple attachments". That is why
	 * writeFile deletes first. The iv may be null, as in writeFile's fallback for unencrypted
	 * items.
	 */
	public void put(Integer boxId, String attributeName, String fileName, byte[] iv, InputStream in, long length) {
		try {
			try (Connection conn = connection(); PreparedStatement stmt = conn.prepareStatement(""
					+ "INSERT INTO \"PUBLIC\".\"attachments\"(\"box_id\",\"attribute_name\",\"name\",\"data\",\"iv\",\"created\") "
					+ "VALUES(?, ?, ?, ?, ?, ?)")) {
				stmt.setInt(1, boxId);
				stmt.setString(2, attributeName);
				stmt.setString(3, fileName);
				// The driver reads the blob from the caller's stream during executeUpdate; length
				// tells it how many bytes to take.
				stmt.setBinaryStream(4, in, length);
				stmt.setBytes(5, iv);
				stmt.setTimestamp(6, DateUtil.timestamp());

				stmt.executeUpdate();
			}
		} catch (SQLException sqlEx) {
			// The SQLException becomes jOOQ's unchecked DataAccessException, so callers such as
			// the writeFile task see a runtime exception rather than a checked one.
			throw new DataAccessException("Failed to save attachment " + boxId + " - '" + attributeName + "' - '" + fileName + "'!", sqlEx);
		}
	}

	/**
	 * Overwrites data and iv of an existing row by attachment id. Both come from the same
	 * EncryptedInputStream, so they stay paired. If no row has that id, zero rows change and
	 * nothing signals it.
	 */
	public void write(Integer attachmentId, EncryptedInputStream in, long length) {
		try {
			try (Connection conn = connection(); PreparedStatement stmt = conn.prepareStatement(""
					+ "UPDATE \"PUBLIC\".\"attachments\" "
					+ "SET \"data\" = ? , \"iv\" = ? "
					+ "WHERE \"PUBLIC\".\"attachments\".\"id\" = ?")) {
				stmt.setBinaryStream(1, in.getInputStream(), length);
				stmt.setBytes(2, in.getIv());
				stmt.setInt(3, attachmentId);

				stmt.executeUpdate();
			}
		} catch (SQLException sqlEx) {
			throw new DataAccessException("Failed to save attachment data " + attachmentId + "!", sqlEx);
		}
	}

	/**
	 * The order matters: delete before put keeps at most one row per attribute. The attribute
	 * value is then set to the same fileName that get() later uses for lookup. The audit runs only
	 * after the box is saved.
	 */
	public void writeFile(final Box record, final String fileAttr, final FileItem fi, final String fileName, final DecryptedBoxKey<Integer, User> boxKey)
			throws AppException {
		transaction(new Transaction.ThrowingTask() {
			@Override
			public void run() throws AppException {
				try {
					delete(record.getId(), fileAttr);

					try (InputStream in = fi.getInputStream()) {
						// Only EncryptedFileItem carries an IV; any other FileItem type is stored
						// with a null iv after a warning.
						if (fi instanceof EncryptedFileItem) {
							put(record.getId(), fileAttr, fileName, ((EncryptedFileItem) fi).getIv(), in, fi.getSize());
						} else {
							// shouldn't happen
							log.warn("storing unencrypted file item of type (" + fi.getClass().getSimpleName() + ") in record " + record.getId());
							put(record.getId(), fileAttr, fileName, null, in, fi.getSize());
						}
					}
				} catch (IOException ioEx) {
					// An IOException from opening, reading or closing the upload stream aborts the
					// task here, so the attribute update, box save and audit never run.
					throw new AppGenericException("Error storing attachment " + fileName + "!", ioEx);
				}

				// This value must equal the attachment's name column, because get(boxId,
				// attribute, fileName) matches on it. If the two differ, get fails and logs an
				// orphaned attachment.
				attributeService.setValue(record, fileAttr, fileName, boxKey);

				boxService.save(record);

				// The audit entry gets the parent box, fetched again by parent id, together with
				// the record itself.
				auditService.audit(AuditEventSafe.UPLOAD_FILE, boxService.get(record.getParentId()), record);
			}
		});
	}

	/**
	 * Matches on box, attribute and file name and uses the first row found. With no match, it
	 * logs, looks for a row under another name on the same connection, and throws
	 * AppRuntimeException.
	 */
	public AttachmentStream get(Integer boxId, String attribute, String fileName) {
		try {
			try (Connection conn = connection(); PreparedStatement stmt = conn.prepareStatement(""
					+ "SELECT \"data\",\"iv\" "
					+ "FROM \"PUBLIC\".\"attachments\" "
					+ "WHERE \"box_id\" = ? AND \"attribute_name\" = ? AND \"name\" = ?")) {
				stmt.setInt(1, boxId);
				stmt.setString(2, attribute);
				stmt.setString(3, fileName);

				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						Blob b = rs.getBlob("data");
						byte[] iv = rs.getBytes("iv");

						// The blob's length is passed along with the IV so the caller knows how
						// many encrypted bytes to expect.
						return new AttachmentStream(iv, b.getBinaryStream(), b.length());
					}
					log.error("Error reading attachment " + boxId + " - '" + attribute + "' - '" + fileName + "'");
					// This must run before the throw and while conn is still open; it only adds a
					// log line and never recovers the file.
					checkForOrphanedAttachment(conn, boxId, attribute, fileName);
					throw new AppRuntimeException("Cannot find attachment!");
				}
			}
		} catch (DataAccessException dataEx) {
			log.error("Error reading attachment " + boxId + " - '" + attribute + "' - '" + fileName + "'", dataEx);
			throw dataEx;
		} catch (SQLException sqlEx) {
			log.error("Error reading attachment " + boxId + " - '" + attribute + "' - '" + fileName + "'", sqlEx);
			// The new exception carries only a generic message; the SQL details exist only in the
			// log line above.
			throw new DataAccessException("Failed to read attachment!");
		}
	}

	/**
	 * Ignores the file name and looks for any row on the same box and attribute. It logs only the
	 * first name found, which shows when the record's attribute and the stored attachment
	 * disagree.
	 */
	private void checkForOrphanedAttachment(Connection conn, Integer boxId, String attribute, String fileName) throws SQLException {
		try (PreparedStatement getAttachment = conn.prepareStatement(
				"SELECT \"name\" FROM \"PUBLIC\".\"attachments\" WHERE \"box_id\" = ? AND \"attribute_name\" = ?")) {
			getAttachment.setInt(1, boxId);
			getAttachment.setString(2, attribute);

			try (ResultSet rs = getAttachment.executeQuery()) {
				if (rs.next()) {
					log.error("Orphaned attachment with file name '" + rs.getString(1) + "' doesn't match record file name '" + fileName + "'.");
				}
			}
		}
	}

	/**
	 * Removes every row for the box and attribute, so duplicates are cleared as well. Returns true
	 * when at least one row went.
	 */
	public boolean delete(Integer recordId, String attributeName) {
		int rowcount = db()
				.delete(Tables.ATTACHMENTS)
				.where(Tables.ATTACHMENTS.BOX_ID.eq(recordId).and(Tables.ATTACHMENTS.ATTRIBUTE_NAME.eq(attributeName)))
				.execute();
		return rowcount > 0;
	}

	/**
	 * Returns all attachments of a box for every attribute, with the data column included.
	 */
	public List<Attachment> get(Integer recordId) {
		return db()
				.selectFrom(Tables.ATTACHMENTS)
				.where(Tables.ATTACHMENTS.BOX_ID.eq(recordId))
				.fetchInto(Attachment.class);
	}

	/**
	 * The domain's own size applies only when its override flag is true and a size is set;
	 * otherwise the global "safeFileMaxSize" setting is used. A negative value or one above
	 * SAFE_FILE_MAX_SIZE_LIMIT is replaced by that limit. A configured 0 stays 0, so only empty
	 * files pass.
	 */
	public long fileSizeLimit(User currentUser) {
		long ret;

		Domain domain = domainService.get(currentUser.getDomain());

		if (ValueUtil.isTrue(domain.getSafeFileMaxSizeOverride()) && domain.getSafeFileMaxSize() != null) {
			ret = domain.getSafeFileMaxSize();
		} else {
			ret = config.getLong("safeFileMaxSize");
		}

		// impose hard upper limit: 15 MB
		ret = (ret < 0 || ret > SecureWinboxConfig.SAFE_FILE_MAX_SIZE_LIMIT) ? SecureWinboxConfig.SAFE_FILE_MAX_SIZE_LIMIT : ret;

		return ret;
	}

	/**
	 * The check is inclusive: a file exactly at the limit is accepted.
	 */
	public boolean isFileSizeAcceptable(long fileSize, User currentUser) {
		Long limit = fileSizeLimit(currentUser);
		return fileSize <= limit;
	}

	/**
	 * Applies only to "file" and "cert" templates. It returns the name and database-computed byte
	 * length of one "file" attachment chosen by limit(1). It returns null for other templates or
	 * when no row exists.
	 */
	public FileInfo getFileInfo(SafeAccount account) {
		String template = account.getTemplate();
		if ("file".equals(template) || "cert".equals(template)) {
			Record2<String, Long> rec = db()
					.select(Tables.ATTACHMENTS.NAME, blobLength(Tables.ATTACHMENTS.DATA))
					.from(Tables.ATTACHMENTS)
					.where(Tables.ATTACHMENTS.BOX_ID.eq(account.getId()).and(Tables.ATTACHMENTS.ATTRIBUTE_NAME.eq("file")))
					.limit(1)
					.fetchOne();
			if (rec != null) {
				return new FileInfo(rec.value1(), rec.value2());
			}
		}

		return null;
	}

	/**
	 * Builds a raw SQL length() call over the blob column, so the size is computed by the database
	 * without loading the data.
	 */
	private static Field<Long> blobLength(Field<byte[]> field) {
		return DSL.field("length({0})", Long.class, field);
	}

	/**
	 * Immutable name and size pair returned by getFileInfo; its protected constructor keeps
	 * creation within this class hierarchy or package.
	 */
	public static class FileInfo {
		private final String fileName;
		private final Long fileSizeApprox;

		protected FileInfo(String fileName, Long fileSizeApprox) {
			this.fileName = fileName;
			this.fileSizeApprox = fileSizeApprox;
		}

		public String getFileName() {
			return fileName;
		}

		public Long getFileSizeApprox() {
			return fileSizeApprox;
		}
	}

	/**
	 * Streams results as events instead of collecting them. Paging uses the last seen box id, and
	 * the loop stops only after a batch comes back empty, which costs one extra query. The
	 * accounts count serves only as the progress denominator.
	 */
	public void diagnose(User currentUser, HttpEventWriter eventTarget) throws IOException {
		if (!currentUser.getCfgAdmin()) {
			throw new AccessDeniedException("m:cfgAdmin.role.required");
		}
		DSLContext db = longTransactionDb();

		eventTarget.write(new ProgressEvent("initializing..."));

		int accounts = db.fetchCount(Tables.ACCOUNTS);
		int lastAccountId = 0;
		int batchSize = 1000;

		AtomicInteger currentAccount = new AtomicInteger(0);
		AtomicInteger files = new AtomicInteger(0);
		AtomicInteger problems = new AtomicInteger(0);
		List<SafeAccount> results;
		do {
			results = getBatchOfRecords(db, lastAccountId, batchSize).fetchInto(SafeAccount.class);
			for (SafeAccount account : results) {
				lastAccountId = account.getId();
				if ("file".equals(account.getTemplate()) || "cert".equals(account.getTemplate())) {
					List<Attachment> attachments = getAttachments(db, account);
					// A missing attachment counts as a problem only when the record also has a
					// "file" attribute; a file record with neither is counted as checked and
					// raises nothing.
					if (attachments.size() == 0) {
						List<Attribute> fileAttr = getFileNameAttributes(db, account);
						if (fileAttr.size() > 0) {
							List<PathData> path = boxService.getPath(account, null);
							String domainName = getDomainName(db, account);
							String contactInfo = getContactInfo(currentUser, db, account);
							eventTarget.write(new AccountDiagnostics(account, path, domainName, contactInfo,
									formatTimestamp(account, TimeStampType.CREATED), formatTimestamp(account, TimeStampType.MODIFIED),
									isDeleted(path), "missing attachment"));
							problems.incrementAndGet();
						}
					} else if (attachments.size() > 1) {
						List<PathData> path = boxService.getPath(account, currentUser);
						String domainName = getDomainName(db, account);
						String contactInfo = getContactInfo(currentUser, db, account);
						eventTarget.write(new AccountDiagnostics(account, path, domainName, contactInfo,
								formatTimestamp(account, TimeStampType.CREATED), formatTimestamp(account, TimeStampType.MODIFIED),
								isDeleted(path), "multiple attachments"));
						problems.incrementAndGet();
					}
					// Every file or cert record is counted here, whether or not a problem was
					// reported for it.
					files.incrementAndGet();
				}

				int processed = currentAccount.incrementAndGet();
				// Example: processed 4000 with an interval of 2000 sends a progress event, while
				// 4001 does not.
				if (processed % PROGRESS_EVERY_N_ROWS == 0) {
					eventTarget.write(new ProgressEvent("checking attachment integrity...").set(processed, accounts));
				}
			}
		} while (!results.isEmpty());

		try (ResultQuery<Record> query = db.select().from(Tables.BOXES).join(Tables.ACCOUNTS).onKey()) {
			// The box, group and user counts are gathered only after the whole scan.
			int safeboxes = getBoxesCount(db, BoxType.SAFEBOX);
			int safeboxgroups = getBoxesCount(db, BoxType.SAFEBOX_GROUP);
			int users = getUsersCount(db);

			eventTarget.write(new MessageEvent("processed: " + currentAccount.get() + " record(s)"));
			eventTarget.write(new MessageEvent("checked:   " + files.get() + " file(s) and certificate(s)"));
			eventTarget.write(new MessageEvent("found:     " + problems.get() + " problem(s) with attachment integrity"));
			eventTarget.write(new MessageEvent("--------------------------------------------------------"));
			eventTarget.write(new MessageEvent("Safe Boxes:      " + safeboxes));
			eventTarget.write(new MessageEvent("Safe Box Groups: " + safeboxgroups));
			eventTarget.write(new MessageEvent("Users: \t      " + users));

			int auditRecords = db.fetchCount(Tables.AUDIT_RECORDS);

			eventTarget.write(new MessageEvent("audit log records: " + auditRecords));
			eventTarget.write(new MessageEvent("--------------------------------------------------------"));
			// The final progress is forced to accounts of accounts, so the bar completes even when
			// processed differs from the table count.
			eventTarget.write(new ProgressEvent("finished checking attachment integrity").set(accounts, accounts));
		}
	}

	/**
	 * Runs the same scan as the streaming variant but appends lines to the caller's list and sends
	 * no progress. Both problem branches here resolve the path without a user.
	 */
	public void diagnose(User currentUser, List<DbDiagLine> lines) {
		if (!currentUser.getCfgAdmin()) {
			throw new AccessDeniedException("m:cfgAdmin.role.required");
		}
		DSLContext db = longTransactionDb();

		lines.add(new DbDiagLine("INFO", "Initializing connection..."));

		int lastAccountId = 0;
		int batchSize = 1000;

		AtomicInteger currentAccount = new AtomicInteger(0);
		AtomicInteger files = new AtomicInteger(0);
		AtomicInteger problems = new AtomicInteger(0);
		List<SafeAccount> results;
		do {
			results = getBatchOfRecords(db, lastAccountId, batchSize).fetchInto(SafeAccount.class);
			for (SafeAccount account : results) {
				lastAccountId = account.getId();
				if ("file".equals(account.getTemplate()) || "cert".equals(account.getTemplate())) {
					List<Attachment> attachments = getAttachments(db, account);
					if (attachments.size() == 0) {
						List<Attribute> fileAttr = getFileNameAttributes(db, account);
						if (fileAttr.size() > 0) {
							List<PathData> path = boxService.getPath(account, null);
							String domainName = getDomainName(db, account);
							String contactInfo = getContactInfo(currentUser, db, account);
							// Produces, for example, "[file] Name dom/(Root/Sub (Deleted)) -
							// missing attachment" followed directly by the contact text, the
							// created stamp and the last-change stamp.
							lines.add(new DbDiagLine("ERROR", "[" + account.getTemplate() + "] " + account.getName() + " " + domainName + "/" + formatPath(path) + " - missing attachment"
									+ contactInfo + "; " + formatTimestamp(account, TimeStampType.CREATED) + "; " + formatTimestamp(account, TimeStampType.MODIFIED)));
							problems.incrementAndGet();
						}
					} else if (attachments.size() > 1) {
						List<PathData> path = boxService.getPath(account, null);
						String domainName = getDomainName(db, account);
						String contactInfo = getContactInfo(currentUser, db, account);
						lines.add(new DbDiagLine("ERROR", "[" + account.getTemplate() + "] " + account.getName() + " " + domainName + "/" + formatPath(path) + " - multiple attachments"
								+ contactInfo + "; " + formatTimestamp(account, TimeStampType.CREATED) + "; " + formatTimestamp(account, TimeStampType.MODIFIED)));
						problems.incrementAndGet();
					}
					files.incrementAndGet();
				}

				currentAccount.incrementAndGet();
			}
		} while (!results.isEmpty());

		int safeboxes = getBoxesCount(db, BoxType.SAFEBOX);
		int safeboxgroups = getBoxesCount(db, BoxType.SAFEBOX_GROUP);
		int users = getUsersCount(db);

		try (ResultQuery<Record> query = db.select().from(Tables.BOXES).join(Tables.ACCOUNTS).onKey()) {
			lines.add(new DbDiagLine("INFO", "processed:  " + currentAccount.get() + " record(s)"));
			lines.add(new DbDiagLine("INFO", "checked:    " + files.get() + " file(s) and certificate(s)"));
			lines.add(new DbDiagLine("INFO", "found:      " + problems.get() + " problem(s) with attachment integrity"));
			lines.add(new DbDiagLine("----", "-------------------------------------------------------------------"));
			lines.add(new DbDiagLine("INFO", "Safe Boxes:      " + safeboxes));
			lines.add(new DbDiagLine("INFO", "Safe Box Groups: " + safeboxgroups));
			lines.add(new DbDiagLine("INFO", "Users: \t      " + users));

			int auditRecords = db.fetchCount(Tables.AUDIT_RECORDS);

			lines.add(new DbDiagLine("INFO", "audit log records: " + auditRecords));
			lines.add(new DbDiagLine("----", "-------------------------------------------------------------------"));
		}
	}

	// use auto increment id as a unique record identifier
	private SelectLimitPercentStep<Record> getBatchOfRecords(DSLContext db, int lastAccountId, int batchSize) {
		// Keyset paging: each batch takes boxes with an id greater than the last one seen, in
		// ascending order. After a batch ending at id 1042, the next starts above 1042, so no row
		// is read twice and no offset grows.
		return db.select()
				.from(Tables.BOXES).join(Tables.ACCOUNTS).onKey()
				.where(Tables.BOXES.ID.gt(lastAccountId))
				.orderBy(Tables.BOXES.ID.asc())
				.limit(batchSize);
	}

	/**
	 * Counts by fetching every matching row and taking the list size rather than issuing a COUNT
	 * query.
	 */
	private int getBoxesCount(DSLContext db, BoxType type) {
		return db.select()
				.from(Tables.BOXES)
				.where(Tables.BOXES.TYPE.eq(type))
				.fetch()
				.size();
	}

	/**
	 * Both this lookup and getAttachments use the fixed attribute name "file", the same one
	 * getFileInfo reads.
	 */
	private List<Attribute> getFileNameAttributes(DSLContext db, SafeAccount account) {
		return db.select()
				.from(Tables.ATTRIBUTES)
				.where(Tables.ATTRIBUTES.BOX_ID.eq(account.getId())
						.and(Tables.ATTRIBUTES.NAME.eq("file")))
				.fetchInto(Attribute.class);
	}

	private List<Attachment> getAttachments(DSLContext db, SafeAccount account) {
		return db.select()
				.from(Tables.ATTACHMENTS)
				.where(Tables.ATTACHMENTS.BOX_ID.eq(account.getId())
						.and(Tables.ATTACHMENTS.ATTRIBUTE_NAME.eq("file")))
				.fetchInto(Attachment.class);
	}

	/**
	 * Only users not flagged as deleted are counted.
	 */
	private int getUsersCount(DSLContext db) {
		return db.select()
				.from(Tables.USERS)
				.where(Tables.USERS.DELETED.eq(false))
				.fetch()
				.size();
	}

	private enum TimeStampType {
		MODIFIED, CREATED
	}

	/**
	 * Builds a new formatter on each call with the pattern day-month-year and 24-hour time, and
	 * prefixes "Created: " or "Last change: ".
	 */
	private String formatTimestamp(SafeAccount account, TimeStampType formatType) {
		String result = "";
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		switch (formatType) {
		case MODIFIED:
			result = "Last change: " + dateFormat.format(account.getModified());
			break;
		case CREATED:
			result = "Created: " + dateFormat.format(account.getCreated());
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Resolves the domain through the parent box of the account; get(0) throws
	 * IndexOutOfBoundsException when the join finds nothing.
	 */
	private String getDomainName(DSLContext db, SafeAccount account) {
		return db
				.select().from(Tables.BOXES).join(Tables.DOMAINS)
				.on(Tables.BOXES.DOMAIN_ID.eq(Tables.DOMAINS.ID))
				.where(Tables.BOXES.ID.eq(account.getParentId()))
				.fetchInto(Domain.class)
				.get(0)
				.getName();
	}

	/**
	 * Picks the ACL on the parent box with the highest effective rights, leaving out the current
	 * user. The placeholder is replaced by the first ACL while its rights read null, and later
	 * ones replace it only when strictly higher. Example: rights 3, 7, 7 select the first 7. With
	 * no ACLs, the lookup uses the placeholder's user id and normally yields an empty string.
	 */
	private String getContactInfo(User currentUser, DSLContext db, SafeAccount account) {
		Acl highestRightsAcl = new Acl();

		List<Acl> acls = db.select()
				.from(Tables.ACLS)
				.where(Tables.ACLS.BOX_ID.eq(account.getParentId())
						.and(Tables.ACLS.USER_ID.ne(currentUser.getId())))
				.fetchInto(Acl.class);

		if (acls.size() > 0) {
			for (Acl acl : acls) {
				if (highestRightsAcl.getEffectiveRights() == null) {
					highestRightsAcl = acl;
				} else if (acl.getEffectiveRights() > highestRightsAcl.getEffectiveRights()) {
					highestRightsAcl = acl;
				}
			}
		}

		User contactUser = db
				.select()
				.from(Tables.USERS)
				.where(Tables.USERS.ID.eq(highestRightsAcl.getUserId()))
				.fetchOneInto(User.class);

		StringBuilder ret = new StringBuilder();

		if (contactUser != null) {
			// The display name is set only on this fetched object for the message; nothing writes
			// it back.
			contactUser.setDisplayName(userService.makeFullName(contactUser, UserUtil.FullNameVariant.REDUCED));
			ret.append("User with permissions:" + contactUser.getDisplayName());
			if (ValueUtil.isNotBlank(contactUser.getMail())) {
				ret.append(" (" + contactUser.getMail() + ")");
			}
		}

		return ret.toString();
	}

	/**
	 * Joins path names with "/" and marks deleted ones, in parentheses. Example: Root, then Old
	 * deleted, gives "(Root/Old (Deleted))"; an empty path gives "()".
	 */
	private String formatPath(List<PathData> path) {
		String formatted = "";
		for (int i = 0; i < path.size(); i++) {
			if (i != 0) {
				formatted = formatted + "/";
			}
			formatted = formatted + path.get(i).getName();
			if (path.get(i).isDeleted()) {
				formatted = formatted + " (Deleted)";
			}
		}

		return "(" + formatted + ")";
	}

	/**
	 * True when any element of the path, not only the last one, is marked deleted.
	 */
	private boolean isDeleted(List<PathData> path) {
		for (PathData pd : path) {
			if (pd.isDeleted()) {
				return true;
			}
		}
		return false;
	}

}
