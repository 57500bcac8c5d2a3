/*
 * Holds one row of the SECUREWINBOX.ATTACHMENTS table as a jOOQ updatable record, with eight
 * values kept by position and read or written through typed getters and setters that cast to and
 * from that position. The Record8 methods (fieldN, valueN, componentN, values) all route back to
 * those same getters and setters. Each fieldN returns the matching column constant from
 * Attachments, so position n of the record, column n of the table and the nth type argument must
 * stay in step. Because the class extends UpdatableRecordImpl, a record attached to a jOOQ
 * configuration can be stored, refreshed or deleted through its primary key.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.Attachments;

import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Row8;

/**
 * Warnings are suppressed because every accessor casts the untyped Object from get(int), and
 * key(), fieldsRow() and valuesRow() narrow raw Record1 and Row8 types. Those casts are only
 * correct while the index layout below matches the column order of Attachments.ATTACHMENTS.
 */
@java.lang.SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AttachmentsRecord extends org.jooq.impl.UpdatableRecordImpl<cz.drabevex.securewinbox.db.schema.tables.records.AttachmentsRecord> implements org.jooq.Record8<java.lang.Integer, java.lang.Integer, byte[], java.sql.Timestamp, java.lang.String, java.lang.String, byte[], byte[]> {

	// Fixed serialization version: an instance serialized under one value can only be read back by
	// a class declaring the same value.
	private static final long serialVersionUID = 1873486961;

	/**
	 * Setter for <code>SECUREWINBOX.ATTACHMENTS.ID</code>.
	 */
	public void setId(java.lang.Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.ATTACHMENTS.ID</code>.
	 */
	public java.lang.Integer getId() {
		// Index 0 is the first column. The getter returns null when the value was never set or the
		// column was SQL NULL, so callers that unbox to int must check for null first.
		return (java.lang.Integer) get(0);
	}

	/**
	 * Setter for <code>SECUREWINBOX.ATTACHMENTS.BOX_ID</code>.
	 */
	public void setBoxId(java.lang.Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.ATTACHMENTS.BOX_ID</code>.
	 */
	public java.lang.Integer getBoxId() {
		// ID and BOX_ID are both Integer. If this index were swapped with getId's, the cast would
		// still succeed and the wrong column would be returned silently, with no
		// ClassCastException to reveal the mistake.
		return (java.lang.Integer) get(1);
	}

	/**
	 * Setter for <code>SECUREWINBOX.ATTACHMENTS.DATA</code>.
	 */
	public void setData(byte... value) {
		set(2, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.ATTACHMENTS.DATA</code>.
	 */
	public byte[] getData() {
		// DATA, IV and CHECKSUM at indexes 2, 6 and 7 are the three byte[] columns. Each getter
		// casts by position only, so a reordered index would surface as a ClassCastException at
		// runtime rather than as a compile error.
		return (byte[]) get(2);
	}

	/**
	 * Setter for <code>SECUREWINBOX.ATTACHMENTS.CREATED</code>.
	 */
	public void setCreated(java.sql.Timestamp value) {
		set(3, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.ATTACHMENTS.CREATED</code>.
	 */
	public java.sql.Timestamp getCreated() {
		return (java.sql.Timestamp) get(3);
	}

	/**
	 * Setter for <code>SECUREWINBOX.ATTACHMENTS.NAME</code>.
	 */
	public void setName(java.lang.String value) {
		set(4, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.ATTACHMENTS.NAME</code>.
	 */
	public java.lang.String getName() {
		// NAME and ATTRIBUTE_NAME at indexes 4 and 5 share the String type, so mixing up their
		// indexes would go unnoticed by the cast.
		return (java.lang.String) get(4);
	}

	/**
	 * Setter for <code>SECUREWINBOX.ATTACHMENTS.ATTRIBUTE_NAME</code>.
	 */
	public void setAttributeName(java.lang.String value) {
		set(5, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.ATTACHMENTS.ATTRIBUTE_NAME</code>.
	 */
	public java.lang.String getAttributeName() {
		return (java.lang.String) get(5);
	}

	/**
	 * Setter for <code>SECUREWINBOX.ATTACHMENTS.IV</code>.
	 */
	public void setIv(byte... value) {
		set(6, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.ATTACHMENTS.IV</code>.
	 */
	public byte[] getIv() {
		return (byte[]) get(6);
	}

	/**
	 * Setter for <code>SECUREWINBOX.ATTACHMENTS.CHECKSUM</code>.
	 */
	public void setChecksum(byte... value) {
		set(7, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.ATTACHMENTS.CHECKSUM</code>.
	 */
	public byte[] getChecksum() {
		return (byte[]) get(7);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<java.lang.Integer> key() {
		// The primary key is a single Integer column. The raw super.key() is narrowed to
		// Record1<Integer>, and update, refresh and delete use that key to locate the row.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Record8 type implementation
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row8<java.lang.Integer, java.lang.Integer, byte[], java.sql.Timestamp, java.lang.String, java.lang.String, byte[], byte[]> fieldsRow() {
		// Returns the column definitions in record order, typed as Row8 so the eight column types
		// are kept when the row is used in queries.
		return (Row8) super.fieldsRow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row8<java.lang.Integer, java.lang.Integer, byte[], java.sql.Timestamp, java.lang.String, java.lang.String, byte[], byte[]> valuesRow() {
		// Unlike fieldsRow, this wraps this record's current values, in the same eight-position
		// order.
		return (Row8) super.valuesRow();
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.Integer> field1() {
		// Each fieldN returns the static column from Attachments.ATTACHMENTS at position N-1,
		// matching the index used by that column's getter and setter; for example, field3 pairs
		// with get(2) and DATA.
		return Attachments.ATTACHMENTS.ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.Integer> field2() {
		return Attachments.ATTACHMENTS.BOX_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<byte[]> field3() {
		return Attachments.ATTACHMENTS.DATA;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.sql.Timestamp> field4() {
		return Attachments.ATTACHMENTS.CREATED;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.String> field5() {
		return Attachments.ATTACHMENTS.NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.String> field6() {
		return Attachments.ATTACHMENTS.ATTRIBUTE_NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<byte[]> field7() {
		return Attachments.ATTACHMENTS.IV;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<byte[]> field8() {
		return Attachments.ATTACHMENTS.CHECKSUM;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Integer component1() {
		// componentN forwards to the getter at position N-1 and so allows positional
		// destructuring; component1 reads index 0 via getId.
		return getId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Integer component2() {
		return getBoxId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] component3() {
		return getData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.sql.Timestamp component4() {
		return getCreated();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String component5() {
		return getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String component6() {
		return getAttributeName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] component7() {
		return getIv();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] component8() {
		return getChecksum();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Integer value1() {
		// A valueN call with no argument is the Record8 positional read and gives the same result
		// as componentN.
		return getId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Integer value2() {
		return getBoxId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] value3() {
		return getData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.sql.Timestamp value4() {
		return getCreated();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String value5() {
		return getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String value6() {
		return getAttributeName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] value7() {
		return getIv();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] value8() {
		return getChecksum();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttachmentsRecord value1(java.lang.Integer value) {
		// Each one-argument valueN writes its column through the matching setter and returns this,
		// so calls can be chained, e.g. value1(id).value2(boxId).
		setId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttachmentsRecord value2(java.lang.Integer value) {
		setBoxId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttachmentsRecord value3(byte... value) {
		// The parameter is varargs like setData's, so callers may pass an array or individual
		// bytes, and the resulting array goes to set(2, ...).
		setData(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttachmentsRecord value4(java.sql.Timestamp value) {
		setCreated(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttachmentsRecord value5(java.lang.String value) {
		setName(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttachmentsRecord value6(java.lang.String value) {
		setAttributeName(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttachmentsRecord value7(byte... value) {
		setIv(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttachmentsRecord value8(byte... value) {
		setChecksum(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttachmentsRecord values(java.lang.Integer value1, java.lang.Integer value2, byte[] value3, java.sql.Timestamp value4, java.lang.String value5, java.lang.String value6, byte[] value7, byte[] value8) {
		// Assigns all eight positions in column order by delegating to value1 through value8. Null
		// arguments are stored as null rather than skipped, so every column of the record is
		// overwritten.
		value1(value1);
		value2(value2);
		value3(value3);
		value4(value4);
		value5(value5);
		value6(value6);
		value7(value7);
		value8(value8);
		return this;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached AttachmentsRecord
	 */
	public AttachmentsRecord() {
		// Binds the record to the ATTACHMENTS table so its fields and key come from that table.
		// The record is not attached to any configuration and must be attached before store,
		// refresh or delete can reach a database.
		super(Attachments.ATTACHMENTS);
	}

	/**
	 * Create a detached, initialised AttachmentsRecord
	 */
	public AttachmentsRecord(java.lang.Integer id, java.lang.Integer boxId, byte[] data, java.sql.Timestamp created, java.lang.String name, java.lang.String attributeName, byte[] iv, byte[] checksum) {
		// Fills the positions by index in the same order as the setters, so constructor argument n
		// lands in column n; null arguments leave that column null.
		super(Attachments.ATTACHMENTS);

		set(0, id);
		set(1, boxId);
		set(2, data);
		set(3, created);
		set(4, name);
		set(5, attributeName);
		set(6, iv);
		set(7, checksum);
	}
}
