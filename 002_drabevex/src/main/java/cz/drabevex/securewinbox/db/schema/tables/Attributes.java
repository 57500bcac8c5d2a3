/*
 * Gives jOOQ a typed model of the attributes table: its columns, its identity id, a single-column
 * primary key, two indexes and the foreign key to boxes. Code reaches it through the shared
 * ATTRIBUTES instance or through copies made by the alias constructors, as() and rename(), which
 * all end in one private constructor. The boxes() method lets a query follow ATTRBOX_FKEY to the
 * owning box.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.AttributesRecord;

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

/**
 * The columns box_id, name (up to 64 characters) and data are NOT NULL, while iv and value (up to
 * 16000 characters) may be null. The encrypted column is NOT NULL but declares a default of TRUE,
 * so an insert that leaves it out stores TRUE.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Attributes extends TableImpl<AttributesRecord> {

    // Kept constant so that a serialized reference to this table stays readable by this class.
    private static final long serialVersionUID = 324864420;

    /**
     * The reference instance of <code>public.attributes</code>
     */
    public static final Attributes ATTRIBUTES = new Attributes();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<AttributesRecord> getRecordType() {
        return AttributesRecord.class;
    }

    /**
     * The column <code>public.attributes.id</code>.
     */
    public final TableField<AttributesRecord, Integer> ID = createField("id", org.jooq.impl.SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.attributes.box_id</code>.
     */
    public final TableField<AttributesRecord, Integer> BOX_ID = createField("box_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.attributes.name</code>.
     */
    public final TableField<AttributesRecord, String> NAME = createField("name", org.jooq.impl.SQLDataType.VARCHAR(64).nullable(false), this, "");

    /**
     * The column <code>public.attributes.data</code>.
     */
    public final TableField<AttributesRecord, byte[]> DATA = createField("data", org.jooq.impl.SQLDataType.VARBINARY.nullable(false), this, "");

    /**
     * The column <code>public.attributes.iv</code>.
     */
    public final TableField<AttributesRecord, byte[]> IV = createField("iv", org.jooq.impl.SQLDataType.VARBINARY, this, "");

    /**
     * The column <code>public.attributes.encrypted</code>.
     */
    public final TableField<AttributesRecord, Boolean> ENCRYPTED = createField("encrypted", org.jooq.impl.SQLDataType.BOOLEAN.nullable(false).defaultValue(org.jooq.impl.DSL.field("TRUE", org.jooq.impl.SQLDataType.BOOLEAN)), this, "");

    /**
     * The column <code>public.attributes.value</code>.
     */
    public final TableField<AttributesRecord, String> VALUE = createField("value", org.jooq.impl.SQLDataType.VARCHAR(16000), this, "");

    /**
     * Create a <code>public.attributes</code> table reference
     */
    public Attributes() {
        this(DSL.name("attributes"), null);
    }

    /**
     * Create an aliased <code>public.attributes</code> table reference
     */
    public Attributes(String alias) {
        // The alias wraps the shared ATTRIBUTES, so the SQL names the attributes table under the
        // alias.
        this(DSL.name(alias), ATTRIBUTES);
    }

    /**
     * Create an aliased <code>public.attributes</code> table reference
     */
    public Attributes(Name alias) {
        this(alias, ATTRIBUTES);
    }

    private Attributes(Name alias, Table<AttributesRecord> aliased) {
        this(alias, aliased, null);
    }

    private Attributes(Name alias, Table<AttributesRecord> aliased, Field<?>[] parameters) {
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    // Target side of a navigation: child and key describe the join from another table into
    // attributes.
    public <O extends Record> Attributes(Table<O> child, ForeignKey<O, AttributesRecord> key) {
        super(child, key, ATTRIBUTES);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        return Arrays.<Index>asList(Indexes.PRIMARY_KEY_4, Indexes.ATNAME_KEY);
    }

    @Override
    public Identity<AttributesRecord, Integer> getIdentity() {
        return Keys.IDENTITY_ATTRIBUTES;
    }

    @Override
    public UniqueKey<AttributesRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_1;
    }

    @Override
    public List<UniqueKey<AttributesRecord>> getKeys() {
        // Only the primary key is listed, so although getIndexes reports ATNAME_KEY, jOOQ knows of
        // no other unique key for this table.
        return Arrays.<UniqueKey<AttributesRecord>>asList(Keys.CONSTRAINT_1);
    }

    @Override
    public List<ForeignKey<AttributesRecord, ?>> getReferences() {
        return Arrays.<ForeignKey<AttributesRecord, ?>>asList(Keys.ATTRBOX_FKEY);
    }

    public Boxes boxes() {
        // Returns a fresh Boxes joined from attributes through ATTRBOX_FKEY, for use as an
        // implicit join in a query.
        return new Boxes(this, Keys.ATTRBOX_FKEY);
    }

    @Override
    public Attributes as(String alias) {
        return new Attributes(DSL.name(alias), this);
    }

    @Override
    public Attributes as(Name alias) {
        // Wraps this instance, not ATTRIBUTES, so an alias of a renamed copy still points at the
        // renamed table.
        return new Attributes(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public Attributes rename(String name) {
        return new Attributes(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public Attributes rename(Name name) {
        // Gives a standalone table with the new name and the same columns, because the aliased
        // table passed along is null.
        return new Attributes(name, null);
    }
}
