/*
 * Holds one row of the user_box_prefs table as four Integer slots, indexed 0 to 3, for user_id,
 * parent_box_id, box_id and order. The named getters and setters read and write those slots. The
 * generic Record4 methods (fieldN, valueN, componentN, values) all call the same getters and
 * setters, so each column keeps one index throughout. jOOQ's UpdatableRecordImpl supplies store,
 * refresh and delete by primary key once the record is attached to a configuration.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.UserBoxPrefs;

import org.jooq.Field;
import org.jooq.Record2;
import org.jooq.Record4;
import org.jooq.Row4;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * key() below types the primary key as a record of two Integer values.
 */
public class UserBoxPrefsRecord extends UpdatableRecordImpl<UserBoxPrefsRecord> implements Record4<Integer, Integer, Integer, Integer> {

	/**
	 * Fixes the serialized form; changing it stops previously serialized records from being read
	 * back.
	 */
	private static final long serialVersionUID = -1963440950;

	/**
	 * Setter for <code>user_box_prefs.user_id</code>.
	 */
	public void setUserId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>user_box_prefs.user_id</code>.
	 */
	public Integer getUserId() {
		// The cast holds because setUserId only stores Integers; a slot that was never set returns
		// null.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>user_box_prefs.parent_box_id</code>.
	 */
	public void setParentBoxId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>user_box_prefs.parent_box_id</code>.
	 */
	public Integer getParentBoxId() {
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>user_box_prefs.box_id</code>.
	 */
	public void setBoxId(Integer value) {
		set(2, value);
	}

	/**
	 * Getter for <code>user_box_prefs.box_id</code>.
	 */
	public Integer getBoxId() {
		return (Integer) get(2);
	}

	/**
	 * Setter for <code>user_box_prefs.order</code>.
	 */
	public void setOrder(Integer value) {
		set(3, value);
	}

	/**
	 * Getter for <code>user_box_prefs.order</code>.
	 */
	public Integer getOrder() {
		return (Integer) get(3);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record2<Integer, Integer> key() {
		// The cast only narrows the static type; the key values themselves come from the
		// superclass.
		return (Record2) super.key();
	}

	// -------------------------------------------------------------------------
	// Record4 type implementation
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row4<Integer, Integer, Integer, Integer> fieldsRow() {
		return (Row4) super.fieldsRow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row4<Integer, Integer, Integer, Integer> valuesRow() {
		// Returns the current values in slot order, e.g. after values(5, 1, 7, 2) it reads 5, 1,
		// 7, 2.
		return (Row4) super.valuesRow();
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field1() {
		// field1 to field4 must follow the slot order 0 to 3, so fieldN and valueN always describe
		// the same column.
		return UserBoxPrefs.USER_BOX_PREFS.USER_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field2() {
		return UserBoxPrefs.USER_BOX_PREFS.PARENT_BOX_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field3() {
		return UserBoxPrefs.USER_BOX_PREFS.BOX_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field4() {
		return UserBoxPrefs.USER_BOX_PREFS.ORDER;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component1() {
		return getUserId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component2() {
		return getParentBoxId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component3() {
		return getBoxId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component4() {
		return getOrder();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value1() {
		return getUserId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value2() {
		return getParentBoxId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value3() {
		return getBoxId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value4() {
		return getOrder();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UserBoxPrefsRecord value1(Integer value) {
		// Returning this allows chaining, e.g. record.value1(5).value4(2).
		setUserId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UserBoxPrefsRecord value2(Integer value) {
		setParentBoxId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UserBoxPrefsRecord value3(Integer value) {
		setBoxId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UserBoxPrefsRecord value4(Integer value) {
		setOrder(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UserBoxPrefsRecord values(Integer value1, Integer value2, Integer value3, Integer value4) {
		// Applies the four values in slot order through the single-value setters; a null argument
		// stores null in that column.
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
	 * Create a detached UserBoxPrefsRecord
	 */
	public UserBoxPrefsRecord() {
		// Ties the record to the table definition so its slots match the table's columns; the
		// record starts detached and must be attached before store or delete can reach the
		// database.
		super(UserBoxPrefs.USER_BOX_PREFS);
	}

	/**
	 * Create a detached, initialised UserBoxPrefsRecord
	 */
	public UserBoxPrefsRecord(Integer userId, Integer parentBoxId, Integer boxId, Integer order) {
		// Fills the slots directly after binding the table; e.g. (5, 1, 7, 2) makes getUserId 5,
		// getParentBoxId 1, getBoxId 7 and getOrder 2.
		super(UserBoxPrefs.USER_BOX_PREFS);

		set(0, userId);
		set(1, parentBoxId);
		set(2, boxId);
		set(3, order);
	}
}
