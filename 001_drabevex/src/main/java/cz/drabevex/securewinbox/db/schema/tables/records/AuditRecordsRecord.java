/*
 * Holds one row of audit_records as a jOOQ updatable record with nine positional slots: id,
 * timestamp, source, client, username, action, description, owner_id and box_id. The named
 * accessors read and write slots 0 to 8 by index. The Record9 methods expose that same order as
 * table columns (field1 to field9) and as values (value1 to value9), and values sets all nine
 * through the chained value setters. The id slot and the key are Long, while owner_id and box_id
 * are Integer, so the key type differs from the attachments record.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.AuditRecords;

import java.sql.Timestamp;

import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record9;
import org.jooq.Row9;
import org.jooq.impl.UpdatableRecordImpl;

public class AuditRecordsRecord extends UpdatableRecordImpl<AuditRecordsRecord> implements Record9<Long, Timestamp, String, String, String, String, String, Integer, Integer> {

	/**
	 * Fixes the serialization identity of the class; changing it breaks deserializing instances
	 * written with the previous value.
	 */
	private static final long serialVersionUID = 2089340909L;

	/**
	 * Setter for <code>audit_records.id</code>.
	 */
	public void setId(Long value) {
		set(0, value);
	}

	/**
	 * Getter for <code>audit_records.id</code>.
	 */
	public Long getId() {
		// The id stays null until it is set or loaded from a row, so unboxing the result straight
		// into a long throws NullPointerException on a fresh record.
		return (Long) get(0);
	}

	/**
	 * Setter for <code>audit_records.timestamp</code>.
	 */
	public void setTimestamp(Timestamp value) {
		set(1, value);
	}

	/**
	 * Getter for <code>audit_records.timestamp</code>.
	 */
	public Timestamp getTimestamp() {
		// Slot 1 backs the timestamp column and is handed back as the java.sql.Timestamp stored
		// there, with no conversion to another time type.
		return (Timestamp) get(1);
	}

	/**
	 * Setter for <code>audit_records.source</code>.
	 */
	public void setSource(String value) {
		set(2, value);
	}

	/**
	 * Getter for <code>audit_records.source</code>.
	 */
	public String getSource() {
		return (String) get(2);
	}

	/**
	 * Setter for <code>audit_records.client</code>.
	 */
	public void setClient(String value) {
		set(3, value);
	}

	/**
	 * Getter for <code>audit_records.client</code>.
	 */
	public String getClient() {
		// Each String column here is read by the same cast, so it returns null for a column that
		// was never assigned rather than an empty string.
		return (String) get(3);
	}

	/**
	 * Setter for <code>audit_records.username</code>.
	 */
	public void setUsername(String value) {
		set(4, value);
	}

	/**
	 * Getter for <code>audit_records.username</code>.
	 */
	public String getUsername() {
		return (String) get(4);
	}

	/**
	 * Setter for <code>audit_records.action</code>.
	 */
	public void setAction(String value) {
		set(5, value);
	}

	/**
	 * Getter for <code>audit_records.action</code>.
	 */
	public String getAction() {
		return (String) get(5);
	}

	/**
	 * Setter for <code>audit_records.description</code>.
	 */
	public void setDescription(String value) {
		set(6, value);
	}

	/**
	 * Getter for <code>audit_records.description</code>.
	 */
	public String getDescription() {
		return (String) get(6);
	}

	/**
	 * Setter for <code>audit_records.owner_id</code>.
	 */
	public void setOwnerId(Integer value) {
		set(7, value);
	}

	/**
	 * Getter for <code>audit_records.owner_id</code>.
	 */
	public Integer getOwnerId() {
		// owner_id and box_id are nullable Integer slots 7 and 8; a record built with the no-arg
		// constructor returns null from both until they are set.
		return (Integer) get(7);
	}

	/**
	 * Setter for <code>audit_records.box_id</code>.
	 */
	public void setBoxId(Integer value) {
		set(8, value);
	}

	/**
	 * Getter for <code>audit_records.box_id</code>.
	 */
	public Integer getBoxId() {
		return (Integer) get(8);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<Long> key() {
		// Narrows the inherited key to a single-column Record1 typed as Long; the raw cast
		// performs no conversion.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Record9 type implementation
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row9<Long, Timestamp, String, String, String, String, String, Integer, Integer> fieldsRow() {
		// fieldsRow and valuesRow both list the nine entries in slot order, as column definitions
		// and as current values respectively.
		return (Row9) super.fieldsRow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row9<Long, Timestamp, String, String, String, String, String, Integer, Integer> valuesRow() {
		return (Row9) super.valuesRow();
	}

	/**
	 * The position in each fieldN name is one more than the slot index; for example, field8
	 * returns OWNER_ID because getOwnerId reads slot 7.
	 */
	public Field<Long> field1() {
		return AuditRecords.AUDIT_RECORDS.ID;
	}

	public Field<Timestamp> field2() {
		return AuditRecords.AUDIT_RECORDS.TIMESTAMP;
	}

	public Field<String> field3() {
		return AuditRecords.AUDIT_RECORDS.SOURCE;
	}

	public Field<String> field4() {
		return AuditRecords.AUDIT_RECORDS.CLIENT;
	}

	public Field<String> field5() {
		return AuditRecords.AUDIT_RECORDS.USERNAME;
	}

	public Field<String> field6() {
		return AuditRecords.AUDIT_RECORDS.ACTION;
	}

	public Field<String> field7() {
		return AuditRecords.AUDIT_RECORDS.DESCRIPTION;
	}

	public Field<Integer> field8() {
		return AuditRecords.AUDIT_RECORDS.OWNER_ID;
	}

	public Field<Integer> field9() {
		return AuditRecords.AUDIT_RECORDS.BOX_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Long value1() {
		// The valueN getters delegate to the named getters, so value5 returns getUsername, which
		// is slot 4.
		return getId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Timestamp value2() {
		return getTimestamp();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String value3() {
		return getSource();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String value4() {
		return getClient();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String value5() {
		return getUsername();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String value6() {
		return getAction();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String value7() {
		return getDescription();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value8() {
		return getOwnerId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value9() {
		return getBoxId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value1(Long value) {
		// Each valueN setter stores through its named setter and returns this, so
		// value6(...).value7(...) chains action and description on one record.
		setId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value2(Timestamp value) {
		setTimestamp(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value3(String value) {
		setSource(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value4(String value) {
		setClient(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value5(String value) {
		setUsername(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value6(String value) {
		setAction(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value7(String value) {
		setDescription(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value8(Integer value) {
		setOwnerId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord value9(Integer value) {
		setBoxId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuditRecordsRecord values(Long value1, Timestamp value2, String value3, String value4, String value5, String value6, String value7, Integer value8, Integer value9) {
		// Sets all nine values in position order; any null argument overwrites that column with
		// null rather than leaving it unchanged.
		value1(value1);
		value2(value2);
		value3(value3);
		value4(value4);
		value5(value5);
		value6(value6);
		value7(value7);
		value8(value8);
		value9(value9);
		return this;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached AuditRecordsRecord
	 */
	public AuditRecordsRecord() {
		super(AuditRecords.AUDIT_RECORDS);
	}

	/**
	 * Create a detached, initialised AuditRecordsRecord
	 */
	public AuditRecordsRecord(Long id, Timestamp timestamp, String source, String client, String username, String action, String description, Integer ownerId, Integer boxId) {
		// Fills the slots directly by index in parameter order, so adding or moving a column means
		// changing both the parameter list and the indices.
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
	}
}
