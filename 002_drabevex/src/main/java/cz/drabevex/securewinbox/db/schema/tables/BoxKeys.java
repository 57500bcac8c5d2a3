/*
 * Models the box_keys table for jOOQ, with two foreign keys, one to boxes and one to users,
 * exposed as the navigations boxes() and users(). The table has no identity column, so new rows
 * must supply their own key values; CONSTRAINT_86 is the primary key and CONSTRAINT_863 a further
 * unique key. The shared BOX_KEYS instance and the aliased or renamed copies all pass through one
 * private constructor into TableImpl.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxKeysRecord;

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

/**
 * The columns box_id, user_id and created are NOT NULL, while key holds up to 32000 characters and
 * may be null.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class BoxKeys extends TableImpl<BoxKeysRecord> {

    // Held constant so that serialized table references stay readable by this class.
    private static final long serialVersionUID = -1946801956;

    /**
     * The reference instance of <code>public.box_keys</code>
     */
    public static final BoxKeys BOX_KEYS = new BoxKeys();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<BoxKeysRecord> getRecordType() {
        return BoxKeysRecord.class;
    }

    /**
     * The column <code>public.box_keys.box_id</code>.
     */
    public final TableField<BoxKeysRecord, Integer> BOX_ID = createField("box_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.box_keys.user_id</code>.
     */
    public final TableField<BoxKeysRecord, Integer> USER_ID = createField("user_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.box_keys.key</code>.
     */
    public final TableField<BoxKeysRecord, String> KEY = createField("key", org.jooq.impl.SQLDataType.VARCHAR(32000), this, "");

    /**
     * The column <code>public.box_keys.created</code>.
     */
    public final TableField<BoxKeysRecord, Timestamp> CREATED = createField("created", org.jooq.impl.SQLDataType.TIMESTAMP.precision(10).nullable(false), this, "");

    /**
     * Create a <code>public.box_keys</code> table reference
     */
    public BoxKeys() {
        this(DSL.name("box_keys"), null);
    }

    /**
     * Create an aliased <code>public.box_keys</code> table reference
     */
    public BoxKeys(String alias) {
        // Aliases always wrap the shared BOX_KEYS, so the SQL reads box_keys under the alias.
        this(DSL.name(alias), BOX_KEYS);
    }

    /**
     * Create an aliased <code>public.box_keys</code> table reference
     */
    public BoxKeys(Name alias) {
        this(alias, BOX_KEYS);
    }

    private BoxKeys(Name alias, Table<BoxKeysRecord> aliased) {
        this(alias, aliased, null);
    }

    private BoxKeys(Name alias, Table<BoxKeysRecord> aliased, Field<?>[] parameters) {
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    public <O extends Record> BoxKeys(Table<O> child, ForeignKey<O, BoxKeysRecord> key) {
        super(child, key, BOX_KEYS);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Four indexes are reported, among them an index for each unique constraint and one for
        // the user foreign key.
        return Arrays.<Index>asList(Indexes.CONSTRAINT_863_INDEX_F, Indexes.PRIMARY_KEY_FE3, Indexes.BKUSER_FKEY_INDEX_8, Indexes.BKUSER_ID_KEY);
    }

    @Override
    public UniqueKey<BoxKeysRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_86;
    }

    @Override
    public List<UniqueKey<BoxKeysRecord>> getKeys() {
        // Both unique keys are listed, primary first, so jOOQ accepts either as identifying a row.
        return Arrays.<UniqueKey<BoxKeysRecord>>asList(Keys.CONSTRAINT_86, Keys.CONSTRAINT_863);
    }

    @Override
    public List<ForeignKey<BoxKeysRecord, ?>> getReferences() {
        return Arrays.<ForeignKey<BoxKeysRecord, ?>>asList(Keys.BKBOX_FKEY, Keys.BKUSER_FKEY);
    }

    public Boxes boxes() {
        // Follows BKBOX_FKEY from box_keys to the box it belongs to, returning a new Boxes each
        // time.
        return new Boxes(this, Keys.BKBOX_FKEY);
    }

    public Users users() {
        // Follows BKUSER_FKEY to the user of the row, returning a new Users each time.
        return new Users(this, Keys.BKUSER_FKEY);
    }

    @Override
    public BoxKeys as(String alias) {
        // Wraps this instance, so aliasing a renamed table keeps that rename.
        return new BoxKeys(DSL.name(alias), this);
    }

    @Override
    public BoxKeys as(Name alias) {
        return new BoxKeys(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public BoxKeys rename(String name) {
        // A null aliased table gives a standalone table under the new name.
        return new BoxKeys(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public BoxKeys rename(Name name) {
        return new BoxKeys(name, null);
    }
}
