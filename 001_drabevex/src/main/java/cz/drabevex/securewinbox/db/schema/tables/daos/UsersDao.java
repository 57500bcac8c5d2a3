package cz.drabevex.securewinbox.db.schema.tables.daos;

import cz.drabevex.securewinbox.db.schema.tables.Users;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.records.UsersRecord;

import java.sql.Timestamp;
import java.util.List;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * jOOQ DAO over the users table. Long is the primary key type, and getId must return that same key
 * for id-based operations to work.
 */
public class UsersDao extends DAOImpl<UsersRecord, User, Long> {

	/**
	 * Create a new UsersDao without any configuration
	 */
	public UsersDao() {
		// No configuration is attached here, so one must be set with setConfiguration before any
		// fetch or store reaches the database.
		super(Users.USERS, User.class);
	}

	/**
	 * Create a new UsersDao with an attached configuration
	 */
	public UsersDao(Configuration configuration) {
		// Every query from this DAO runs through the given configuration's connection and SQL
		// dialect.
		super(Users.USERS, User.class, configuration);
	}

	/**
	 * The base class reads the key through this method for id-based operations such as update,
	 * delete and exists.
	 */
	@Override
	protected Long getId(User object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<User> fetchById(Long... values) {
		// An empty argument list returns no rows. A null value matches nothing, because SQL IN
		// never compares equal to NULL.
		return fetch(Users.USERS.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public User fetchOneById(Long value) {
		// Returns null when no row matches and throws when more than one does, so id must stay
		// unique.
		return fetchOne(Users.USERS.ID, value);
	}

	/**
	 * Fetch records that have <code>enabled IN (values)</code>
	 */
	public List<User> fetchByEnabled(Boolean... values) {
		// Passing null never finds rows whose enabled is NULL. Those rows need an IS NULL
		// condition instead.
		return fetch(Users.USERS.ENABLED, values);
	}

	/**
	 * Fetch records that have <code>connector IN (values)</code>
	 */
	public List<User> fetchByConnector(String... values) {
		return fetch(Users.USERS.CONNECTOR, values);
	}

	/**
	 * Fetch records that have <code>username IN (values)</code>
	 */
	public List<User> fetchByUsername(String... values) {
		return fetch(Users.USERS.USERNAME, values);
	}

	/**
	 * Fetch records that have <code>uuid IN (values)</code>
	 */
	public List<User> fetchByUuid(String... values) {
		return fetch(Users.USERS.UUID, values);
	}

	/**
	 * Fetch a unique record that has <code>uuid = value</code>
	 */
	public User fetchOneByUuid(String value) {
		// Same rule as fetchOneById: uuid must be unique, or this call throws.
		return fetchOne(Users.USERS.UUID, value);
	}

	/**
	 * Fetch records that have <code>dn IN (values)</code>
	 */
	public List<User> fetchByDn(String... values) {
		return fetch(Users.USERS.DN, values);
	}

	/**
	 * Fetch records that have <code>first_name IN (values)</code>
	 */
	public List<User> fetchByFirstName(String... values) {
		return fetch(Users.USERS.FIRST_NAME, values);
	}

	/**
	 * Fetch records that have <code>last_name IN (values)</code>
	 */
	public List<User> fetchByLastName(String... values) {
		return fetch(Users.USERS.LAST_NAME, values);
	}

	/**
	 * Fetch records that have <code>mail IN (values)</code>
	 */
	public List<User> fetchByMail(String... values) {
		return fetch(Users.USERS.MAIL, values);
	}

	/**
	 * Fetch records that have <code>locale IN (values)</code>
	 */
	public List<User> fetchByLocale(String... values) {
		return fetch(Users.USERS.LOCALE, values);
	}

	/**
	 * Fetch records that have <code>safebox_admin IN (values)</code>
	 */
	public List<User> fetchBySafeboxAdmin(Boolean... values) {
		return fetch(Users.USERS.SAFEBOX_ADMIN, values);
	}

	/**
	 * Fetch records that have <code>swb_admin IN (values)</code>
	 */
	public List<User> fetchBySwbAdmin(Boolean... values) {
		return fetch(Users.USERS.SWB_ADMIN, values);
	}

	/**
	 * Fetch records that have <code>sync IN (values)</code>
	 */
	public List<User> fetchBySync(Boolean... values) {
		return fetch(Users.USERS.SYNC, values);
	}

	/**
	 * Fetch records that have <code>modified IN (values)</code>
	 */
	public List<User> fetchByModified(Timestamp... values) {
		// Matches exact timestamps only. A time range needs a condition built on USERS.MODIFIED.
		return fetch(Users.USERS.MODIFIED, values);
	}

	/**
	 * Fetch records that have <code>created IN (values)</code>
	 */
	public List<User> fetchByCreated(Timestamp... values) {
		return fetch(Users.USERS.CREATED, values);
	}

	/**
	 * Fetch records that have <code>password IN (values)</code>
	 */
	public List<User> fetchByPassword(String... values) {
		return fetch(Users.USERS.PASSWORD, values);
	}

	/**
	 * Fetch records that have <code>salt IN (values)</code>
	 */
	public List<User> fetchBySalt(String... values) {
		return fetch(Users.USERS.SALT, values);
	}

	/**
	 * Fetch records that have <code>public_key IN (values)</code>
	 */
	public List<User> fetchByPublicKey(String... values) {
		return fetch(Users.USERS.PUBLIC_KEY, values);
	}

	/**
	 * Fetch records that have <code>private_key IN (values)</code>
	 */
	public List<User> fetchByPrivateKey(String... values) {
		return fetch(Users.USERS.PRIVATE_KEY, values);
	}

	/**
	 * Fetch records that have <code>domain IN (values)</code>
	 */
	public List<User> fetchByDomain(Long... values) {
		return fetch(Users.USERS.DOMAIN, values);
	}

	/**
	 * Fetch records that have <code>role_usermgr IN (values)</code>
	 */
	public List<User> fetchByRoleUsermgr(Boolean... values) {
		return fetch(Users.USERS.ROLE_USERMGR, values);
	}

	/**
	 * Fetch records that have <code>cfg_admin IN (values)</code>
	 */
	public List<User> fetchByCfgAdmin(Boolean... values) {
		return fetch(Users.USERS.CFG_ADMIN, values);
	}
}
