/*
 * Describes the table public.ext_apps to jOOQ. Its columns are an identity id, a required
 * application_id and a required name. Besides the primary key, a second unique constraint is
 * declared. No outgoing foreign keys are declared, so this class has no navigation methods. As
 * with the other tables, a static reference instance stands for the plain table, and aliases wrap
 * it with their own column objects.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.ExtAppsRecord;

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
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class ExtApps extends TableImpl<ExtAppsRecord> {

    private static final long serialVersionUID = 1800726239;

    /**
     * The reference instance of <code>public.ext_apps</code>
     */
    public static final ExtApps EXT_APPS = new ExtApps();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<ExtAppsRecord> getRecordType() {
        // Rows fetched from ext_apps or from its aliases become ExtAppsRecord objects.
        return ExtAppsRecord.class;
    }

    /**
     * The column <code>public.ext_apps.id</code>.
     */
    public final TableField<ExtAppsRecord, Integer> ID = createField("id", org.jooq.impl.SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.ext_apps.application_id</code>.
     */
    public final TableField<ExtAppsRecord, String> APPLICATION_ID = createField("application_id", org.jooq.impl.SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.ext_apps.name</code>.
     */
    public final TableField<ExtAppsRecord, String> NAME = createField("name", org.jooq.impl.SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * Create a <code>public.ext_apps</code> table reference
     */
    public ExtApps() {
        // A null aliased table marks the plain table. EXT_APPS is built this way when the class
        // loads.
        this(DSL.name("ext_apps"), null);
    }

    /**
     * Create an aliased <code>public.ext_apps</code> table reference
     */
    public ExtApps(String alias) {
        // The alias refers back to EXT_APPS. For example, new ExtApps("x") renders its columns as
        // "x"."name".
        this(DSL.name(alias), EXT_APPS);
    }

    /**
     * Create an aliased <code>public.ext_apps</code> table reference
     */
    public ExtApps(Name alias) {
        this(alias, EXT_APPS);
    }

    private ExtApps(Name alias, Table<ExtAppsRecord> aliased) {
        this(alias, aliased, null);
    }

    private ExtApps(Name alias, Table<ExtAppsRecord> aliased, Field<?>[] parameters) {
        // The schema argument is null, and getSchema supplies public.
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    public <O extends Record> ExtApps(Table<O> child, ForeignKey<O, ExtAppsRecord> key) {
        // Entry point for join paths that reach ext_apps from a referencing table through the
        // given key.
        super(child, key, EXT_APPS);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Two indexes are declared, in a fixed-size list built on each call.
        return Arrays.<Index>asList(Indexes.CONSTRAINT_INDEX_93, Indexes.PRIMARY_KEY_9);
    }

    @Override
    public Identity<ExtAppsRecord, Integer> getIdentity() {
        // Marks id as generated by the database, so jOOQ can read the new id back into the record
        // after an insert.
        return Keys.IDENTITY_EXT_APPS;
    }

    @Override
    public UniqueKey<ExtAppsRecord> getPrimaryKey() {
        // Record store, update, delete and refresh use this key to find the row.
        return Keys.CONSTRAINT_93;
    }

    @Override
    public List<UniqueKey<ExtAppsRecord>> getKeys() {
        // A second unique constraint follows the primary key, so the database also rejects
        // duplicates in that constraint's columns.
        return Arrays.<UniqueKey<ExtAppsRecord>>asList(Keys.CONSTRAINT_93, Keys.CONSTRAINT_931);
    }

    @Override
    public ExtApps as(String alias) {
        // Wraps this instance, so aliasing an alias nests it.
        return new ExtApps(DSL.name(alias), this);
    }

    @Override
    public ExtApps as(Name alias) {
        return new ExtApps(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public ExtApps rename(String name) {
        // Gives an unaliased table with the new name and the same columns and keys.
        return new ExtApps(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public ExtApps rename(Name name) {
        return new ExtApps(name, null);
    }
}
