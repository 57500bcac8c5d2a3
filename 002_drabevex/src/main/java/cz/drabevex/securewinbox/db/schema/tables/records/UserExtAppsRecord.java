/*
 * Holds one row of user_ext_apps as two Integer slots: user_id at index 0 and ext_app_id at index
 * 1. The named accessors own those indices, and the Record2 methods call them. jOOQ's
 * UpdatableRecordImpl adds storing and deleting by primary key once the record is attached.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.UserExtApps;

import org.jooq.Field;
import org.jooq.Record2;
import org.jooq.Row2;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * With only two columns and a two-value key, the record is little more than its key.
 */
public class UserExtAppsRecord extends UpdatableRecordImpl<UserExtAppsRecord> implements Record2<Integer, Integer> {

	/**
	 * Fixes the serialized form; changing it breaks reading records that were serialized earlier.
	 */
	private static final long serialVersionUID = -739437441;

	/**
	 * Setter for <code>user_ext_apps.user_id</code>.
	 */
	public void setUserId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>user_ext_apps.user_id</code>.
	 */
	public Integer getUserId() {
		// Returns null until slot 0 has been set.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>user_ext_apps.ext_app_id</code>.
	 */
	public void setExtAppId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>user_ext_apps.ext_app_id</code>.
	 */
	public Integer getExtAppId() {
		return (Integer) get(1);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record2<Integer, Integer> key() {
		// Narrows the inherited key to two Integer values without changing them.
		return (Record2) super.key();
	}

	// -------------------------------------------------------------------------
	// Record2 type implementation
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row2<Integer, Integer> fieldsRow() {
		return (Row2) super.fieldsRow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row2<Integer, Integer> valuesRow() {
		return (Row2) super.valuesRow();
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field1() {
		// field1 and field2 must stay in the same order as slots 0 and 1.
		return UserExtApps.USER_EXT_APPS.USER_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field2() {
		return UserExtApps.USER_EXT_APPS.EXT_APP_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component1() {
		// Delegates to the getter, so componentN and valueN always agree.
		return getUserId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component2() {
		return getExtAppId();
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
		return getExtAppId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UserExtAppsRecord value1(Integer value) {
		// Returns this so setters can be chained.
		setUserId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UserExtAppsRecord value2(Integer value) {
		setExtAppId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UserExtAppsRecord values(Integer value1, Integer value2) {
		// Sets user_id first, then ext_app_id, e.g. values(3, 9) yields getUserId 3 and
		// getExtAppId 9.
		value1(value1);
		value2(value2);
		return this;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached UserExtAppsRecord
	 */
	public UserExtAppsRecord() {
		// Creates a detached record with both slots null; it must be attached before it can be
		// stored.
		super(UserExtApps.USER_EXT_APPS);
	}

	/**
	 * Create a detached, initialised UserExtAppsRecord
	 */
	public UserExtAppsRecord(Integer userId, Integer extAppId) {
		// Fills slot 0 and slot 1 directly instead of going through the setters.
		super(UserExtApps.USER_EXT_APPS);

		set(0, userId);
		set(1, extAppId);
	}
}
