/*
 * Maps public.acls for jOOQ, linking the columns box_id and user_id with three integer rights
 * values. The columns rights, inherited_rights and effective_rights may be null and default to 0
 * when omitted from an insert. The columns box_id, user_id, created and modified are non-null. The
 * two timestamps have no database default, so an insert that leaves them unset breaks the not-null
 * constraint. No identity is declared here, unlike Accounts, so key values come from what the
 * caller sets on an AclsRecord.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.AclsRecord;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Acls extends TableImpl<AclsRecord> {

    // Kept constant for serialization compatibility, like the other table classes.
    private static final long serialVersionUID = -1222214195;

    /**
     * The reference instance of <code>public.acls</code>
     */
    public static final Acls ACLS = new Acls();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<AclsRecord> getRecordType() {
        // Tells jOOQ which class to instantiate for fetched rows, so selects on this table yield
        // AclsRecord objects.
        return AclsRecord.class;
    }

    /**
     * The column <code>public.acls.box_id</code>.
     */
    public final TableField<AclsRecord, Integer> BOX_ID = createField("box_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.acls.user_id</code>.
     */
    public final TableField<AclsRecord, Integer> USER_ID = createField("user_id", org.jooq.impl.SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.acls.rights</code>.
     */
    public final TableField<AclsRecord, Integer> RIGHTS = createField("rights", org.jooq.impl.SQLDataType.INTEGER.defaultValue(org.jooq.impl.DSL.field("0", org.jooq.impl.SQLDataType.INTEGER)), this, "");

    /**
     * The column <code>public.acls.inherited_rights</code>.
     */
    public final TableField<AclsRecord, Integer> INHERITED_RIGHTS = createField("inherited_rights", org.jooq.impl.SQLDataType.INTEGER.defaultValue(org.jooq.impl.DSL.field("0", org.jooq.impl.SQLDataType.INTEGER)), this, "");

    /**
     * The column <code>public.acls.effective_rights</code>.
     */
    public final TableField<AclsRecord, Integer> EFFECTIVE_RIGHTS = createField("effective_rights", org.jooq.impl.SQLDataType.INTEGER.defaultValue(org.jooq.impl.DSL.field("0", org.jooq.impl.SQLDataType.INTEGER)), this, "");

    /**
     * The column <code>public.acls.created</code>.
     */
    public final TableField<AclsRecord, Timestamp> CREATED = createField("created", org.jooq.impl.SQLDataType.TIMESTAMP.nullable(false), this, "");

    /**
     * The column <code>public.acls.modified</code>.
     */
    public final TableField<AclsRecord, Timestamp> MODIFIED = createField("modified", org.jooq.impl.SQLDataType.TIMESTAMP.nullable(false), this, "");

    /**
     * Create a <code>public.acls</code> table reference
     */
    public Acls() {
        this("acls", null);
    }

    /**
     * Create an aliased <code>public.acls</code> table reference
     */
    public Acls(String alias) {
        // This constructor points every alias it makes back to the shared ACLS instance, so the
        // underlying table name is always acls.
        this(alias, ACLS);
    }

    private Acls(String alias, Table<AclsRecord> aliased) {
        this(alias, aliased, null);
    }

    private Acls(String alias, Table<AclsRecord> aliased, Field<?>[] parameters) {
        // The null parameters mark this as a plain table rather than a table-valued function, and
        // the last argument is an empty table comment.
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
    public UniqueKey<AclsRecord> getPrimaryKey() {
        // CONSTRAINT_2 is the primary key and also the first entry of getKeys.
        return Keys.CONSTRAINT_2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UniqueKey<AclsRecord>> getKeys() {
        // Lists the primary key and a second unique key, CONSTRAINT_2D; the columns each one
        // covers are defined in Keys.
        return Arrays.<UniqueKey<AclsRecord>>asList(Keys.CONSTRAINT_2, Keys.CONSTRAINT_2D);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ForeignKey<AclsRecord, ?>> getReferences() {
        // Two outgoing foreign keys, ACLBOX_FKEY and then ACLUSER_FKEY. jOOQ uses them when
        // navigating from an AclsRecord to the rows it references.
        return Arrays.<ForeignKey<AclsRecord, ?>>asList(Keys.ACLBOX_FKEY, Keys.ACLUSER_FKEY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Acls as(String alias) {
        return new Acls(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public Acls rename(String name) {
        // The renamed copy keeps these seven columns but addresses a table of the new name.
        return new Acls(name, null);
    }
}
