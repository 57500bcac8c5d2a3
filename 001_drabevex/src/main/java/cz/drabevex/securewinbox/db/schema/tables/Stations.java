/*
 * Describes the public.stations table of registered agents to jOOQ. A row needs a config name, a
 * platform and a registration time. User name, station name, IP, time zone and last access may be
 * null, and only id is defaulted. The platform column is VARCHAR(20) in the database but an
 * AgentPlatform in Java, and AgentPlatformConverter translates values between the two. The shared
 * STATIONS instance serves plain queries, aliases wrap an existing instance, and rename() yields
 * an unaliased table; identity and primary key come from Keys.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.config.enums.AgentPlatform;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.StationsRecord;
import cz.drabevex.securewinbox.db.types.AgentPlatformConverter;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.Identity;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.TableImpl;

/**
 *         Information about registered agents (stations)
 */
public class Stations extends TableImpl<StationsRecord>{

	/**
	 * Checked by Java serialization to match a serialized Stations against this class.
	 */
	private static final long serialVersionUID = -132803838;

	/**
	 * The reference instance of <code>public.stations</code>
	 */
	public static final Stations STATIONS = new Stations();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<StationsRecord> getRecordType() {
		// Tells jOOQ to build StationsRecord objects for rows fetched from this table.
		return StationsRecord.class;
	}

	/**
	 * The column <code>public.stations.id</code>.
	 */
	public final TableField<StationsRecord, Long> ID = createField("id", org.jooq.impl.SQLDataType.BIGINT.nullable(false).defaulted(true), this, "");

	/**
	 * The column <code>public.stations.config_name</code>.
	 */
	public final TableField<StationsRecord, String> CONFIG_NAME = createField("config_name", org.jooq.impl.SQLDataType.VARCHAR.length(255).nullable(false), this, "");

	/**
	 * The column <code>public.stations.platform</code>.
	 */
	public final TableField<StationsRecord, AgentPlatform> PLATFORM = createField("platform", org.jooq.impl.SQLDataType.VARCHAR.length(20).nullable(false), this, "", new AgentPlatformConverter());

	/**
	 * The column <code>public.stations.user_name</code>.
	 */
	public final TableField<StationsRecord, String> USER_NAME = createField("user_name", org.jooq.impl.SQLDataType.VARCHAR.length(255), this, "");

	/**
	 * The column <code>public.stations.station_name</code>.
	 */
	public final TableField<StationsRecord, String> STATION_NAME = createField("station_name", org.jooq.impl.SQLDataType.VARCHAR.length(255), this, "");

	/**
	 * The column <code>public.stations.station_ip</code>.
	 */
	public final TableField<StationsRecord, String> STATION_IP = createField("station_ip", org.jooq.impl.SQLDataType.VARCHAR.length(30), this, "");

	/**
	 * The column <code>public.stations.timezone</code>.
	 */
	public final TableField<StationsRecord, String> TIMEZONE = createField("timezone", org.jooq.impl.SQLDataType.VARCHAR.length(30), this, "");

	/**
	 * The column <code>public.stations.registered</code>.
	 */
	public final TableField<StationsRecord, Timestamp> REGISTERED = createField("registered", org.jooq.impl.SQLDataType.TIMESTAMP.nullable(false), this, "");

	/**
	 * The column <code>public.stations.last_access</code>.
	 */
	public final TableField<StationsRecord, Timestamp> LAST_ACCESS = createField("last_access", org.jooq.impl.SQLDataType.TIMESTAMP, this, "");

	/**
	 * Create a <code>public.stations</code> table reference
	 */
	public Stations() {
		this("stations", null);
	}

	/**
	 * Create an aliased <code>public.stations</code> table reference
	 */
	public Stations(String alias) {
		// Aliasing STATIONS keeps the converted platform field and the keys under the new name.
		this(alias, STATIONS);
	}

	private Stations(String alias, Table<StationsRecord> aliased) {
		this(alias, aliased, null);
	}

	private Stations(String alias, Table<StationsRecord> aliased, Field<?>[] parameters) {
		// Places the table in the PUBLIC schema with an empty comment; parameters is always null
		// here because the only caller passes null.
		super(alias, Public.PUBLIC, aliased, parameters, "");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Identity<StationsRecord, Long> getIdentity() {
		// jOOQ uses the identity to read back the database-generated key after an insert.
		return Keys.IDENTITY_STATIONS;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UniqueKey<StationsRecord> getPrimaryKey() {
		return Keys.CONSTRAINT_4;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<UniqueKey<StationsRecord>> getKeys() {
		// Only the primary key is listed, so no other column, such as station_name, is reported as
		// unique.
		return Arrays.<UniqueKey<StationsRecord>>asList(Keys.CONSTRAINT_4);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Stations as(String alias) {
		return new Stations(alias, this);
	}

	/**
	 * Rename this table
	 */
	public Stations rename(String name) {
		// Null as the aliased table makes name the real table name in SQL, not an alias of
		// stations.
		return new Stations(name, null);
	}
}
