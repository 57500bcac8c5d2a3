/*
 * Describes the PUBLIC.audit_records table to jOOQ, with typed column handles for queries and the
 * record class for fetched rows. The id is a non-null bigint whose default draws the next value
 * from a database sequence. The timestamp, source, client, username, action and description
 * columns are required, and the text columns have lengths of 20, 20, 255, 50 and 255 characters in
 * that order. Only owner_id and box_id are nullable. Unlike the other tables in this package,
 * getReferences is not overridden, so no foreign keys are declared for those two ids here.
 */
package cz.drabevex.securewinbox.db.schema.tables;

import cz.drabevex.securewinbox.db.schema.Keys;
import cz.drabevex.securewinbox.db.schema.Public;
import cz.drabevex.securewinbox.db.schema.tables.records.AuditRecordsRecord;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.jooq.Field;
import org.jooq.Identity;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AuditRecords extends TableImpl<AuditRecordsRecord> {

	private static final long serialVersionUID = -1072338467;

	/**
	 * The reference instance of <code>PUBLIC.audit_records</code>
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
	 * The column <code>PUBLIC.audit_records.id</code>.
	 */
	public final TableField<AuditRecordsRecord, Long> ID = createField("id", SQLDataType.BIGINT.nullable(false).defaultValue(DSL.field("(NEXT VALUE FOR PUBLIC.SYSTEM_SEQUENCE_B871ADA2_73D1_4FFA_BC4B_204B1B08DF5C)", SQLDataType.BIGINT)), this, "");

	/**
	 * The column <code>PUBLIC.audit_records.timestamp</code>.
	 */
	public final TableField<AuditRecordsRecord, Timestamp> TIMESTAMP = createField("timestamp", SQLDataType.TIMESTAMP.nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.audit_records.source</code>.
	 */
	public final TableField<AuditRecordsRecord, String> SOURCE = createField("source", SQLDataType.VARCHAR.length(20).nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.audit_records.client</code>.
	 */
	public final TableField<AuditRecordsRecord, String> CLIENT = createField("client", SQLDataType.VARCHAR.length(20).nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.audit_records.username</code>.
	 */
	public final TableField<AuditRecordsRecord, String> USERNAME = createField("username", SQLDataType.VARCHAR.length(255).nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.audit_records.action</code>.
	 */
	public final TableField<AuditRecordsRecord, String> ACTION = createField("action", SQLDataType.VARCHAR.length(50).nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.audit_records.description</code>.
	 */
	public final TableField<AuditRecordsRecord, String> DESCRIPTION = createField("description", SQLDataType.VARCHAR.length(255).nullable(false), this, "");

	/**
	 * The column <code>PUBLIC.audit_records.owner_id</code>.
	 */
	public final TableField<AuditRecordsRecord, Integer> OWNER_ID = createField("owner_id", SQLDataType.INTEGER, this, "");

	/**
	 * The column <code>PUBLIC.audit_records.box_id</code>.
	 */
	public final TableField<AuditRecordsRecord, Integer> BOX_ID = createField("box_id", SQLDataType.INTEGER, this, "");

	/**
	 * Create a <code>PUBLIC.audit_records</code> table reference
	 */
	public AuditRecords() {
		// Null aliased makes this instance the real table; the column fields are built after this
		// constructor chain returns and are bound to it.
		this("audit_records", null);
	}

	/**
	 * Create an aliased <code>PUBLIC.audit_records</code> table reference
	 */
	public AuditRecords(String alias) {
		// Aliases the shared AUDIT_RECORDS instance, so new AuditRecords("r") is named r but maps
		// its columns to audit_records.
		this(alias, AUDIT_RECORDS);
	}

	private AuditRecords(String alias, Table<AuditRecordsRecord> aliased) {
		this(alias, aliased, null);
	}

	private AuditRecords(String alias, Table<AuditRecordsRecord> aliased, Field<?>[] parameters) {
		// The schema argument is null because getSchema supplies PUBLIC; the empty string is the
		// table comment.
		super(alias, null, aliased, parameters, "");
	}

	@Override
	public Schema getSchema() {
		return Public.PUBLIC;
	}

	@Override
	public Identity<AuditRecordsRecord, Long> getIdentity() {
		// The identity has type Long to match the bigint id, which jOOQ can then return after an
		// insert.
		return Keys.IDENTITY_AUDIT_RECORDS;
	}

	@Override
	public UniqueKey<AuditRecordsRecord> getPrimaryKey() {
		return Keys.CONSTRAINT_3B;
	}

	@Override
	public List<UniqueKey<AuditRecordsRecord>> getKeys() {
		// Only the primary key is listed; no other unique constraint is declared for
		// audit_records.
		return Arrays.<UniqueKey<AuditRecordsRecord>>asList(Keys.CONSTRAINT_3B);
	}

	@Override
	public AuditRecords as(String alias) {
		// Each alias is a new instance, so the same table can appear twice in one query under
		// different names.
		return new AuditRecords(alias, this);
	}

	/**
	 * Rename this table
	 */
	@Override
	public AuditRecords rename(String name) {
		// Null aliased gives a plain table with the new name, not an alias of this one.
		return new AuditRecords(name, null);
	}
}
