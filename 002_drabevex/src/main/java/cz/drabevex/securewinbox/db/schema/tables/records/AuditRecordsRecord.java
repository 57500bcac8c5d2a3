/*
 * Holds one row of the SECUREWINBOX.AUDIT_RECORDS table as a jOOQ updatable record with eleven
 * positional values: a Long ID, a Timestamp, five Strings, three Integers and a final String.
 * Typed getters and setters cast each value by index. All Record11 accessors (fieldN, valueN,
 * componentN and the bulk values method) delegate to those getters and setters, and fieldN returns
 * the matching column constant from AuditRecords. The record's index order, the table's column
 * order and the generic type arguments must therefore agree, or reads return the wrong column or
 * fail a cast.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.AuditRecords;

import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Row11;

/**
 * Warnings are suppressed for the unchecked casts from get(int) and for the raw Record1 and Row11
 * types narrowed in key(), fieldsRow() and valuesRow().
 */
@java.lang.SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AuditRecordsRecord extends org.jooq.impl.UpdatableRecordImpl<cz.drabevex.securewinbox.db.schema.tables.records.AuditRecordsRecord> implements org.jooq.Record11<java.lang.Long, java.sql.Timestamp, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.String> {

	// Serialization version; a serialized instance can only be read back by a class declaring the
	// same value.
	private static final long serialVersionUID = 1040248869;

	/**
	 * Setter for <code>SECUREWINBOX.AUDIT_RECORDS.ID</code>.
	 */
	public void setId(java.lang.Long value) {
		set(0, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.AUDIT_RECORDS.ID</code>.
	 */
	public java.lang.Long getId() {
		// ID at index 0 is the only Long column, so this is the one cast that would fail if it
		// were pointed at another position.
		return (java.lang.Long) get(0);
	}

	/**
	 * Setter for <code>SECUREWINBOX.AUDIT_RECORDS.TIMESTAMP</code>.
	 */
	public void setTimestamp(java.sql.Timestamp value) {
		set(1, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.AUDIT_RECORDS.TIMESTAMP</code>.
	 */
	public java.sql.Timestamp getTimestamp() {
		// TIMESTAMP is the only Timestamp column and sits at index 1. The getter returns null when
		// the value is unset or SQL NULL.
		return (java.sql.Timestamp) get(1);
	}

	/**
	 * Setter for <code>SECUREWINBOX.AUDIT_RECORDS.SOURCE</code>.
	 */
	public void setSource(java.lang.String value) {
		set(2, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.AUDIT_RECORDS.SOURCE</code>.
	 */
	public java.lang.String getSource() {
		// SOURCE, CLIENT, USERNAME, ACTION and DESCRIPTION (indexes 2 to 6) and AGENT_CONFIG
		// (index 10) are all String. An index mistake among them passes the cast and silently
		// returns another column's text.
		return (java.lang.String) get(2);
	}

	/**
	 * Setter for <code>SECUREWINBOX.AUDIT_RECORDS.CLIENT</code>.
	 */
	public void setClient(java.lang.String value) {
		set(3, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.AUDIT_RECORDS.CLIENT</code>.
	 */
	public java.lang.String getClient() {
		return (java.lang.String) get(3);
	}

	/**
	 * Setter for <code>SECUREWINBOX.AUDIT_RECORDS.USERNAME</code>.
	 */
	public void setUsername(java.lang.String value) {
		set(4, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.AUDIT_RECORDS.USERNAME</code>.
	 */
	public java.lang.String getUsername() {
		return (java.lang.String) get(4);
	}

	/**
	 * Setter for <code>SECUREWINBOX.AUDIT_RECORDS.ACTION</code>.
	 */
	public void setAction(java.lang.String value) {
		set(5, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.AUDIT_RECORDS.ACTION</code>.
	 */
	public java.lang.String getAction() {
		// ACTION is read from index 5, and setAction writes the same index, so this getter and
		// that setter must be changed together.
		return (java.lang.String) get(5);
	}

	/**
	 * Setter for <code>SECUREWINBOX.AUDIT_RECORDS.DESCRIPTION</code>.
	 */
	public void setDescription(java.lang.String value) {
		set(6, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.AUDIT_RECORDS.DESCRIPTION</code>.
	 */
	public java.lang.String getDescription() {
		return (java.lang.String) get(6);
	}

	/**
	 * Setter for <code>SECUREWINBOX.AUDIT_RECORDS.OWNER_ID</code>.
	 */
	public void setOwnerId(java.lang.Integer value) {
		set(7, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.AUDIT_RECORDS.OWNER_ID</code>.
	 */
	public java.lang.Integer getOwnerId() {
		// OWNER_ID, BOX_ID and RECORD_ID at indexes 7 to 9 share the Integer type. A swapped index
		// would not fail the cast and would return the wrong identifier. Each may be null, so
		// check before unboxing.
		return (java.lang.Integer) get(7);
	}

	/**
	 * Setter for <code>SECUREWINBOX.AUDIT_RECORDS.BOX_ID</code>.
	 */
	public void setBoxId(java.lang.Integer value) {
		set(8, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.AUDIT_RECORDS.BOX_ID</code>.
	 */
	public java.lang.Integer getBoxId() {
		return (java.lang.Integer) get(8);
	}

	/**
	 * Setter for <code>SECUREWINBOX.AUDIT_RECORDS.RECORD_ID</code>.
	 */
	public void setRecordId(java.lang.Integer value) {
		set(9, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.AUDIT_RECORDS.RECORD_ID</code>.
	 */
	public java.lang.Integer getRecordId() {
		// RECORD_ID is read from index 9, directly after BOX_ID at 8, matching field10() and
		// field9().
		return (java.lang.Integer) get(9);
	}

	/**
	 * Setter for <code>SECUREWINBOX.AUDIT_RECORDS.AGENT_CONFIG</code>.
	 */
	public void setAgentConfig(java.lang.String value) {
		set(10, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.AUDIT_RECORDS.AGENT_CONFIG</code>.
	 */
	public java.lang.String getAgentConfig() {
		// AGENT_CONFIG is the last position, index 10, which is why the record has eleven columns
		// and field11 points to it.
		return (java.lang.String) get(10);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<java.lang.Long> key() {
		// The primary key type is a single Long, and ID is the only Long column, so update,
		// refresh and delete locate the row by ID.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Record11 type implementation
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row11<java.lang.Long, java.sql.Timestamp, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.String> fieldsRow() {
		// Returns the eleven column definitions in record order, typed as Row11 so their
		// individual types are kept in queries.
		return (Row11) super.fieldsRow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row11<java.lang.Long, java.sql.Timestamp, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.String> valuesRow() {
		// Wraps this record's current values rather than its column definitions, in the same order
		// as fieldsRow.
		return (Row11) super.valuesRow();
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.Long> field1() {
		// Each fieldN returns the AuditRecords.AUDIT_RECORDS column at position N-1, e.g. field8
		// is OWNER_ID, matching get(7).
		return AuditRecords.AUDIT_RECORDS.ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.sql.Timestamp> field2() {
		return AuditRecords.AUDIT_RECORDS.TIMESTAMP;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.String> field3() {
		return AuditRecords.AUDIT_RECORDS.SOURCE;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.String> field4() {
		return AuditRecords.AUDIT_RECORDS.CLIENT;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.String> field5() {
		return AuditRecords.AUDIT_RECORDS.USERNAME;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.String> field6() {
		return AuditRecords.AUDIT_RECORDS.ACTION;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.String> field7() {
		return AuditRecords.AUDIT_RECORDS.DESCRIPTION;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.Integer> field8() {
		return AuditRecords.AUDIT_RECORDS.OWNER_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.Integer> field9() {
		return AuditRecords.AUDIT_RECORDS.BOX_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.Integer> field10() {
		return AuditRecords.AUDIT_RECORDS.RECORD_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.String> field11() {
		return AuditRecords.AUDIT_RECORDS.AGENT_CONFIG;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Long component1() {
		// componentN reads through the getter for position N-1 and supports positional
		// destructuring; component1 returns getId().
		return getId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.sql.Timestamp component2() {
		return getTimestamp();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String component3() {
		return getSource();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String component4() {
		return getClient();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String component5() {
		return getUsername();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String component6() {
		return getAction();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String component7() {
		return getDescription();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Integer component8() {
		return getOwnerId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Integer component9() {
		return getBoxId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Integer component10() {
		return getRecordId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String component11() {
		return getAgentConfig();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Long value1() {
		// A valueN call with no argument is the Record11 positional read and returns the same
		// value as componentN.
		return getId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.sql.Timestamp value2() {
		return getTimestamp();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String value3() {
		return getSource();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String value4() {
		return getClient();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String value5() {
		return getUsername();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String value6() {
		return getAction();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String value7() {
		return getDescription();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Integer value8() {
		return getOwnerId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Integer value9() {
		return getBoxId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Integer value10() {
		return getRecordId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String value11() {
		return getAgentConfig();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value1(java.lang.Long value) {
		// Each one-argument valueN sets its column through the matching setter and returns this,
		// so several columns can be set in one chained expression.
		setId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value2(java.sql.Timestamp value) {
		setTimestamp(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value3(java.lang.String value) {
		setSource(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value4(java.lang.String value) {
		setClient(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value5(java.lang.String value) {
		setUsername(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value6(java.lang.String value) {
		setAction(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value7(java.lang.String value) {
		setDescription(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value8(java.lang.Integer value) {
		setOwnerId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value9(java.lang.Integer value) {
		setBoxId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value10(java.lang.Integer value) {
		setRecordId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value11(java.lang.String value) {
		setAgentConfig(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord values(java.lang.Long value1, java.sql.Timestamp value2, java.lang.String value3, java.lang.String value4, java.lang.String value5, java.lang.String value6, java.lang.String value7, java.lang.Integer value8, java.lang.Integer value9, java.lang.Integer value10, java.lang.String value11) {
		// Sets all eleven positions in column order via value1 through value11. Every argument is
		// written, nulls included, so columns the caller leaves null are cleared.
		value1(value1);
		value2(value2);
		value3(value3);
		value4(value4);
		value5(value5);
		value6(value6);
		value7(value7);
		value8(value8);
		value9(value9);
		value10(value10);
		value11(value11);
		return this;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached AuditRecordsRecord
	 */
	public AuditRecordsRecord() {
		// Binds the record to AUDIT_RECORDS without attaching it to a configuration; it must be
		// attached before it can be stored or refreshed.
		super(AuditRecords.AUDIT_RECORDS);
	}

	/**
	 * Create a detached, initialised AuditRecordsRecord
	 */
	public AuditRecordsRecord(java.lang.Long id, java.sql.Timestamp timestamp, java.lang.String source, java.lang.String client, java.lang.String username, java.lang.String action, java.lang.String description, java.lang.Integer ownerId, java.lang.Integer boxId, java.lang.Integer recordId, java.lang.String agentConfig) {
		// Writes the constructor arguments straight into indexes 0 to 10 in column order. The
		// parameter order therefore has to follow the table's column order, with agentConfig last
		// at index 10.
		super(AuditRecords.AUDIT_RECORDS);

		set(0, id);
		set(1, timestamp);
		set(2, source);
		set(3, client);
		set(4, username);
		set(5, action);
		set(6, description);
		set(7, ownerId);
		set(8, boxId);
		set(9, recordId);
		set(10, agentConfig);
	}
}
