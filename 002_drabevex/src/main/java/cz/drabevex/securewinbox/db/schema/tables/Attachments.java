/*
 * Describes the attachments table to jOOQ so that queries can name its columns with checked types,
 * and so the library knows its identity column, its primary and unique keys, its indexes and its
 * foreign key to boxes. Callers use the shared ATTACHMENTS instance or derive copies from it
 * through the alias constructors, as() or rename(), all of which reach one private constructor
 * that passes the name and the aliased table to TableImpl. The boxes() method builds a path to the
 * boxes table for implicit joins.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.AttachmentsRecord;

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

/**
 * Columns are instance fields that createField registers with this table in declaration order, so
 * each alias or renamed copy owns its own set. The columns box_id, created, name and
 * attribute_name are declared NOT NULL; data, iv and checksum may hold null; and id is the
 * identity column.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Attachments extends TableImpl<AttachmentsRecord> {

    // TableImpl is serializable, and a fixed value lets a serialized table reference be read back
    // by this same class.
    private static final long serialVersionUID = 1269281718;

    /**
     * The reference instance of <code>public.attachments</code>
     */
    public static final Attachments ATTACHMENTS = new Attachments();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<AttachmentsRecord> getRecordType() {
        return AttachmentsRecord.class;
    }

    /**
     * The column <code>public.attachments.id</code>.
     */
    public final TableField<AttachmentsRecord, Integer> ID = createField("id", org.jooq.impl.SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.attachments.box_id</code>.
     */
    public final TableField<AttachmentsRecord, Integer> BOX_ID = createField("box_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.attachments.data</code>.
     */
    public final TableField<AttachmentsRecord, byte[]> DATA = createField("data", org.jooq.impl.SQLDataType.BLOB, this, "");

    /**
     * The column <code>public.attachments.created</code>.
     */
    public final TableField<AttachmentsRecord, Timestamp> CREATED = createField("created", org.jooq.impl.SQLDataType.TIMESTAMP.precision(10).nullable(false), this, "");

    /**
     * The column <code>public.attachments.name</code>.
     */
    public final TableField<AttachmentsRecord, String> NAME = createField("name", org.jooq.impl.SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.attachments.attribute_name</code>.
     */
    public final TableField<AttachmentsRecord, String> ATTRIBUTE_NAME = createField("attribute_name", org.jooq.impl.SQLDataType.VARCHAR(64).nullable(false), this, "");

    /**
     * The column <code>public.attachments.iv</code>.
     */
    public final TableField<AttachmentsRecord, byte[]> IV = createField("iv", org.jooq.impl.SQLDataType.VARBINARY, this, "");

    /**
     * The column <code>public.attachments.checksum</code>.
     */
    public final TableField<AttachmentsRecord, byte[]> CHECKSUM = createField("checksum", org.jooq.impl.SQLDataType.VARBINARY, this, "");

    /**
     * Create a <code>public.attachments</code> table reference
     */
    public Attachments() {
        this(DSL.name("attachments"), null);
    }

    /**
     * Create an aliased <code>public.attachments</code> table reference
     */
    public Attachments(String alias) {
        // String and Name aliases both wrap the shared ATTACHMENTS, so SQL refers to the
        // attachments table under the given alias, whichever instance the caller started from.
        this(DSL.name(alias), ATTACHMENTS);
    }

    /**
     * Create an aliased <code>public.attachments</code> table reference
     */
    public Attachments(Name alias) {
        this(alias, ATTACHMENTS);
    }

    private Attachments(Name alias, Table<AttachmentsRecord> aliased) {
        this(alias, aliased, null);
    }

    private Attachments(Name alias, Table<AttachmentsRecord> aliased, Field<?>[] parameters) {
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    // Builds this table as the target of a navigation from child over key; navigation methods such
    // as boxes() call the matching constructor of the target table in this way.
    public <O extends Record> Attachments(Table<O> child, ForeignKey<O, AttachmentsRecord> key) {
        super(child, key, ATTACHMENTS);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        return Arrays.<Index>asList(Indexes.PRIMARY_KEY_DF, Indexes.ATBOXNAME_KEY_INDEX_D);
    }

    @Override
    public Identity<AttachmentsRecord, Integer> getIdentity() {
        return Keys.IDENTITY_ATTACHMENTS;
    }

    @Override
    public UniqueKey<AttachmentsRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_D;
    }

    @Override
    public List<UniqueKey<AttachmentsRecord>> getKeys() {
        // The primary key comes first and ATBOXNAME_KEY second, so jOOQ treats both as unique keys
        // of this table.
        return Arrays.<UniqueKey<AttachmentsRecord>>asList(Keys.CONSTRAINT_D, Keys.ATBOXNAME_KEY);
    }

    @Override
    public List<ForeignKey<AttachmentsRecord, ?>> getReferences() {
        return Arrays.<ForeignKey<AttachmentsRecord, ?>>asList(Keys.ATBOX_FKEY);
    }

    public Boxes boxes() {
        // Each call returns a new Boxes that is reached from attachments over ATBOX_FKEY, so a
        // select can read box columns without spelling out the join.
        return new Boxes(this, Keys.ATBOX_FKEY);
    }

    @Override
    public Attachments as(String alias) {
        // Unlike the public alias constructors, as() wraps this instance rather than ATTACHMENTS,
        // so aliasing a renamed table keeps the renamed table underneath.
        return new Attachments(DSL.name(alias), this);
    }

    @Override
    public Attachments as(Name alias) {
        return new Attachments(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public Attachments rename(String name) {
        // Passing null as the aliased table makes the result a plain table under the new name with
        // the same columns, not an alias of attachments.
        return new Attachments(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public Attachments rename(Name name) {
        return new Attachments(name, null);
    }
}
