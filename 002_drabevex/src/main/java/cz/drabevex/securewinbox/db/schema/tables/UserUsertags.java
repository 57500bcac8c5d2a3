/*
 * Describes the user_usertags table of the public schema to jOOQ, so that queries can use its four
 * non-null columns with type checks: a user id, a usertag id, a manual flag that defaults to
 * FALSE, and a creation timestamp. The shared USER_USERTAGS instance is the base for aliases and
 * join paths, and each alias, rename or path is a new table object with its own column fields.
 * Keys and indexes come from the schema's Keys and Indexes holders. users() and usertags() follow
 * the table's two references to Users and Usertags.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.UserUsertagsRecord;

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
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class UserUsertags extends TableImpl<UserUsertagsRecord> {

    private static final long serialVersionUID = 2056350315;

    /**
     * The reference instance of <code>user_usertags</code>
     */
    public static final UserUsertags USER_USERTAGS = new UserUsertags();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<UserUsertagsRecord> getRecordType() {
        return UserUsertagsRecord.class;
    }

    /**
     * The column <code>user_usertags.user_id</code>.
     */
    public final TableField<UserUsertagsRecord, Integer> USER_ID = createField("user_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>user_usertags.usertag_id</code>.
     */
    public final TableField<UserUsertagsRecord, Integer> USERTAG_ID = createField("usertag_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>user_usertags.manual</code>.
     */
    public final TableField<UserUsertagsRecord, Boolean> MANUAL = createField("manual", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false).defaultValue(org.jooq.impl.DSL.field("FALSE", org.jooq.impl.SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>user_usertags.created</code>.
     */
    public final TableField<UserUsertagsRecord, Timestamp> CREATED = createField("created", org.jooq.impl.SQLDataType.TIMESTAMP.precision(10).nullable(false), this, "");

    /**
     * Create a <code>user_usertags</code> table reference
     */
    public UserUsertags() {
        // A null aliased table makes this the table under its own name rather than an alias of
        // another table.
        this(DSL.name("user_usertags"), null);
    }

    /**
     * Create an aliased <code>user_usertags</code> table reference
     */
    public UserUsertags(String alias) {
        // An alias made through this public constructor always wraps the shared USER_USERTAGS
        // instance, so the table renders in SQL as user_usertags under the given alias.
        this(DSL.name(alias), USER_USERTAGS);
    }

    /**
     * Create an aliased <code>user_usertags</code> table reference
     */
    public UserUsertags(Name alias) {
        this(alias, USER_USERTAGS);
    }

    private UserUsertags(Name alias, Table<UserUsertagsRecord> aliased) {
        // The parameter array stays null because the table takes no parameters, unlike a
        // table-valued function.
        this(alias, aliased, null);
    }

    private UserUsertags(Name alias, Table<UserUsertagsRecord> aliased, Field<?>[] parameters) {
        // The schema argument is null here, and getSchema supplies Public.PUBLIC instead; the
        // table comment is empty.
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    public <O extends Record> UserUsertags(Table<O> child, ForeignKey<O, UserUsertagsRecord> key) {
        // Starts a join path: a table that references user_usertags can reach it along the given
        // foreign key, and USER_USERTAGS supplies the columns and keys.
        super(child, key, USER_USERTAGS);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Arrays.asList builds a new fixed-size list on each call, so callers cannot add or remove
        // entries through the returned list.
        return Arrays.<Index>asList(Indexes.PRIMARY_KEY_F3, Indexes.UUSERTAG_KEY, Indexes.UUUSERTAG_FKEY_INDEX_F);
    }

    @Override
    public UniqueKey<UserUsertagsRecord> getPrimaryKey() {
        // The primary key constraint; getKeys below returns it as the only unique key.
        return Keys.CONSTRAINT_F3;
    }

    @Override
    public List<UniqueKey<UserUsertagsRecord>> getKeys() {
        return Arrays.<UniqueKey<UserUsertagsRecord>>asList(Keys.CONSTRAINT_F3);
    }

    @Override
    public List<ForeignKey<UserUsertagsRecord, ?>> getReferences() {
        // The two outgoing foreign keys; users() and usertags() each build a join path over one of
        // them.
        return Arrays.<ForeignKey<UserUsertagsRecord, ?>>asList(Keys.UUUSER_FKEY, Keys.UUUSERTAG_FKEY);
    }

    public Users users() {
        // Each call returns a new Users reference whose columns are reached from this table
        // through UUUSER_FKEY.
        return new Users(this, Keys.UUUSER_FKEY);
    }

    public Usertags usertags() {
        return new Usertags(this, Keys.UUUSERTAG_FKEY);
    }

    @Override
    public UserUsertags as(String alias) {
        // Aliases this object rather than the shared instance, so aliasing an alias wraps that
        // alias.
        return new UserUsertags(DSL.name(alias), this);
    }

    @Override
    public UserUsertags as(Name alias) {
        return new UserUsertags(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public UserUsertags rename(String name) {
        // The null aliased table means the result is a separate table called name, not an alias of
        // user_usertags, though it keeps the same columns and keys.
        return new UserUsertags(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public UserUsertags rename(Name name) {
        return new UserUsertags(name, null);
    }
}
