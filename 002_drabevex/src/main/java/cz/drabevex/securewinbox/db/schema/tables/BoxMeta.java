/*
 * Gives jOOQ a typed model of the box_meta table, which links a box and a user through two foreign
 * keys and holds access flags, a visit time and a visit count for that pair of ids. The table has
 * no identity column, and CONSTRAINT_863A is both its primary key and its only unique key. The
 * methods boxes() and users() navigate the two keys. Every instance, whether the shared BOX_META,
 * an alias or a renamed copy, is built by one private constructor.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxMetaRecord;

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
 * The columns accessed, watched and watched_accesses default to FALSE, and visit_count defaults to
 * 0, so a new row that omits them starts unvisited and unwatched. The column last_visit is NOT
 * NULL with no declared default, so every insert must set it.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class BoxMeta extends TableImpl<BoxMetaRecord> {

    // A constant identifier that keeps serialized references to this table compatible.
    private static final long serialVersionUID = -476193274;

    /**
     * The reference instance of <code>public.box_meta</code>
     */
    public static final BoxMeta BOX_META = new BoxMeta();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<BoxMetaRecord> getRecordType() {
        return BoxMetaRecord.class;
    }

    /**
     * The column <code>public.box_meta.box_id</code>.
     */
    public final TableField<BoxMetaRecord, Integer> BOX_ID = createField("box_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.box_meta.user_id</code>.
     */
    public final TableField<BoxMetaRecord, Integer> USER_ID = createField("user_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.box_meta.accessed</code>.
     */
    public final TableField<BoxMetaRecord, Boolean> ACCESSED = createField("accessed", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false).defaultValue(org.jooq.impl.DSL.field("FALSE", org.jooq.impl.SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>public.box_meta.last_visit</code>.
     */
    public final TableField<BoxMetaRecord, Timestamp> LAST_VISIT = createField("last_visit", org.jooq.impl.SQLDataType.TIMESTAMP.precision(10).nullable(false), this, "");

    /**
     * The column <code>public.box_meta.visit_count</code>.
     */
    public final TableField<BoxMetaRecord, Integer> VISIT_COUNT = createField("visit_count", org.jooq.impl.SQLDataType.INTEGER.nullable(false).defaultValue(org.jooq.impl.DSL.field("0", org.jooq.impl.SQLDataType.INTEGER)), this, "");

    /**
     * The column <code>public.box_meta.watched</code>.
     */
    public final TableField<BoxMetaRecord, Boolean> WATCHED = createField("watched", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false).defaultValue(org.jooq.impl.DSL.field("FALSE", org.jooq.impl.SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>public.box_meta.watched_accesses</code>.
     */
    public final TableField<BoxMetaRecord, Boolean> WATCHED_ACCESSES = createField("watched_accesses", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false).defaultValue(org.jooq.impl.DSL.field("FALSE", org.jooq.impl.SQLDataType.BOOLEAN)), this, "");

    /**
     * Create a <code>public.box_meta</code> table reference
     */
    public BoxMeta() {
        this(DSL.name("box_meta"), null);
    }

    /**
     * Create an aliased <code>public.box_meta</code> table reference
     */
    public BoxMeta(String alias) {
        // Wraps the shared BOX_META, so SQL refers to box_meta under the alias.
        this(DSL.name(alias), BOX_META);
    }

    /**
     * Create an aliased <code>public.box_meta</code> table reference
     */
    public BoxMeta(Name alias) {
        this(alias, BOX_META);
    }

    private BoxMeta(Name alias, Table<BoxMetaRecord> aliased) {
        this(alias, aliased, null);
    }

    private BoxMeta(Name alias, Table<BoxMetaRecord> aliased, Field<?>[] parameters) {
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    // Makes box_meta the target of a navigation from child, joined over key.
    public <O extends Record> BoxMeta(Table<O> child, ForeignKey<O, BoxMetaRecord> key) {
        super(child, key, BOX_META);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Reports the primary-key index and the index for the user foreign key; no other index is
        // visible to jOOQ.
        return Arrays.<Index>asList(Indexes.PRIMARY_KEY_48, Indexes.BOX_META_USER_ID_FKEY_INDEX_4);
    }

    @Override
    public UniqueKey<BoxMetaRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_863A;
    }

    @Override
    public List<UniqueKey<BoxMetaRecord>> getKeys() {
        return Arrays.<UniqueKey<BoxMetaRecord>>asList(Keys.CONSTRAINT_863A);
    }

    @Override
    public List<ForeignKey<BoxMetaRecord, ?>> getReferences() {
        return Arrays.<ForeignKey<BoxMetaRecord, ?>>asList(Keys.BOX_META_BOX_ID_FKEY, Keys.BOX_META_USER_ID_FKEY);
    }

    public Boxes boxes() {
        // Reaches the box of this row over BOX_META_BOX_ID_FKEY as an implicit join.
        return new Boxes(this, Keys.BOX_META_BOX_ID_FKEY);
    }

    public Users users() {
        // Reaches the user of this row over BOX_META_USER_ID_FKEY, the counterpart of boxes().
        return new Users(this, Keys.BOX_META_USER_ID_FKEY);
    }

    @Override
    public BoxMeta as(String alias) {
        // Wraps this instance rather than BOX_META, so an alias of a renamed copy stays on the
        // renamed table.
        return new BoxMeta(DSL.name(alias), this);
    }

    @Override
    public BoxMeta as(Name alias) {
        return new BoxMeta(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public BoxMeta rename(String name) {
        // With no aliased table, the result is a plain table under the new name that keeps the
        // same columns and defaults.
        return new BoxMeta(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public BoxMeta rename(Name name) {
        return new BoxMeta(name, null);
    }
}
