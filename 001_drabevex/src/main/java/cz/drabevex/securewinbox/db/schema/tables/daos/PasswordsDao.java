package cz.drabevex.securewinbox.db.schema.tables.daos;

import cz.drabevex.securewinbox.db.schema.tables.Passwords;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Password;
import cz.drabevex.securewinbox.db.schema.tables.records.PasswordsRecord;

import java.sql.Timestamp;
import java.util.List;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * DAO over PASSWORDS keyed by the Long id. Each row belongs to one box_id.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class PasswordsDao extends DAOImpl<PasswordsRecord, Password, Long> {

	/**
	 * Create a new PasswordsDao without any configuration
	 */
	public PasswordsDao() {
		// A Configuration must be set before any query runs.
		super(Passwords.PASSWORDS, Password.class);
	}

	/**
	 * Create a new PasswordsDao with an attached configuration
	 */
	public PasswordsDao(Configuration configuration) {
		super(Passwords.PASSWORDS, Password.class, configuration);
	}

	@Override
	protected Long getId(Password object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<Password> fetchById(Long... values) {
		return fetch(Passwords.PASSWORDS.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public Password fetchOneById(Long value) {
		// Returns null when no row has this id.
		return fetchOne(Passwords.PASSWORDS.ID, value);
	}

	/**
	 * Fetch records that have <code>box_id IN (values)</code>
	 */
	public List<Password> fetchByBoxId(Long... values) {
		// Returns every password entry of the given boxes.
		return fetch(Passwords.PASSWORDS.BOX_ID, values);
	}

	/**
	 * Fetch records that have <code>created IN (values)</code>
	 */
	public List<Password> fetchByCreated(Timestamp... values) {
		return fetch(Passwords.PASSWORDS.CREATED, values);
	}

	/**
	 * Fetch records that have <code>username IN (values)</code>
	 */
	public List<Password> fetchByUsername(String... values) {
		// Exact equality on USERNAME, with no box filter.
		return fetch(Passwords.PASSWORDS.USERNAME, values);
	}

	/**
	 * Fetch records that have <code>password IN (values)</code>
	 */
	public List<Password> fetchByPassword(String... values) {
		// Compares against the PASSWORD column exactly as stored. A value in any other form
		// matches nothing.
		return fetch(Passwords.PASSWORDS.PASSWORD, values);
	}
}
