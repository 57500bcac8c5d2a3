/*
 * Holds one row of the attachments table as a jOOQ updatable record whose six values sit in
 * positional slots 0 to 5: id, box_id, data, created, name and attribute_name. The named getters
 * and setters read and write those slots by index. The Record6 methods map the same positions to
 * the table's column constants (field1 to field6) and to those accessors (value1 to value6).
 * values fills all six in one chained call. Slot numbers, generic parameters and fieldN order must
 * stay aligned with the column order of the Attachments table, or a value lands in the wrong
 * column.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.Attachments;

import java.sql.Timestamp;

import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record6;
import org.jooq.Row6;
import org.jooq.impl.UpdatableRecordImpl;

public class AttachmentsRecord extends UpdatableRecordImpl<AttachmentsRecord> implements Record6<Integer, Integer, byte[], Timestamp, String, String> {

	/**
	 * Fixes the serialization identity of this record class; changing it makes instances
	 * serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 610884019L;

	/**
	 * Setter for <code>attachments.id</code>.
	 */
	public void setId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>attachments.id</code>.
	 */
	public Integer getId() {
		// get returns Object, so the cast relies on slot 0 holding an Integer; an id that was
		// never set or loaded comes back as null, not zero.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>attachments.box_id</code>.
	 */
	public void setBoxId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>attachments.box_id</code>.
	 */
	public Integer getBoxId() {
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>attachments.data</code>.
	 */
	public void setData(byte... value) {
		set(2, value);
	}

	/**
	 * Getter for <code>attachments.data</code>.
	 */
	public byte[] getData() {
		// Returns the array held in slot 2, which setData and value3 accept either as one byte[]
		// or as separate byte arguments through varargs.
		return (byte[]) get(2);
	}

	/**
	 * Setter for <code>attachments.created</code>.
	 */
	public void setCreated(Timestamp value) {
		set(3, value);
	}

	/**
	 * Getter for <code>attachments.created</code>.
	 */
	public Timestamp getCreated() {
		return (Timestamp) get(3);
	}

	/**
	 * Setter for <code>attachments.name</code>.
	 */
	public void setName(String value) {
		set(4, value);
	}

	/**
	 * Getter for <code>attachments.name</code>.
	 */
	public String getName() {
		return (String) get(4);
	}

	/**
	 * Setter for <code>attachments.attribute_name</code>.
	 */
	public void setAttributeName(String value) {
		set(5, value);
	}

	/**
	 * Getter for <code>attachments.attribute_name</code>.
	 */
	public String getAttributeName() {
		return (String) get(5);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<Integer> key() {
		// The raw cast only narrows the inherited key to a one-column Record1 and converts
		// nothing, so the key value comes from this record's own slots.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Record6 type implementation
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row6<Integer, Integer, byte[], Timestamp, String, String> fieldsRow() {
		// Both rows follow slot order 0 to 5: fieldsRow holds the column definitions, and
		// valuesRow holds this record's current values.
		return (Row6) super.fieldsRow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row6<Integer, Integer, byte[], Timestamp, String, String> valuesRow() {
		return (Row6) super.valuesRow();
	}

	/**
	 * field1 to field6 must name the columns that getters read at slots 0 to 5; for example,
	 * field3 is DATA because setData writes slot 2.
	 */
	public Field<Integer> field1() {
		return Attachments.ATTACHMENTS.ID;
	}

	public Field<Integer> field2() {
		return Attachments.ATTACHMENTS.BOX_ID;
	}

	public Field<byte[]> field3() {
		return Attachments.ATTACHMENTS.DATA;
	}

	public Field<Timestamp> field4() {
		return Attachments.ATTACHMENTS.CREATED;
	}

	public Field<String> field5() {
		return Attachments.ATTACHMENTS.NAME;
	}

	public Field<String> field6() {
		return Attachments.ATTACHMENTS.ATTRIBUTE_NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value1() {
		return getId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value2() {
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
	public Timestamp value4() {
		return getCreated();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String value5() {
		return getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String value6() {
		return getAttributeName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttachmentsRecord value1(Integer value) {
		// Each one-argument valueN writes through its named setter and returns this, so
		// value1(7).value2(3) sets id 7 and box_id 3 on the same record.
		setId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttachmentsRecord value2(Integer value) {
		setBoxId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttachmentsRecord value3(byte... value) {
		setData(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttachmentsRecord value4(Timestamp value) {
		setCreated(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttachmentsRecord value5(String value) {
		setName(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttachmentsRecord value6(String value) {
		setAttributeName(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttachmentsRecord values(Integer value1, Integer value2, byte[] value3, Timestamp value4, String value5, String value6) {
		// Applies the arguments in position order through value1 to value6, so a null argument
		// stores null in that column instead of keeping the old value.
		value1(value1);
		value2(value2);
		value3(value3);
		value4(value4);
		value5(value5);
		value6(value6);
		return this;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached AttachmentsRecord
	 */
	public AttachmentsRecord() {
		super(Attachments.ATTACHMENTS);
	}

	/**
	 * Create a detached, initialised AttachmentsRecord
	 */
	public AttachmentsRecord(Integer id, Integer boxId, byte[] data, Timestamp created, String name, String attributeName) {
		// Writes slots by index rather than through the setters; parameter order equals slot
		// order, so a new column means changing both the parameter list and the indices.
		super(Attachments.ATTACHMENTS);

		set(0, id);
		set(1, boxId);
		set(2, data);
		set(3, created);
		set(4, name);
		set(5, attributeName);
	}
}
