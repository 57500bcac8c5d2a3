/*
 * Maps public.attachments for jOOQ. It has a sequence-defaulted id reported as identity, a
 * non-null box_id, binary content in a nullable BLOB read into byte[], and a non-null created
 * timestamp with no default. Two further columns, name (255 characters) and attribute_name (64),
 * are also non-null. Because data is a byte[] column, fetching whole records loads the full
 * content into memory, and selecting only the other columns avoids that. The unique key
 * ATBOXNAME_KEY and the foreign key ATBOX_FKEY sit beside the primary key CONSTRAINT_D.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.AttachmentsRecord;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Attachments extends TableImpl<AttachmentsRecord> {

    // Kept constant so that serialized references to this table stay readable.
    private static final long serialVersionUID = 1882472626;

    /**
     * The reference instance of <code>public.attachments</code>
     */
    public static final Attachments ATTACHMENTS = new Attachments();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<AttachmentsRecord> getRecordType() {
        // Rows fetched from this table arrive as AttachmentsRecord instances.
        return AttachmentsRecord.class;
    }

    /**
     * The column <code>public.attachments.id</code>.
     */
    public final TableField<AttachmentsRecord, Integer> ID = createField("id", org.jooq.impl.SQLDataType.INTEGER.nullable(false).defaultValue(org.jooq.impl.DSL.field("(NEXT VALUE FOR PUBLIC.SYSTEM_SEQUENCE_4F933C99_66DB_49DE_B739_4E6A9A4FB949)", org.jooq.impl.SQLDataType.INTEGER)), this, "");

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
    public final TableField<AttachmentsRecord, Timestamp> CREATED = createField("created", org.jooq.impl.SQLDataType.TIMESTAMP.nullable(false), this, "");

    /**
     * The column <code>public.attachments.name</code>.
     */
    public final TableField<AttachmentsRecord, String> NAME = createField("name", org.jooq.impl.SQLDataType.VARCHAR.length(255).nullable(false), this, "");

    /**
     * The column <code>public.attachments.attribute_name</code>.
     */
    public final TableField<AttachmentsRecord, String> ATTRIBUTE_NAME = createField("attribute_name", org.jooq.impl.SQLDataType.VARCHAR.length(64).nullable(false), this, "");

    /**
     * Create a <code>public.attachments</code> table reference
     */
    public Attachments() {
        // Builds the unaliased reference that the shared ATTACHMENTS constant holds.
        this("attachments", null);
    }

    /**
     * Create an aliased <code>public.attachments</code> table reference
     */
    public Attachments(String alias) {
        // For example, new Attachments("at") renders attachments with the alias "at", and its
        // column fields are qualified by that alias.
        this(alias, ATTACHMENTS);
    }

    private Attachments(String alias, Table<AttachmentsRecord> aliased) {
        this(alias, aliased, null);
    }

    private Attachments(String alias, Table<AttachmentsRecord> aliased, Field<?>[] parameters) {
        // Null parameters make this a plain table rather than a table-valued function, and the
        // comment argument is left empty.
        super(alias, null, aliased, parameters, "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Identity<AttachmentsRecord, Integer> getIdentity() {
        // After inserting a record with id unset, jOOQ uses this identity to copy the sequence
        // value back into it.
        return Keys.IDENTITY_ATTACHMENTS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UniqueKey<AttachmentsRecord> getPrimaryKey() {
        // Record updates and deletes locate their row by CONSTRAINT_D.
        return Keys.CONSTRAINT_D;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UniqueKey<AttachmentsRecord>> getKeys() {
        // ATBOXNAME_KEY adds a second uniqueness rule that the database checks on every insert or
        // update.
        return Arrays.<UniqueKey<AttachmentsRecord>>asList(Keys.CONSTRAINT_D, Keys.ATBOXNAME_KEY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ForeignKey<AttachmentsRecord, ?>> getReferences() {
        // ATBOX_FKEY is the table's only foreign key.
        return Arrays.<ForeignKey<AttachmentsRecord, ?>>asList(Keys.ATBOX_FKEY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Attachments as(String alias) {
        // Each call returns a fresh aliased instance; the receiver is not modified.
        return new Attachments(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public Attachments rename(String name) {
        // Passing null as the aliased table makes the copy a distinct table of the new name, with
        // these six columns.
        return new Attachments(name, null);
    }
}
