/*
 * Gives jOOQ a typed view of public.user_properties, where each row pairs a user_id and a non-null
 * property name with a value that may be null, and returns rows as UserPropertiesRecord objects. A
 * single foreign key, UPUSER_FKEY, links rows to Users, both through getReferences() and through
 * the users() join path. The primary key is the only unique key reported. The alias constructors
 * and as() wrap a reference, rename() builds a new base table, and each instance creates its own
 * column fields.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.UserPropertiesRecord;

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
public class UserProperties extends TableImpl<UserPropertiesRecord> {

    // Fixed serialization id; changing it makes previously serialized references fail to
    // deserialize.
    private static final long serialVersionUID = 1619990311;

    /**
     * The reference instance of <code>public.user_properties</code>
     */
    public static final UserProperties USER_PROPERTIES = new UserProperties();

    // jOOQ creates a UserPropertiesRecord for each row fetched from this table.
    public Class<UserPropertiesRecord> getRecordType() {
        return UserPropertiesRecord.class;
    }

    /**
     * The column <code>public.user_properties.user_id</code>.
     */
    public final TableField<UserPropertiesRecord, Integer> USER_ID = createField("user_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.user_properties.property</code>.
     */
    public final TableField<UserPropertiesRecord, String> PROPERTY = createField("property", org.jooq.impl.SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.user_properties.value</code>.
     */
    public final TableField<UserPropertiesRecord, String> VALUE = createField("value", org.jooq.impl.SQLDataType.VARCHAR(255), this, "");

    /**
     * Create a <code>public.user_properties</code> table reference
     */
    public UserProperties() {
        // A null aliased table makes this the base reference behind the static USER_PROPERTIES
        // instance.
        this(DSL.name("user_properties"), null);
    }

    /**
     * Create an aliased <code>public.user_properties</code> table reference
     */
    public UserProperties(String alias) {
        // Aliases the shared USER_PROPERTIES reference under the given name.
        this(DSL.name(alias), USER_PROPERTIES);
    }

    /**
     * Create an aliased <code>public.user_properties</code> table reference
     */
    public UserProperties(Name alias) {
        this(alias, USER_PROPERTIES);
    }

    private UserProperties(Name alias, Table<UserPropertiesRecord> aliased) {
        this(alias, aliased, null);
    }

    private UserProperties(Name alias, Table<UserPropertiesRecord> aliased, Field<?>[] parameters) {
        // Parameters are null because this is a plain table, and getSchema() supplies the schema.
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    public <O extends Record> UserProperties(Table<O> child, ForeignKey<O, UserPropertiesRecord> key) {
        // Implicit-join path constructor for tables that reach user_properties through a foreign
        // key.
        super(child, key, USER_PROPERTIES);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Single-entry, fixed-size index list.
        return Arrays.<Index>asList(Indexes.PRIMARY_KEY_12);
    }

    @Override
    public UniqueKey<UserPropertiesRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_18;
    }

    @Override
    public List<UniqueKey<UserPropertiesRecord>> getKeys() {
        // Only the primary key appears here, so jOOQ knows of no other unique constraint on this
        // table.
        return Arrays.<UniqueKey<UserPropertiesRecord>>asList(Keys.CONSTRAINT_18);
    }

    @Override
    public List<ForeignKey<UserPropertiesRecord, ?>> getReferences() {
        // This is the same key that users() follows.
        return Arrays.<ForeignKey<UserPropertiesRecord, ?>>asList(Keys.UPUSER_FKEY);
    }

    public Users users() {
        // Builds a new Users path on each call, joined from this instance's name or alias.
        return new Users(this, Keys.UPUSER_FKEY);
    }

    @Override
    public UserProperties as(String alias) {
        // Wraps this instance itself rather than USER_PROPERTIES.
        return new UserProperties(DSL.name(alias), this);
    }

    @Override
    public UserProperties as(Name alias) {
        return new UserProperties(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public UserProperties rename(String name) {
        // A null aliased table yields a base table under the new name, with columns created for
        // it.
        return new UserProperties(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public UserProperties rename(Name name) {
        // Same as the String overload, but takes a ready Name.
        return new UserProperties(name, null);
    }
}
