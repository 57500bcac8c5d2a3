/*
 * Describes the table public.messages to jOOQ. Each row has a database-generated id, a required
 * user_id and an integer type. It also has a non-null created timestamp, an optional subject of up
 * to 255 characters and an optional body of up to 1000000 characters. The only foreign key,
 * MESSAGES_USER_ID_FKEY, leads to users, and users() turns it into a join path. Aliases wrap the
 * static reference instance and get their own column objects. There is no column default, so
 * inserts must supply user_id, type and created.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.MessagesRecord;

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
public class Messages extends TableImpl<MessagesRecord> {

    private static final long serialVersionUID = -202323621;

    /**
     * The reference instance of <code>public.messages</code>
     */
    public static final Messages MESSAGES = new Messages();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<MessagesRecord> getRecordType() {
        // Rows fetched from messages or from its aliases become MessagesRecord objects.
        return MessagesRecord.class;
    }

    /**
     * The column <code>public.messages.id</code>.
     */
    public final TableField<MessagesRecord, Integer> ID = createField("id", org.jooq.impl.SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.messages.user_id</code>.
     */
    public final TableField<MessagesRecord, Integer> USER_ID = createField("user_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.messages.type</code>.
     */
    public final TableField<MessagesRecord, Integer> TYPE = createField("type", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.messages.created</code>.
     */
    public final TableField<MessagesRecord, java.sql.Timestamp> CREATED = createField("created", org.jooq.impl.SQLDataType.TIMESTAMP.precision(10).nullable(false), this, "");

    /**
     * The column <code>public.messages.subject</code>.
     */
    public final TableField<MessagesRecord, String> SUBJECT = createField("subject", org.jooq.impl.SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.messages.body</code>.
     */
    public final TableField<MessagesRecord, String> BODY = createField("body", org.jooq.impl.SQLDataType.VARCHAR(1000000), this, "");

    /**
     * Create a <code>public.messages</code> table reference
     */
    public Messages() {
        // A null aliased table marks the plain table. MESSAGES is built this way when the class
        // loads.
        this(DSL.name("messages"), null);
    }

    /**
     * Create an aliased <code>public.messages</code> table reference
     */
    public Messages(String alias) {
        // The alias refers back to MESSAGES. For example, new Messages("m") renders its columns as
        // "m"."subject".
        this(DSL.name(alias), MESSAGES);
    }

    /**
     * Create an aliased <code>public.messages</code> table reference
     */
    public Messages(Name alias) {
        this(alias, MESSAGES);
    }

    private Messages(Name alias, Table<MessagesRecord> aliased) {
        this(alias, aliased, null);
    }

    private Messages(Name alias, Table<MessagesRecord> aliased, Field<?>[] parameters) {
        // The schema argument is null, and getSchema supplies public instead.
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    public <O extends Record> Messages(Table<O> child, ForeignKey<O, MessagesRecord> key) {
        // Entry point for join paths that reach messages from a referencing table through the
        // given key.
        super(child, key, MESSAGES);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Two indexes are declared. MUSERID_TYPE_SUBJECT_KEY is not among the unique keys below,
        // so jOOQ does not treat it as one.
        return Arrays.<Index>asList(Indexes.PRIMARY_KEY_E4, Indexes.MUSERID_TYPE_SUBJECT_KEY);
    }

    @Override
    public Identity<MessagesRecord, Integer> getIdentity() {
        // Marks id as generated by the database, so jOOQ can read the new id back into the record
        // after an insert.
        return Keys.IDENTITY_MESSAGES;
    }

    @Override
    public UniqueKey<MessagesRecord> getPrimaryKey() {
        // Record store, update, delete and refresh use this key to find a message row.
        return Keys.CONSTRAINT_E4;
    }

    @Override
    public List<UniqueKey<MessagesRecord>> getKeys() {
        // The primary key is the only unique key declared for this table.
        return Arrays.<UniqueKey<MessagesRecord>>asList(Keys.CONSTRAINT_E4);
    }

    @Override
    public List<ForeignKey<MessagesRecord, ?>> getReferences() {
        // MESSAGES_USER_ID_FKEY is the single reference, so a join-on-key to users has exactly one
        // key to use.
        return Arrays.<ForeignKey<MessagesRecord, ?>>asList(Keys.MESSAGES_USER_ID_FKEY);
    }

    public Users users() {
        // Returns a new Users path rooted at this instance. Selecting a Users column through it
        // makes jOOQ join on MESSAGES_USER_ID_FKEY by itself.
        return new Users(this, Keys.MESSAGES_USER_ID_FKEY);
    }

    @Override
    public Messages as(String alias) {
        // Wraps this instance, so aliasing an alias nests it.
        return new Messages(DSL.name(alias), this);
    }

    @Override
    public Messages as(Name alias) {
        return new Messages(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public Messages rename(String name) {
        // Gives an unaliased table under the new name, with the same columns, keys and reference.
        return new Messages(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public Messages rename(Name name) {
        return new Messages(name, null);
    }
}
