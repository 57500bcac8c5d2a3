/*
 * Describes the public.schema_version table, whose rows record applied database migrations: two
 * integer ranks, version, description, type, script, checksum, installer, install time, execution
 * time and a success flag. Checksum is the only nullable column and installed_on the only
 * defaulted one, so an insert must provide every other value. Unlike the tables around it, this
 * class does not override getIdentity, so no column is declared as database-generated. The shared
 * SCHEMA_VERSION instance, its aliases and renamed copies follow the same pattern as the other
 * tables, with the primary key taken from Keys.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.SchemaVersionRecord;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.TableImpl;

/**
 *         This table holds information about applied database migrations.
 */
public class SchemaVersion extends TableImpl<SchemaVersionRecord>{

	/**
	 * Checked by Java serialization to match a serialized SchemaVersion against this class.
	 */
	private static final long serialVersionUID = 1994193217;

	/**
	 * The reference instance of <code>public.schema_version</code>
	 */
	public static final SchemaVersion SCHEMA_VERSION = new SchemaVersion();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<SchemaVersionRecord> getRecordType() {
		// Tells jOOQ to build SchemaVersionRecord objects for rows fetched from this table.
		return SchemaVersionRecord.class;
	}

	/**
	 * The column <code>public.schema_version.version_rank</code>.
	 */
	public final TableField<SchemaVersionRecord, Integer> VERSION_RANK = createField("version_rank", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

	/**
	 * The column <code>public.schema_version.installed_rank</code>.
	 */
	public final TableField<SchemaVersionRecord, Integer> INSTALLED_RANK = createField("installed_rank", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

	/**
	 * The column <code>public.schema_version.version</code>.
	 */
	public final TableField<SchemaVersionRecord, String> VERSION = createField("version", org.jooq.impl.SQLDataType.VARCHAR.length(50).nullable(false), this, "");

	/**
	 * The column <code>public.schema_version.description</code>.
	 */
	public final TableField<SchemaVersionRecord, String> DESCRIPTION = createField("description", org.jooq.impl.SQLDataType.VARCHAR.length(200).nullable(false), this, "");

	/**
	 * The column <code>public.schema_version.type</code>.
	 */
	public final TableField<SchemaVersionRecord, String> TYPE = createField("type", org.jooq.impl.SQLDataType.VARCHAR.length(20).nullable(false), this, "");

	/**
	 * The column <code>public.schema_version.script</code>.
	 */
	public final TableField<SchemaVersionRecord, String> SCRIPT = createField("script", org.jooq.impl.SQLDataType.VARCHAR.length(1000).nullable(false), this, "");

	/**
	 * The column <code>public.schema_version.checksum</code>.
	 */
	public final TableField<SchemaVersionRecord, Integer> CHECKSUM = createField("checksum", org.jooq.impl.SQLDataType.INTEGER, this, "");

	/**
	 * The column <code>public.schema_version.installed_by</code>.
	 */
	public final TableField<SchemaVersionRecord, String> INSTALLED_BY = createField("installed_by", org.jooq.impl.SQLDataType.VARCHAR.length(100).nullable(false), this, "");

	/**
	 * The column <code>public.schema_version.installed_on</code>.
	 */
	public final TableField<SchemaVersionRecord, Timestamp> INSTALLED_ON = createField("installed_on", org.jooq.impl.SQLDataType.TIMESTAMP.nullable(false).defaulted(true), this, "");

	/**
	 * The column <code>public.schema_version.execution_time</code>.
	 */
	public final TableField<SchemaVersionRecord, Integer> EXECUTION_TIME = createField("execution_time", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

	/**
	 * The column <code>public.schema_version.success</code>.
	 */
	public final TableField<SchemaVersionRecord, Boolean> SUCCESS = createField("success", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false), this, "");

	/**
	 * Create a <code>public.schema_version</code> table reference
	 */
	public SchemaVersion() {
		// Null as the aliased table makes this the base schema_version table, not an alias.
		this("schema_version", null);
	}

	/**
	 * Create an aliased <code>public.schema_version</code> table reference
	 */
	public SchemaVersion(String alias) {
		// Aliasing SCHEMA_VERSION gives the alias all eleven columns and the primary key under the
		// new name.
		this(alias, SCHEMA_VERSION);
	}

	private SchemaVersion(String alias, Table<SchemaVersionRecord> aliased) {
		this(alias, aliased, null);
	}

	private SchemaVersion(String alias, Table<SchemaVersionRecord> aliased, Field<?>[] parameters) {
		// Places the table in the PUBLIC schema with an empty comment; parameters stays null on
		// every path, since the only caller passes null.
		super(alias, Public.PUBLIC, aliased, parameters, "");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UniqueKey<SchemaVersionRecord> getPrimaryKey() {
		return Keys.SCHEMA_VERSION_PK;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<UniqueKey<SchemaVersionRecord>> getKeys() {
		// The primary key is the only unique key listed, so no other column set is reported as
		// unique.
		return Arrays.<UniqueKey<SchemaVersionRecord>>asList(Keys.SCHEMA_VERSION_PK);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SchemaVersion as(String alias) {
		// Aliases this instance rather than SCHEMA_VERSION, so an alias of an alias wraps the
		// alias.
		return new SchemaVersion(alias, this);
	}

	/**
	 * Rename this table
	 */
	public SchemaVersion rename(String name) {
		// Null as the aliased table makes name the real table name in SQL.
		return new SchemaVersion(name, null);
	}
}
