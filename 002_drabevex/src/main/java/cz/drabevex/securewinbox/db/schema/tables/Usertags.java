/*
 * Describes the usertags table of the public schema to jOOQ. Its columns are an identity id, a
 * name of up to 255 characters, a description of up to 4000, an optional note of up to 32000,
 * integer domain and color values, and created and modified timestamps. Of these columns, note is
 * the only one declared nullable. getIdentity ties the auto-numbered id to Keys.IDENTITY_USERTAGS
 * so that jOOQ can read back the id the database assigns on insert. domains() follows the table's
 * single reference to Domains. Aliases, renames and join paths are new instances built around the
 * shared USERTAGS instance.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.UsertagsRecord;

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
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Usertags extends TableImpl<UsertagsRecord> {

    private static final long serialVersionUID = -1505630035;

    /**
     * The reference instance of <code>usertags</code>
     */
    public static final Usertags USERTAGS = new Usertags();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<UsertagsRecord> getRecordType() {
        return UsertagsRecord.class;
    }

    /**
     * The column <code>usertags.id</code>.
     */
    public final TableField<UsertagsRecord, Integer> ID = createField("id", org.jooq.impl.SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>usertags.name</code>.
     */
    public final TableField<UsertagsRecord, String> NAME = createField("name", org.jooq.impl.SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>usertags.description</code>.
     */
    public final TableField<UsertagsRecord, String> DESCRIPTION = createField("description", org.jooq.impl.SQLDataType.VARCHAR(4000).nullable(false), this, "");

    /**
     * The column <code>usertags.note</code>.
     */
    public final TableField<UsertagsRecord, String> NOTE = createField("note", org.jooq.impl.SQLDataType.VARCHAR(32000), this, "");

    /**
     * The column <code>usertags.domain</code>.
     */
    public final TableField<UsertagsRecord, Integer> DOMAIN = createField("domain", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>usertags.color</code>.
     */
    public final TableField<UsertagsRecord, Integer> COLOR = createField("color", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>usertags.created</code>.
     */
    public final TableField<UsertagsRecord, Timestamp> CREATED = createField("created", org.jooq.impl.SQLDataType.TIMESTAMP.precision(10).nullable(false), this, "");

    /**
     * The column <code>usertags.modified</code>.
     */
    public final TableField<UsertagsRecord, Timestamp> MODIFIED = createField("modified", org.jooq.impl.SQLDataType.TIMESTAMP.precision(10).nullable(false), this, "");

    /**
     * Create a <code>usertags</code> table reference
     */
    public Usertags() {
        // A null aliased table means this object stands for usertags under its real name and is
        // not an alias.
        this(DSL.name("usertags"), null);
    }

    /**
     * Create an aliased <code>usertags</code> table reference
     */
    public Usertags(String alias) {
        // An alias made through this public constructor wraps the shared USERTAGS instance, so its
        // fields render as qualified by the alias name.
        this(DSL.name(alias), USERTAGS);
    }

    /**
     * Create an aliased <code>usertags</code> table reference
     */
    public Usertags(Name alias) {
        this(alias, USERTAGS);
    }

    private Usertags(Name alias, Table<UsertagsRecord> aliased) {
        // The parameter array is null because usertags is a plain table and takes no arguments.
        this(alias, aliased, null);
    }

    private Usertags(Name alias, Table<UsertagsRecord> aliased, Field<?>[] parameters) {
        // The schema is left null here, and getSchema returns Public.PUBLIC instead; the comment
        // is empty.
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    public <O extends Record> Usertags(Table<O> child, ForeignKey<O, UsertagsRecord> key) {
        // Starts a join path: a table such as UserUsertags uses this constructor in usertags() to
        // reach usertags through its foreign key.
        super(child, key, USERTAGS);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Returns a new fixed-size list on each call, holding the primary key index and the index
        // for the domain foreign key.
        return Arrays.<Index>asList(Indexes.PRIMARY_KEY_B, Indexes.UTDOMAIN_FKEY_INDEX_B);
    }

    @Override
    public Identity<UsertagsRecord, Integer> getIdentity() {
        // Marks id as database-filled, matching the identity(true) flag on the ID field, so jOOQ
        // can read back the generated value after an insert.
        return Keys.IDENTITY_USERTAGS;
    }

    @Override
    public UniqueKey<UsertagsRecord> getPrimaryKey() {
        // The primary key is also the only entry in getKeys, so usertags declares no further
        // unique constraints here.
        return Keys.CONSTRAINT_F;
    }

    @Override
    public List<UniqueKey<UsertagsRecord>> getKeys() {
        return Arrays.<UniqueKey<UsertagsRecord>>asList(Keys.CONSTRAINT_F);
    }

    @Override
    public List<ForeignKey<UsertagsRecord, ?>> getReferences() {
        // The table's only outgoing reference, UTDOMAIN_FKEY, which domains() uses to build its
        // join path.
        return Arrays.<ForeignKey<UsertagsRecord, ?>>asList(Keys.UTDOMAIN_FKEY);
    }

    public Domains domains() {
        // Returns a new Domains reference on each call, joined from this usertags object (or its
        // alias) along UTDOMAIN_FKEY.
        return new Domains(this, Keys.UTDOMAIN_FKEY);
    }

    @Override
    public Usertags as(String alias) {
        // Wraps this object rather than USERTAGS, so an alias of an alias stays tied to the object
        // it was made from.
        return new Usertags(DSL.name(alias), this);
    }

    @Override
    public Usertags as(Name alias) {
        return new Usertags(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public Usertags rename(String name) {
        // A null aliased table gives a separate table called name, with the same columns and keys,
        // instead of an alias.
        return new Usertags(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public Usertags rename(Name name) {
        return new Usertags(name, null);
    }
}
