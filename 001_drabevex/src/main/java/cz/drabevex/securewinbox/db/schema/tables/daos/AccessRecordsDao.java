package cz.drabevex.securewinbox.db.schema.tables.daos;

import cz.drabevex.securewinbox.db.schema.tables.AccessRecords;
import cz.drabevex.securewinbox.db.schema.tables.pojos.AccessRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.AccessRecordsRecord;

import java.sql.Timestamp;
import java.util.List;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * DAO over ACCESS_RECORDS keyed by the Long id. Every fetch below is a plain equality or IN query,
 * with no extra filtering and no ordering.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AccessRecordsDao extends DAOImpl<AccessRecordsRecord, AccessRecord, Long> {

	/**
	 * Create a new AccessRecordsDao without any configuration
	 */
	public AccessRecordsDao() {
		// No Configuration is attached here, so one must be set through setConfiguration before
		// any query can run.
		super(AccessRecords.ACCESS_RECORDS, AccessRecord.class);
	}

	/**
	 * Create a new AccessRecordsDao with an attached configuration
	 */
	public AccessRecordsDao(Configuration configuration) {
		super(AccessRecords.ACCESS_RECORDS, AccessRecord.class, configuration);
	}

	// DAOImpl uses this value as the primary key for update, delete and exists calls.
	@Override
	protected Long getId(AccessRecord object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<AccessRecord> fetchById(Long... values) {
		return fetch(AccessRecords.ACCESS_RECORDS.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public AccessRecord fetchOneById(Long value) {
		return fetchOne(AccessRecords.ACCESS_RECORDS.ID, value);
	}

	/**
	 * Fetch records that have <code>box_id IN (values)</code>
	 */
	public List<AccessRecord> fetchByBoxId(Long... values) {
		return fetch(AccessRecords.ACCESS_RECORDS.BOX_ID, values);
	}

	/**
	 * Fetch records that have <code>user_id IN (values)</code>
	 */
	public List<AccessRecord> fetchByUserId(Long... values) {
		return fetch(AccessRecords.ACCESS_RECORDS.USER_ID, values);
	}

	/**
	 * Fetch records that have <code>timestamp IN (values)</code>
	 */
	public List<AccessRecord> fetchByTimestamp(Timestamp... values) {
		// Matches exact instants, not ranges. A Timestamp must equal the stored value to find the
		// row.
		return fetch(AccessRecords.ACCESS_RECORDS.TIMESTAMP, values);
	}
}
