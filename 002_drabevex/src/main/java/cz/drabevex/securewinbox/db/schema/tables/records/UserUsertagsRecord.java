/*
 * Holds one row of user_usertags as four typed slots: two Integer ids at indices 0 and 1, a
 * Boolean manual flag at 2 and a java.sql.Timestamp created at 3. The named getters and setters
 * own those indices, and the Record4 methods (fieldN, valueN, componentN, values) call them, so
 * each column's index is written in one place. The key is typed as two Integer values, and
 * UpdatableRecordImpl supplies persistence by that key once the record is attached.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.UserUsertags;

import java.sql.Timestamp;

import org.jooq.Field;
import org.jooq.Record2;
import org.jooq.Record4;
import org.jooq.Row4;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The generic parameters must match the slot types in order (Integer, Integer, Boolean,
 * Timestamp), or the casts in the getters would fail.
 */
public class UserUsertagsRecord extends UpdatableRecordImpl<UserUsertagsRecord> implements Record4<Integer, Integer, Boolean, Timestamp> {

	private static final long serialVersionUID = -1082114948;

	/**
	 * Setter for <code>user_usertags.user_id</code>.
	 */
	public void setUserId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>user_usertags.user_id</code>.
	 */
	public Integer getUserId() {
		// Returns null while slot 0 is unset.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>user_usertags.usertag_id</code>.
	 */
	public void setUsertagId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>user_usertags.usertag_id</code>.
	 */
	public Integer getUsertagId() {
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>user_usertags.manual</code>.
	 */
	public void setManual(Boolean value) {
		set(2, value);
	}

	/**
	 * Getter for <code>user_usertags.manual</code>.
	 */
	public Boolean getManual() {
		// The result is a Boolean object, not a primitive, so it can be null; callers that unbox
		// it to boolean get a NullPointerException on an unset flag.
		return (Boolean) get(2);
	}

	/**
	 * Setter for <code>user_usertags.created</code>.
	 */
	public void setCreated(Timestamp value) {
		set(3, value);
	}

	/**
	 * Getter for <code>user_usertags.created</code>.
	 */
	public Timestamp getCreated() {
		// The value is a java.sql.Timestamp taken straight from slot 3; nothing here sets it, so a
		// new record holds null until a value is given.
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
		// Narrows the inherited key to two Integer values; the cast does not alter them.
		return (Record2) super.key();
	}

	// -------------------------------------------------------------------------
	// Record4 type implementation
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row4<Integer, Integer, Boolean, Timestamp> fieldsRow() {
		// Lists the table's four columns in slot order, matching field1 to field4.
		return (Row4) super.fieldsRow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row4<Integer, Integer, Boolean, Timestamp> valuesRow() {
		return (Row4) super.valuesRow();
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field1() {
		return UserUsertags.USER_USERTAGS.USER_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field2() {
		return UserUsertags.USER_USERTAGS.USERTAG_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Boolean> field3() {
		// Column three is the Boolean one, so field3 is typed Field<Boolean>, not Integer.
		return UserUsertags.USER_USERTAGS.MANUAL;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Timestamp> field4() {
		// Returns the created column of the shared table definition, the same object the row type
		// refers to.
		return UserUsertags.USER_USERTAGS.CREATED;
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
		return getUsertagId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean component3() {
		return getManual();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Timestamp component4() {
		return getCreated();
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
		return getUsertagId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean value3() {
		// Delegates to getManual, so it too may return null.
		return getManual();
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
	public UserUsertagsRecord value1(Integer value) {
		setUserId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UserUsertagsRecord value2(Integer value) {
		setUsertagId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UserUsertagsRecord value3(Boolean value) {
		// Returns this so calls chain, e.g. value3(true).value4(ts).
		setManual(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UserUsertagsRecord value4(Timestamp value) {
		setCreated(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UserUsertagsRecord values(Integer value1, Integer value2, Boolean value3, Timestamp value4) {
		// Sets the four values in slot order, e.g. values(4, 11, false, ts) gives getUserId 4,
		// getUsertagId 11, getManual false and getCreated ts.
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
	 * Create a detached UserUsertagsRecord
	 */
	public UserUsertagsRecord() {
		// Creates a detached record with all four slots null; attach it before store or delete.
		super(UserUsertags.USER_USERTAGS);
	}

	/**
	 * Create a detached, initialised UserUsertagsRecord
	 */
	public UserUsertagsRecord(Integer userId, Integer usertagId, Boolean manual, Timestamp created) {
		// Writes each argument directly into its slot; a null created stays null here.
		super(UserUsertags.USER_USERTAGS);

		set(0, userId);
		set(1, usertagId);
		set(2, manual);
		set(3, created);
	}
}
