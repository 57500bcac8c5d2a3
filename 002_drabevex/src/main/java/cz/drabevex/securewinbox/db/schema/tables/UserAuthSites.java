/*
 * Maps the public.user_auth_sites table for jOOQ, exposing typed column fields and returning
 * UserAuthSitesRecord rows. No getIdentity() override is present, so jOOQ treats no column here as
 * generated by the database. The table's single foreign key, USER_AUTH_SITES_USER_ID_FKEY, is
 * reported by getReferences() and also drives users(), which returns a Users path for implicit
 * joins. The alias constructors and as() wrap a reference, rename() builds a fresh base table, and
 * each instance holds its own column fields.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.UserAuthSitesRecord;

import java.sql.Timestamp;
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
 * Silences every compiler warning for the class, including the raw and unchecked generic uses in
 * the declarations.
 */
@SuppressWarnings({"all", "unchecked", "rawtypes"})
public class UserAuthSites extends TableImpl<UserAuthSitesRecord> {

    // Fixed serialization id; changing it breaks deserialization of previously serialized
    // references.
    private static final long serialVersionUID = 1177925700;

    /**
     * The reference instance of <code>public.user_auth_sites</code>
     */
    public static final UserAuthSites USER_AUTH_SITES = new UserAuthSites();

    // jOOQ creates a UserAuthSitesRecord for each row fetched from this table.
    public Class<UserAuthSitesRecord> getRecordType() {
        return UserAuthSitesRecord.class;
    }

    /**
     * The column <code>public.user_auth_sites.user_id</code>.
     */
    public final TableField<UserAuthSitesRecord, Integer> USER_ID = createField("user_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.user_auth_sites.site_key</code>.
     */
    public final TableField<UserAuthSitesRecord, String> SITE_KEY = createField("site_key", org.jooq.impl.SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.user_auth_sites.site_name</code>.
     */
    public final TableField<UserAuthSitesRecord, String> SITE_NAME = createField("site_name", org.jooq.impl.SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.user_auth_sites.remote_addr</code>.
     */
    public final TableField<UserAuthSitesRecord, String> REMOTE_ADDR = createField("remote_addr", org.jooq.impl.SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.user_auth_sites.device</code>.
     */
    public final TableField<UserAuthSitesRecord, String> DEVICE = createField("device", org.jooq.impl.SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.user_auth_sites.last_login</code>.
     */
    public final TableField<UserAuthSitesRecord, Timestamp> LAST_LOGIN = createField("last_login", org.jooq.impl.SQLDataType.TIMESTAMP.precision(10).nullable(false), this, "");

    /**
     * Create a <code>public.user_auth_sites</code> table reference
     */
    public UserAuthSites() {
        // A null aliased table marks this as the base reference; the static USER_AUTH_SITES
        // instance comes from here.
        this(DSL.name("user_auth_sites"), null);
    }

    /**
     * Create an aliased <code>public.user_auth_sites</code> table reference
     */
    public UserAuthSites(String alias) {
        // Aliases the shared USER_AUTH_SITES reference, so SQL reads the same table under the
        // alias.
        this(DSL.name(alias), USER_AUTH_SITES);
    }

    /**
     * Create an aliased <code>public.user_auth_sites</code> table reference
     */
    public UserAuthSites(Name alias) {
        this(alias, USER_AUTH_SITES);
    }

    private UserAuthSites(Name alias, Table<UserAuthSitesRecord> aliased) {
        this(alias, aliased, null);
    }

    // Parameters stay null because this is a plain table, and getSchema() supplies the schema that
    // is passed here as null.
    private UserAuthSites(Name alias, Table<UserAuthSitesRecord> aliased, Field<?>[] parameters) {
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    public <O extends Record> UserAuthSites(Table<O> child, ForeignKey<O, UserAuthSitesRecord> key) {
        // Implicit-join path constructor, used by tables that reference user_auth_sites through a
        // foreign key.
        super(child, key, USER_AUTH_SITES);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Returns a fixed-size list of two index entries, which callers cannot grow or shrink.
        return Arrays.<Index>asList(Indexes.PRIMARY_KEY_D, Indexes.USER_AUTH_SITES_TIMESTAMP_KEY);
    }

    @Override
    public UniqueKey<UserAuthSitesRecord> getPrimaryKey() {
        // getKeys() returns only this key, so jOOQ sees no other unique constraint on the table.
        return Keys.CONSTRAINT_DA;
    }

    @Override
    public List<UniqueKey<UserAuthSitesRecord>> getKeys() {
        return Arrays.<UniqueKey<UserAuthSitesRecord>>asList(Keys.CONSTRAINT_DA);
    }

    @Override
    public List<ForeignKey<UserAuthSitesRecord, ?>> getReferences() {
        // This single foreign key is the same one that users() follows.
        return Arrays.<ForeignKey<UserAuthSitesRecord, ?>>asList(Keys.USER_AUTH_SITES_USER_ID_FKEY);
    }

    public Users users() {
        // Each call builds a new Users path from this instance, so the join starts from whatever
        // name or alias this reference carries.
        return new Users(this, Keys.USER_AUTH_SITES_USER_ID_FKEY);
    }

    @Override
    public UserAuthSites as(String alias) {
        // Wraps this instance itself, not the shared USER_AUTH_SITES reference.
        return new UserAuthSites(DSL.name(alias), this);
    }

    @Override
    public UserAuthSites as(Name alias) {
        return new UserAuthSites(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public UserAuthSites rename(String name) {
        // A null aliased table yields an unaliased table under the new name, with its columns
        // recreated for it.
        return new UserAuthSites(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public UserAuthSites rename(Name name) {
        return new UserAuthSites(name, null);
    }
}
