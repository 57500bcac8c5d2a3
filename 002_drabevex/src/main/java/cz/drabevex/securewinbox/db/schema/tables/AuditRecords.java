/*
 * Models the audit_records table for jOOQ, with a BIGINT identity id, so that both the key and
 * getIdentity use Long, a primary key and two indexes. Unlike the other tables, it declares no
 * foreign key and offers no navigation method, so its owner_id, box_id and record_id columns are
 * plain nullable integers that queries must join by hand. Instances come from the shared
 * AUDIT_RECORDS or from the alias and rename paths, which all end in one private constructor.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Indexes;
import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.AuditRecordsRecord;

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
 * The columns timestamp, source and client (each up to 20 characters), username (255), action (50)
 * and description (4000) are all NOT NULL, so every insert must supply them. The column
 * agent_config allows up to 200 characters and declares a NULL default.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AuditRecords extends TableImpl<AuditRecordsRecord> {

    // A fixed identifier, so that serialized references to this table remain compatible with the
    // class.
    private static final long serialVersionUID = -454061852;

    /**
     * The reference instance of <code>public.audit_records</code>
     */
    public static final AuditRecords AUDIT_RECORDS = new AuditRecords();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<AuditRecordsRecord> getRecordType() {
        return AuditRecordsRecord.class;
    }

    /**
     * The column <code>public.audit_records.id</code>.
     */
    public final TableField<AuditRecordsRecord, Long> ID = createField("id", org.jooq.impl.SQLDataType.BIGINT.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.audit_records.timestamp</code>.
     */
    public final TableField<AuditRecordsRecord, Timestamp> TIMESTAMP = createField("timestamp", org.jooq.impl.SQLDataType.TIMESTAMP.precision(10).nullable(false), this, "");

    /**
     * The column <code>public.audit_records.source</code>.
     */
    public final TableField<AuditRecordsRecord, String> SOURCE = createField("source", org.jooq.impl.SQLDataType.VARCHAR(20).nullable(false), this, "");

    /**
     * The column <code>public.audit_records.client</code>.
     */
    public final TableField<AuditRecordsRecord, String> CLIENT = createField("client", org.jooq.impl.SQLDataType.VARCHAR(20).nullable(false), this, "");

    /**
     * The column <code>public.audit_records.username</code>.
     */
    public final TableField<AuditRecordsRecord, String> USERNAME = createField("username", org.jooq.impl.SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.audit_records.action</code>.
     */
    public final TableField<AuditRecordsRecord, String> ACTION = createField("action", org.jooq.impl.SQLDataType.VARCHAR(50).nullable(false), this, "");

    /**
     * The column <code>public.audit_records.description</code>.
     */
    public final TableField<AuditRecordsRecord, String> DESCRIPTION = createField("description", org.jooq.impl.SQLDataType.VARCHAR(4000).nullable(false), this, "");

    /**
     * The column <code>public.audit_records.owner_id</code>.
     */
    public final TableField<AuditRecordsRecord, Integer> OWNER_ID = createField("owner_id", org.jooq.impl.SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.audit_records.box_id</code>.
     */
    public final TableField<AuditRecordsRecord, Integer> BOX_ID = createField("box_id", org.jooq.impl.SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.audit_records.record_id</code>.
     */
    public final TableField<AuditRecordsRecord, Integer> RECORD_ID = createField("record_id", org.jooq.impl.SQLDataType.INTEGER, this, "");

    /**
     * The column <code>public.audit_records.agent_config</code>.
     */
    public final TableField<AuditRecordsRecord, String> AGENT_CONFIG = createField("agent_config", org.jooq.impl.SQLDataType.VARCHAR(200).defaultValue(org.jooq.impl.DSL.field("NULL", org.jooq.impl.SQLDataType.VARCHAR)), this, "");

    /**
     * Create a <code>public.audit_records</code> table reference
     */
    public AuditRecords() {
        this(DSL.name("audit_records"), null);
    }

    /**
     * Create an aliased <code>public.audit_records</code> table reference
     */
    public AuditRecords(String alias) {
        // Aliases wrap the shared AUDIT_RECORDS, so SQL reads audit_records under the alias name.
        this(DSL.name(alias), AUDIT_RECORDS);
    }

    /**
     * Create an aliased <code>public.audit_records</code> table reference
     */
    public AuditRecords(Name alias) {
        this(alias, AUDIT_RECORDS);
    }

    private AuditRecords(Name alias, Table<AuditRecordsRecord> aliased) {
        this(alias, aliased, null);
    }

    private AuditRecords(Name alias, Table<AuditRecordsRecord> aliased, Field<?>[] parameters) {
        super(alias, null, aliased, parameters, DSL.comment(""));
    }

    // Lets this table be the destination of a navigation; child and key define the join, even
    // though no key declared here points back.
    public <O extends Record> AuditRecords(Table<O> child, ForeignKey<O, AuditRecordsRecord> key) {
        super(child, key, AUDIT_RECORDS);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Reports the primary-key index together with IDX_AUDIT_RECORDS_ID_DESC; jOOQ sees only
        // these two.
        return Arrays.<Index>asList(Indexes.PRIMARY_KEY_96D, Indexes.IDX_AUDIT_RECORDS_ID_DESC);
    }

    @Override
    public Identity<AuditRecordsRecord, Long> getIdentity() {
        // The identity has type Long to match the BIGINT id column; with an Integer type, records
        // could not carry the generated value.
        return Keys.IDENTITY_AUDIT_RECORDS;
    }

    @Override
    public UniqueKey<AuditRecordsRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_3B;
    }

    @Override
    public List<UniqueKey<AuditRecordsRecord>> getKeys() {
        // Only the primary key is unique, and no getReferences override follows, so the inherited
        // version decides the reported foreign keys.
        return Arrays.<UniqueKey<AuditRecordsRecord>>asList(Keys.CONSTRAINT_3B);
    }

    @Override
    public AuditRecords as(String alias) {
        // Wraps this instance, so aliasing a renamed table keeps the renamed name underneath the
        // alias.
        return new AuditRecords(DSL.name(alias), this);
    }

    @Override
    public AuditRecords as(Name alias) {
        return new AuditRecords(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public AuditRecords rename(String name) {
        // A null aliased table yields a plain table under the new name that shares these column
        // definitions.
        return new AuditRecords(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public AuditRecords rename(Name name) {
        return new AuditRecords(name, null);
    }
}
