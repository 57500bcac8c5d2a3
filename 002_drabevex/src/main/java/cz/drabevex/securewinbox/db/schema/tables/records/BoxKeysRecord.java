/*
 * Holds one row of the SECUREWINBOX.BOX_KEYS table as a jOOQ updatable record with four positional
 * values: two Integer ids, a String key and a creation Timestamp. Typed getters and setters cast
 * by index, and the Record4 accessors and bulk values method delegate to them. The primary key is
 * composite, so persistence operations on an attached record match on both Integer columns
 * together.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.BoxKeys;

import org.jooq.Field;
import org.jooq.Record2;
import org.jooq.Row4;

/**
 * Warnings are suppressed for the unchecked casts from get(int) and for the raw Record2 and Row4
 * types narrowed below.
 */
@java.lang.SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class BoxKeysRecord extends org.jooq.impl.UpdatableRecordImpl<cz.drabevex.securewinbox.db.schema.tables.records.BoxKeysRecord> implements org.jooq.Record4<java.lang.Integer, java.lang.Integer, java.lang.String, java.sql.Timestamp> {

	// Serialization version checked when a serialized instance is read back.
	private static final long serialVersionUID = 532274684;

	/**
	 * Setter for <code>SECUREWINBOX.BOX_KEYS.BOX_ID</code>.
	 */
	public void setBoxId(java.lang.Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.BOX_KEYS.BOX_ID</code>.
	 */
	public java.lang.Integer getBoxId() {
		// BOX_ID and USER_ID at indexes 0 and 1 are both Integer, so swapping their indexes would
		// compile and cast without error while returning the other id.
		return (java.lang.Integer) get(0);
	}

	/**
	 * Setter for <code>SECUREWINBOX.BOX_KEYS.USER_ID</code>.
	 */
	public void setUserId(java.lang.Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.BOX_KEYS.USER_ID</code>.
	 */
	public java.lang.Integer getUserId() {
		return (java.lang.Integer) get(1);
	}

	/**
	 * Setter for <code>SECUREWINBOX.BOX_KEYS.KEY</code>.
	 */
	public void setKey(java.lang.String value) {
		set(2, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.BOX_KEYS.KEY</code>.
	 */
	public java.lang.String getKey() {
		// The KEY column at index 2 is a plain value; it differs from key(), which returns the
		// primary key made of the two Integer columns.
		return (java.lang.String) get(2);
	}

	/**
	 * Setter for <code>SECUREWINBOX.BOX_KEYS.CREATED</code>.
	 */
	public void setCreated(java.sql.Timestamp value) {
		set(3, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.BOX_KEYS.CREATED</code>.
	 */
	public java.sql.Timestamp getCreated() {
		return (java.sql.Timestamp) get(3);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record2<java.lang.Integer, java.lang.Integer> key() {
		// The primary key has two Integer parts, and BOX_ID and USER_ID are the only Integer
		// columns, so a row is identified by that pair rather than by either id alone.
		return (Record2) super.key();
	}

	// -------------------------------------------------------------------------
	// Record4 type implementation
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row4<java.lang.Integer, java.lang.Integer, java.lang.String, java.sql.Timestamp> fieldsRow() {
		// Column definitions in record order, typed as Row4 for use in queries.
		return (Row4) super.fieldsRow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row4<java.lang.Integer, java.lang.Integer, java.lang.String, java.sql.Timestamp> valuesRow() {
		return (Row4) super.valuesRow();
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.Integer> field1() {
		// fieldN returns the BoxKeys.BOX_KEYS column at position N-1, matching the getter and
		// setter indexes, e.g. field3 is KEY at get(2).
		return BoxKeys.BOX_KEYS.BOX_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.Integer> field2() {
		return BoxKeys.BOX_KEYS.USER_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.String> field3() {
		return BoxKeys.BOX_KEYS.KEY;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.sql.Timestamp> field4() {
		return BoxKeys.BOX_KEYS.CREATED;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Integer component1() {
		// componentN and the argument-free valueN both read through the getter for position N-1.
		return getBoxId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Integer component2() {
		return getUserId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String component3() {
		return getKey();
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
	public java.lang.Integer value1() {
		return getBoxId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Integer value2() {
		return getUserId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.String value3() {
		return getKey();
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
	public BoxKeysRecord value1(java.lang.Integer value) {
		// One-argument valueN setters return this so column assignments can be chained.
		setBoxId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxKeysRecord value2(java.lang.Integer value) {
		setUserId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxKeysRecord value3(java.lang.String value) {
		setKey(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxKeysRecord value4(java.sql.Timestamp value) {
		setCreated(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxKeysRecord values(java.lang.Integer value1, java.lang.Integer value2, java.lang.String value3, java.sql.Timestamp value4) {
		// Overwrites all four positions in column order, nulls included.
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
		// Creates a record bound to BOX_KEYS with no configuration attached; attach it before
		// storing.
		super(BoxKeys.BOX_KEYS);
	}

	/**
	 * Create a detached, initialised BoxKeysRecord
	 */
	public BoxKeysRecord(java.lang.Integer boxId, java.lang.Integer userId, java.lang.String key, java.sql.Timestamp created) {
		// Arguments go to indexes 0 to 3 in column order, so boxId and userId must not be swapped,
		// since both are Integer.
		super(BoxKeys.BOX_KEYS);

		set(0, boxId);
		set(1, userId);
		set(2, key);
		set(3, created);
	}
}
