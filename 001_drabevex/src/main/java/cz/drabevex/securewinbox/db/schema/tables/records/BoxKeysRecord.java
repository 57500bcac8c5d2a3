/*
 * Holds one row of box_keys as a jOOQ updatable record with four slots: box_id, user_id, key as a
 * String, and created. Named accessors read and write slots 0 to 3 by index. The Record4 methods
 * map the same positions to table columns and values, and values sets all four by chaining. The
 * primary key spans two columns, so key() returns a Record2.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.BoxKeys;

import java.sql.Timestamp;

import org.jooq.Field;
import org.jooq.Record2;
import org.jooq.Record4;
import org.jooq.Row4;
import org.jooq.impl.UpdatableRecordImpl;

public class BoxKeysRecord extends UpdatableRecordImpl<BoxKeysRecord> implements Record4<Integer, Integer, String, Timestamp> {

	/**
	 * Fixes the serialization identity; changing it stops older serialized instances from
	 * deserializing.
	 */
	private static final long serialVersionUID = -1802229768L;

	/**
	 * Setter for <code>box_keys.box_id</code>.
	 */
	public void setBoxId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>box_keys.box_id</code>.
	 */
	public Integer getBoxId() {
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>box_keys.user_id</code>.
	 */
	public void setUserId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>box_keys.user_id</code>.
	 */
	public Integer getUserId() {
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>box_keys.key</code>.
	 */
	public void setKey(String value) {
		set(2, value);
	}

	/**
	 * Getter for <code>box_keys.key</code>.
	 */
	public String getKey() {
		// Returns the key column stored in slot 2, not the record's primary key; key() below
		// returns that.
		return (String) get(2);
	}

	/**
	 * Setter for <code>box_keys.created</code>.
	 */
	public void setCreated(Timestamp value) {
		set(3, value);
	}

	/**
	 * Getter for <code>box_keys.created</code>.
	 */
	public Timestamp getCreated() {
		return (Timestamp) get(3);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record2<Integer, Integer> key() {
		// Narrows the inherited key to a Record2 of two Integers; the only Integer columns here
		// are box_id and user_id. The raw cast converts nothing.
		return (Record2) super.key();
	}

	// -------------------------------------------------------------------------
	// Record4 type implementation
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row4<Integer, Integer, String, Timestamp> fieldsRow() {
		return (Row4) super.fieldsRow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row4<Integer, Integer, String, Timestamp> valuesRow() {
		return (Row4) super.valuesRow();
	}

	/**
	 * fieldN positions must follow slot order; for example, field3 is KEY because setKey writes
	 * slot 2.
	 */
	public Field<Integer> field1() {
		return BoxKeys.BOX_KEYS.BOX_ID;
	}

	public Field<Integer> field2() {
		return BoxKeys.BOX_KEYS.USER_ID;
	}

	public Field<String> field3() {
		return BoxKeys.BOX_KEYS.KEY;
	}

	public Field<Timestamp> field4() {
		return BoxKeys.BOX_KEYS.CREATED;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value1() {
		return getBoxId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value2() {
		return getUserId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String value3() {
		return getKey();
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
	public BoxKeysRecord value1(Integer value) {
		// Each setter-style valueN returns this so calls chain, for example value1(5).value2(9)
		// for box 5 and user 9.
		setBoxId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxKeysRecord value2(Integer value) {
		setUserId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxKeysRecord value3(String value) {
		setKey(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxKeysRecord value4(Timestamp value) {
		setCreated(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxKeysRecord values(Integer value1, Integer value2, String value3, Timestamp value4) {
		// Applies the four arguments in order through value1 to value4; a null argument stores
		// null in that column.
		value1(value1);
		value2(value2);
		value3(value3);
		value4(value4);
		return this;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached BoxKeysRecord
	 */
	public BoxKeysRecord() {
		super(BoxKeys.BOX_KEYS);
	}

	/**
	 * Create a detached, initialised BoxKeysRecord
	 */
	public BoxKeysRecord(Integer boxId, Integer userId, String key, Timestamp created) {
		// Writes slots by index in parameter order, so reordering the columns means changing these
		// indices as well.
		super(BoxKeys.BOX_KEYS);

		set(0, boxId);
		set(1, userId);
		set(2, key);
		set(3, created);
	}
}
