/*
 * Describes the public.stations table to jOOQ, so queries can use typed columns and fetched rows
 * come back as StationsRecord objects. The shared STATIONS instance is the usual entry point. The
 * alias constructors and as() wrap a reference under another name, rename() builds an unaliased
 * copy under a new name, and the child/key constructor serves as a join path from a referencing
 * table. Column fields are instance fields, so each alias or renamed copy carries its own set,
 * qualified by its own name. Schema, identity, primary key and index metadata come from the shared
 * Public, Keys and Indexes holders.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.config.enums.AgentPlatform;
import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.StationsRecord;
import cz.drabevex.securewinbox.db.types.AgentPlatformConverter;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Index;
import org.jooq.Name;
import org.jooq.Record;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * Silences every compiler warning for the class, including the raw and unchecked generic uses in
 * the field and metadata declarations below.
 */
@SuppressWarnings({"all", "unchecked", "rawtypes"})
public class Stations extends TableImpl<StationsRecord> {

    // Fixed serialization id for this Serializable table type; changing it stops previously
    // serialized references from deserializing.
    private static final long serialVersionUID = 236725571;

    /**
     * The reference instance of <code>public.stations</code>
     */
    public static final Stations STATIONS = new Stations();

    // jOOQ uses this class to create a record for each row fetched from this table.
    public Class<StationsRecord> getRecordType() {
        return StationsRecord.class;
    }

    /**
     * The column <code>public.stations.id</code>.
     */
    public final TableField<StationsRecord, Integer> ID = createField("id", org.jooq.impl.SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.stations.config_name</code>.
     */
    public final TableField<StationsRecord, String> CONFIG_NAME = createField("config_name", org.jooq.impl.SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.stations.platform</code>.
     */
    public final TableField<StationsRecord, AgentPlatform> PLATFORM = createField("platform", org.jooq.impl.SQLDataType.VARCHAR(20).nullable(false), this, "", new AgentPlatformConverter());

    /**
     * The column <code>public.stations.user_name</code>.
     */
    public final TableField<StationsRecord, String> USER_NAME = createField("user_name", org.jooq.impl.SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.stations.default_user</code>.
     */
    public final TableField<StationsRecord, String> DEFAULT_USER = createField("default_user", org.jooq.impl.SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.stations.default_domain</code>.
     */
    public final TableField<StationsRecord, String> DEFAULT_DOMAIN = createField("default_domain", org.jooq.impl.SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.stations.station_name</code>.
     */
    public final TableField<StationsRecord, String> STATION_NAME = createField("station_name", org.jooq.impl.SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.stations.station_ip</code>.
     */
    public final TableField<StationsRecord, String> STATION_IP = createField("station_ip", org.jooq.impl.SQLDataType.VARCHAR(30), this, "");

    /**
     * The column <code>public.stations.station_ip_entered</code>.
     */
    public final TableField<StationsRecord, String> STATION_IP_ENTERED = createField("station_ip_entered", org.jooq.impl.SQLDataType.VARCHAR(30), this, "");

    /**
     * The column <code>public.stations.timezone</code>.
     */
    public final TableField<StationsRecord, String> TIMEZONE = createField("timezone", org.jooq.impl.SQLDataType.VARCHAR(30), this, "");

    /**
     * The column <code>public.stations.registered</code>.
     */
    public final TableField<StationsRecord, Timestamp> REGISTERED = createField("registered", org.jooq.impl.SQLDataType.TIMESTAMP.precision(10).nullable(false), this, "");

    /**
     * The column <code>public.stations.last_access</code>.
     */
    public final TableField<StationsRecord, Timestamp> LAST_ACCESS = createField("last_access", org.jooq.impl.SQLDataType.TIMESTAMP.precision(10), this, "");

    /**
     * Create a <code>public.stations</code> table reference
     */
    public Stations() {
        // A null aliased table makes this the base, unaliased reference named stations; the static
        // STATIONS instance is built through this constructor.
        this(DSL.name("stations"), null);
    }

    /**
     * Create an aliased <code>public.stations</code> table reference
     */
    public Stations(String alias) {
        // Wraps the shared STATIONS reference, so SQL refers to the stations table under the given
        // alias.
        this(DSL.name(alias), STATIONS);
    }

    /**
     * Create an aliased <code>public.stations</code> table reference
     */
    public Stations(Name alias) {
        this(alias, STATIONS);
    }

    // Table parameters stay null because stations is a plain table rather than a table-valued
    // function.
    private Stations(Name alias, Table<StationsRecord> aliased) {
        this(alias, aliased, null);
    }

    private Stations(Name alias, Table<StationsRecord> aliased, Field<?>[] parameters) {
        // The schema argument is null because getSchema() below supplies it, and the table comment
        // is empty.
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    public <O extends Record> Stations(Table<O> child, ForeignKey<O, StationsRecord> key) {
        // Builds an implicit-join path. The child table and foreign key tell jOOQ how to reach
        // stations from a referencing table, with STATIONS as the underlying table.
        super(child, key, STATIONS);
    }

    @Override
    public Schema getSchema() {
        // Places the table in the public schema, so fully qualified rendering yields
        // public.stations.
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove index entries.
        return Arrays.<Index>asList(Indexes.INDEX_4, Indexes.PRIMARY_KEY_682);
    }

    @Override
    public Identity<StationsRecord, Integer> getIdentity() {
        // Marks ID, declared with identity(true), as generated by the database, so jOOQ can return
        // the new value after an insert.
        return Keys.IDENTITY_STATIONS;
    }

    @Override
    public UniqueKey<StationsRecord> getPrimaryKey() {
        // The same key is the only entry in getKeys(), so the primary key is the only unique key
        // jOOQ knows for stations.
        return Keys.CONSTRAINT_4;
    }

    @Override
    public List<UniqueKey<StationsRecord>> getKeys() {
        return Arrays.<UniqueKey<StationsRecord>>asList(Keys.CONSTRAINT_4);
    }

    @Override
    public Stations as(String alias) {
        // The alias wraps this instance itself, not the STATIONS reference that the public alias
        // constructors use.
        return new Stations(DSL.name(alias), this);
    }

    @Override
    public Stations as(Name alias) {
        return new Stations(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public Stations rename(String name) {
        // A null aliased table makes the result a fresh base table under the new name rather than
        // an alias, and its columns are created anew for that name.
        return new Stations(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public Stations rename(Name name) {
        // Same as the String overload, but it takes an already built Name, so it is used as given.
        return new Stations(name, null);
    }
}
