/*
 * Maps public.user_ext_apps, a table with two non-null integer columns, for jOOQ and returns its
 * rows as UserExtAppsRecord objects. Its two foreign keys lead to Users and ExtApps, and users()
 * and extApps() turn them into implicit-join paths that start from this instance. The primary key
 * is the only unique key reported. As in the other table classes, aliases wrap a reference and
 * renames build a fresh base table with its own fields.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.UserExtAppsRecord;

import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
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
 * Silences every compiler warning for the class, including the raw and unchecked generic uses.
 */
@SuppressWarnings({"all", "unchecked", "rawtypes"})
public class UserExtApps extends TableImpl<UserExtAppsRecord> {

    // Fixed serialization id; changing it breaks deserialization of previously serialized
    // references.
    private static final long serialVersionUID = 939969849;

    /**
     * The reference instance of <code>public.user_ext_apps</code>
     */
    public static final UserExtApps USER_EXT_APPS = new UserExtApps();

    // jOOQ creates a UserExtAppsRecord for each fetched row.
    public Class<UserExtAppsRecord> getRecordType() {
        return UserExtAppsRecord.class;
    }

    /**
     * The column <code>public.user_ext_apps.user_id</code>.
     */
    public final TableField<UserExtAppsRecord, Integer> USER_ID = createField("user_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.user_ext_apps.ext_app_id</code>.
     */
    public final TableField<UserExtAppsRecord, Integer> EXT_APP_ID = createField("ext_app_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * Create a <code>public.user_ext_apps</code> table reference
     */
    public UserExtApps() {
        // A null aliased table gives the base reference used for the static USER_EXT_APPS
        // instance.
        this(DSL.name("user_ext_apps"), null);
    }

    /**
     * Create an aliased <code>public.user_ext_apps</code> table reference
     */
    public UserExtApps(String alias) {
        // Aliases the shared USER_EXT_APPS reference.
        this(DSL.name(alias), USER_EXT_APPS);
    }

    /**
     * Create an aliased <code>public.user_ext_apps</code> table reference
     */
    public UserExtApps(Name alias) {
        this(alias, USER_EXT_APPS);
    }

    private UserExtApps(Name alias, Table<UserExtAppsRecord> aliased) {
        this(alias, aliased, null);
    }

    private UserExtApps(Name alias, Table<UserExtAppsRecord> aliased, Field<?>[] parameters) {
        // Parameters are null for a plain table, and the schema is supplied by getSchema().
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    public <O extends Record> UserExtApps(Table<O> child, ForeignKey<O, UserExtAppsRecord> key) {
        // Implicit-join path constructor for tables that reference user_ext_apps.
        super(child, key, USER_EXT_APPS);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Fixed-size list holding the primary key index and USERAPPAPPID_FKEY_INDEX_9.
        return Arrays.<Index>asList(Indexes.PRIMARY_KEY_962, Indexes.USERAPPAPPID_FKEY_INDEX_9);
    }

    @Override
    public UniqueKey<UserExtAppsRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_96;
    }

    @Override
    public List<UniqueKey<UserExtAppsRecord>> getKeys() {
        // The primary key is the only unique key listed.
        return Arrays.<UniqueKey<UserExtAppsRecord>>asList(Keys.CONSTRAINT_96);
    }

    @Override
    public List<ForeignKey<UserExtAppsRecord, ?>> getReferences() {
        // USERAPPUID_FKEY backs users() and USERAPPAPPID_FKEY backs extApps().
        return Arrays.<ForeignKey<UserExtAppsRecord, ?>>asList(Keys.USERAPPUID_FKEY, Keys.USERAPPAPPID_FKEY);
    }

    public Users users() {
        return new Users(this, Keys.USERAPPUID_FKEY);
    }

    public ExtApps extApps() {
        // Returns a new ExtApps path on each call, starting from this reference's current name or
        // alias.
        return new ExtApps(this, Keys.USERAPPAPPID_FKEY);
    }

    @Override
    public UserExtApps as(String alias) {
        // The alias wraps this instance, not USER_EXT_APPS.
        return new UserExtApps(DSL.name(alias), this);
    }

    @Override
    public UserExtApps as(Name alias) {
        return new UserExtApps(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public UserExtApps rename(String name) {
        // A null aliased table makes the result an unaliased table under the new name.
        return new UserExtApps(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public UserExtApps rename(Name name) {
        return new UserExtApps(name, null);
    }
}
