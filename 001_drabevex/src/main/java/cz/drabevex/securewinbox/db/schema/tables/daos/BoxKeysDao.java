package cz.drabevex.securewinbox.db.schema.tables.daos;

import cz.drabevex.securewinbox.db.schema.tables.BoxKeys;
import cz.drabevex.securewinbox.db.schema.tables.pojos.BoxKey;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxKeysRecord;

import java.sql.Timestamp;
import java.util.List;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * DAO over BOX_KEYS keyed by the Long id. Each row carries a box_id, a user_id and a key string.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class BoxKeysDao extends DAOImpl<BoxKeysRecord, BoxKey, Long> {

	/**
	 * Create a new BoxKeysDao without any configuration
	 */
	public BoxKeysDao() {
		// A Configuration must be set before any query runs.
		super(BoxKeys.BOX_KEYS, BoxKey.class);
	}

	/**
	 * Create a new BoxKeysDao with an attached configuration
	 */
	public BoxKeysDao(Configuration configuration) {
		super(BoxKeys.BOX_KEYS, BoxKey.class, configuration);
	}

	@Override
	protected Long getId(BoxKey object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<BoxKey> fetchById(Long... values) {
		return fetch(BoxKeys.BOX_KEYS.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public BoxKey fetchOneById(Long value) {
		// Returns null when no row has this id.
		return fetchOne(BoxKeys.BOX_KEYS.ID, value);
	}

	/**
	 * Fetch records that have <code>box_id IN (values)</code>
	 */
	public List<BoxKey> fetchByBoxId(Long... values) {
		// Returns the keys of every user for these boxes, not only one user's.
		return fetch(BoxKeys.BOX_KEYS.BOX_ID, values);
	}

	/**
	 * Fetch records that have <code>user_id IN (values)</code>
	 */
	public List<BoxKey> fetchByUserId(Long... values) {
		return fetch(BoxKeys.BOX_KEYS.USER_ID, values);
	}

	/**
	 * Fetch records that have <code>key IN (values)</code>
	 */
	public List<BoxKey> fetchByKey(String... values) {
		// Matches the stored KEY text exactly. A value that differs by even one character finds
		// nothing.
		return fetch(BoxKeys.BOX_KEYS.KEY, values);
	}

	/**
	 * Fetch records that have <code>created IN (values)</code>
	 */
	public List<BoxKey> fetchByCreated(Timestamp... values) {
		return fetch(BoxKeys.BOX_KEYS.CREATED, values);
	}
}
