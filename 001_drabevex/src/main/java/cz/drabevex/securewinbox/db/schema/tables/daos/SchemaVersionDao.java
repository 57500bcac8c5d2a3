package cz.drabevex.securewinbox.db.schema.tables.daos;

import cz.drabevex.securewinbox.db.schema.tables.pojos.SchemaVersion;
import cz.drabevex.securewinbox.db.schema.tables.records.SchemaVersionRecord;

import java.sql.Timestamp;
import java.util.List;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * DAO over SCHEMA_VERSION keyed by the String version, not by a numeric id.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class SchemaVersionDao extends DAOImpl<SchemaVersionRecord, SchemaVersion, String> {

	/**
	 * Create a new SchemaVersionDao without any configuration
	 */
	public SchemaVersionDao() {
		// The table class has the same simple name as the imported pojo SchemaVersion, so it is
		// written fully qualified here and in every query below. Importing it would clash.
		super(cz.drabevex.securewinbox.db.schema.tables.SchemaVersion.SCHEMA_VERSION, SchemaVersion.class);
	}

	/**
	 * Create a new SchemaVersionDao with an attached configuration
	 */
	public SchemaVersionDao(Configuration configuration) {
		super(cz.drabevex.securewinbox.db.schema.tables.SchemaVersion.SCHEMA_VERSION, SchemaVersion.class, configuration);
	}

	// DAOImpl uses version as the primary key for update, delete and exists calls.
	@Override
	protected String getId(SchemaVersion object) {
		return object.getVersion();
	}

	/**
	 * Fetch records that have <code>version_rank IN (values)</code>
	 */
	public List<SchemaVersion> fetchByVersionRank(Integer... values) {
		// Integer equality. A null value matches no row, because SQL IN never equals NULL.
		return fetch(cz.drabevex.securewinbox.db.schema.tables.SchemaVersion.SCHEMA_VERSION.VERSION_RANK, values);
	}

	/**
	 * Fetch records that have <code>installed_rank IN (values)</code>
	 */
	public List<SchemaVersion> fetchByInstalledRank(Integer... values) {
		return fetch(cz.drabevex.securewinbox.db.schema.tables.SchemaVersion.SCHEMA_VERSION.INSTALLED_RANK, values);
	}

	/**
	 * Fetch records that have <code>version IN (values)</code>
	 */
	public List<SchemaVersion> fetchByVersion(String... values) {
		// Compares version strings exactly, with no numeric or ordered comparison.
		return fetch(cz.drabevex.securewinbox.db.schema.tables.SchemaVersion.SCHEMA_VERSION.VERSION, values);
	}

	/**
	 * Fetch a unique record that has <code>version = value</code>
	 */
	public SchemaVersion fetchOneByVersion(String value) {
		// Returns null when no row has this version.
		return fetchOne(cz.drabevex.securewinbox.db.schema.tables.SchemaVersion.SCHEMA_VERSION.VERSION, value);
	}

	/**
	 * Fetch records that have <code>description IN (values)</code>
	 */
	public List<SchemaVersion> fetchByDescription(String... values) {
		return fetch(cz.drabevex.securewinbox.db.schema.tables.SchemaVersion.SCHEMA_VERSION.DESCRIPTION, values);
	}

	/**
	 * Fetch records that have <code>type IN (values)</code>
	 */
	public List<SchemaVersion> fetchByType(String... values) {
		return fetch(cz.drabevex.securewinbox.db.schema.tables.SchemaVersion.SCHEMA_VERSION.TYPE, values);
	}

	/**
	 * Fetch records that have <code>script IN (values)</code>
	 */
	public List<SchemaVersion> fetchByScript(String... values) {
		return fetch(cz.drabevex.securewinbox.db.schema.tables.SchemaVersion.SCHEMA_VERSION.SCRIPT, values);
	}

	/**
	 * Fetch records that have <code>checksum IN (values)</code>
	 */
	public List<SchemaVersion> fetchByChecksum(Integer... values) {
		// Equality on the stored Integer checksum.
		return fetch(cz.drabevex.securewinbox.db.schema.tables.SchemaVersion.SCHEMA_VERSION.CHECKSUM, values);
	}

	/**
	 * Fetch records that have <code>installed_by IN (values)</code>
	 */
	public List<SchemaVersion> fetchByInstalledBy(String... values) {
		return fetch(cz.drabevex.securewinbox.db.schema.tables.SchemaVersion.SCHEMA_VERSION.INSTALLED_BY, values);
	}

	/**
	 * Fetch records that have <code>installed_on IN (values)</code>
	 */
	public List<SchemaVersion> fetchByInstalledOn(Timestamp... values) {
		// Exact instants only. A time window needs a range condition.
		return fetch(cz.drabevex.securewinbox.db.schema.tables.SchemaVersion.SCHEMA_VERSION.INSTALLED_ON, values);
	}

	/**
	 * Fetch records that have <code>execution_time IN (values)</code>
	 */
	public List<SchemaVersion> fetchByExecutionTime(Integer... values) {
		return fetch(cz.drabevex.securewinbox.db.schema.tables.SchemaVersion.SCHEMA_VERSION.EXECUTION_TIME, values);
	}

	/**
	 * Fetch records that have <code>success IN (values)</code>
	 */
	public List<SchemaVersion> fetchBySucces(Boolean... values) {
		// Rows whose SUCCESS is null match neither true nor false.
		return fetch(cz.drabevex.securewinbox.db.schema.tables.SchemaVersion.SCHEMA_VERSION.SUCCESS, values);
	}
}
