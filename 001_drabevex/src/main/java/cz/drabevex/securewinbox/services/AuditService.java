package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEvent;
import cz.drabevex.logging.AuditLogLine;
import cz.drabevex.logging.AuditSource;
import cz.drabevex.securewinbox.config.enums.DiagnosticLogMode;
import cz.drabevex.securewinbox.db.DbUtils;
import cz.drabevex.securewinbox.db.schema.Tables;
import cz.drabevex.securewinbox.db.schema.tables.pojos.AuditRecord;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.utils.DateUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.Collections;
import java.util.List;

import org.jooq.Configuration;
import org.jooq.Record;
import org.jooq.ResultQuery;
import org.restlet.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditService extends ServiceBase {

	private static final Logger auditLog = LoggerFactory.getLogger("AUDIT");


	public AuditService(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Audit zaznamu
	 * 
	 * @param action událost pro audit
	 * @param args argumenty pro logovací záznam
	 */
	public void audit(AuditEvent action, Object... args) {
		// Events logged this way carry no owner id and no box id.
		audit(action.src(), action, null, null, args);
	}


	/**
	 * Audit zaznamu
	 * 
	 * @param action událost pro audit
	 * @param safeBox bezpečná schránka, ze které událost pochází, nebo kvůli které je logována
	 */
	public void audit(AuditEvent action, Box safeBox) {
		audit(action, safeBox, null);
	}


	/**
	 * Audit zaznamu
	 * 
	 * @param action událost pro audit
	 * @param safeBox bezpečná schránka, ze které událost pochází, nebo kvůli které je logována
	 */
	public void audit(AuditEvent action, Box safeBox, Box account) {
		// A null box gives empty names and null owner and box ids, so the record is still written.
		String safeBoxName = safeBox != null? safeBox.getName(): "";
		String accountName = account != null? account.getName(): "";
		audit(action.src(), action, safeBox != null? safeBox.getOwnerUserId(): null, safeBox != null? safeBox.getId(): null, safeBoxName, accountName);
	}
	

	/**
	 * Audit zaznamu
	 * 
	 * @param action událost pro audit
	 * @param user target user
	 * @param paramsAsText parametry
	 */
	public void audit(AuditEvent action, User user, String paramsAsText) {
		// user must be non-null, because its id is read without a check.
		audit(action.src(), action, user.getId(), null, paramsAsText);
	}

	
	/**
	 * Audit zaznamu
	 * 
	 * @param src zdroj logovací záznamu
	 * @param action logovaná událost
	 * @param ownerId id klienta
	 * @param boxId id vztažné schránky
	 * @param args parametry logovacího záznamu
	 */
	private void audit(AuditSource src, AuditEvent action, Integer ownerId, Integer boxId, Object... args) {
		// Outside a Restlet request the client is empty. The text log then shows it as "n/a".
		Request req = Request.getCurrent();
		String client;
		if (req != null) {
			client = req.getClientInfo().getUpstreamAddress();
		} else {
			client = "";
		}
		db()
			.insertInto(Tables.AUDIT_RECORDS)
			.set(Tables.AUDIT_RECORDS.TIMESTAMP, DateUtil.timestamp())
			.set(Tables.AUDIT_RECORDS.USERNAME, ResourceUtil.currentUserName())
			.set(Tables.AUDIT_RECORDS.SOURCE, src.code())
			.set(Tables.AUDIT_RECORDS.CLIENT, client)
			.set(Tables.AUDIT_RECORDS.ACTION, action.key())
			.set(Tables.AUDIT_RECORDS.DESCRIPTION, action.message(args))
			.set(Tables.AUDIT_RECORDS.OWNER_ID, ownerId)
			.set(Tables.AUDIT_RECORDS.BOX_ID, boxId)
			.execute();

		// The log line is written only after the database insert has succeeded.
		auditLog.debug(DiagnosticLogMode.AUDIT_LOG, "{}: {}, {}, {}, {}", src.code(), ValueUtil.isEmpty(client) ? "n/a" : client, ResourceUtil.currentUserName(), action, formatParams(args),
				action.paramNames());
	}


	private String formatParams(Object[] values) {
		// null or no values give "", not "[]".
		if (values == null || values.length == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder(values.length * 50).append('[');
		// null and empty values are skipped. Others are comma-joined and escaped. Example: ("a",
		// null, "b") gives "[a,b]".
		for (Object o : values) {
			String v = o != null ? o.toString() : "";
			if (v.isEmpty()) {
				continue;
			}

			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(Multivalue.escapeValue(v, ',', Multivalue.QuoteStyle.AUTO));
		}

		return sb.append(']').toString();
	}


	/**
	 * Načte řádky
	 * 
	 * @param lines audit log lines
	 * @param filter filter
	 * @param limit top limit
	 * @param src zdroje
	 */
	public void loadLines(List<AuditLogLine> lines, String filter, int limit, String... src) {
		DbUtils.Conditions cond = DbUtils.Conditions.get(Tables.AUDIT_RECORDS.SOURCE.in(src));
		// Users without CFG_ADMIN see only records they own or records written under their own
		// user name.
		if (!Session.getCurrent().hasRole(SwbRole.CFG_ADMIN.name())) {
			User user = UserContext.currentUser();
			cond.and(Tables.AUDIT_RECORDS.OWNER_ID.eq(user.getId()).or(Tables.AUDIT_RECORDS.USERNAME.eq(Session.getCurrent().getUid())));
		}
		
		if (ValueUtil.isNotBlank(filter)) {
			DbUtils.Conditions filterCond = DbUtils.Conditions.get();
			// Filter tokens are split on spaces and tabs. Each is matched as a substring, and the
			// conditions are OR'ed, so a record matching any token is kept. Only admins also match
			// on user name.
			for (String token : filter.split("[ \t]")) {
				if (token.isEmpty()) {
					continue;
				}
				token = "%" + token + "%";
				if (Session.getCurrent().hasRole(SwbRole.CFG_ADMIN.name())) {
					filterCond.or(Tables.AUDIT_RECORDS.USERNAME.like(token));
				}
				filterCond.or(Tables.AUDIT_RECORDS.ACTION.like(token));
				filterCond.or(Tables.AUDIT_RECORDS.CLIENT.like(token));
				filterCond.or(Tables.AUDIT_RECORDS.DESCRIPTION.like(token));
			}
			cond.and(filterCond);
		}
		
		ResultQuery<Record> selectQuery = db()
			.select(Tables.AUDIT_RECORDS.fields())
			.from(Tables.AUDIT_RECORDS.leftOuterJoin(Tables.BOXES).on(Tables.AUDIT_RECORDS.BOX_ID.eq(Tables.BOXES.ID)))
			.where(cond.build())
			.orderBy(Tables.AUDIT_RECORDS.ID.desc())
			.limit(limit);
		List<AuditRecord> auditRecords = selectQuery.fetchInto(AuditRecord.class);
		for (AuditRecord auditRecord : auditRecords) {
			lines.add(new AuditLogLine(auditRecord));
		}
		Collections.reverse(lines);
	}
}
