/*
 * Holds one row of the SECUREWINBOX.BOX_META table as a jOOQ updatable record with seven
 * positional values: two Integer ids, a Boolean, a Timestamp, an Integer count and two more
 * Booleans. Typed getters and setters cast each value by index. The Record7 accessors (fieldN,
 * valueN, componentN and the bulk values method) all delegate to those getters and setters, and
 * fieldN returns the matching column from BoxMeta. The index order, the table's column order and
 * the type arguments must agree for reads to return the intended column.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.BoxMeta;

import org.jooq.Field;
import org.jooq.Record2;
import org.jooq.Row7;

/**
 * Warnings are suppressed for the unchecked casts from get(int) and for the raw Record2 and Row7
 * types narrowed in key(), fieldsRow() and valuesRow().
 */
@java.lang.SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class BoxMetaRecord extends org.jooq.impl.UpdatableRecordImpl<cz.drabevex.securewinbox.db.schema.tables.records.BoxMetaRecord> implements org.jooq.Record7<java.lang.Integer, java.lang.Integer, java.lang.Boolean, java.sql.Timestamp, java.lang.Integer, java.lang.Boolean, java.lang.Boolean> {

	// Serialization version checked when a serialized instance is read back.
	private static final long serialVersionUID = -1348618011;

	/**
	 * Setter for <code>SECUREWINBOX.BOX_META.BOX_ID</code>.
	 */
	public void setBoxId(java.lang.Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.BOX_META.BOX_ID</code>.
	 */
	public java.lang.Integer getBoxId() {
		// BOX_ID, USER_ID and VISIT_COUNT at indexes 0, 1 and 4 are all Integer, so a wrong index
		// among them passes the cast and returns another column.
		return (java.lang.Integer) get(0);
	}

	/**
	 * Setter for <code>SECUREWINBOX.BOX_META.USER_ID</code>.
	 */
	public void setUserId(java.lang.Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.BOX_META.USER_ID</code>.
	 */
	public java.lang.Integer getUserId() {
		return (java.lang.Integer) get(1);
	}

	/**
	 * Setter for <code>SECUREWINBOX.BOX_META.ACCESSED</code>.
	 */
	public void setAccessed(java.lang.Boolean value) {
		set(2, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.BOX_META.ACCESSED</code>.
	 */
	public java.lang.Boolean getAccessed() {
		// ACCESSED is a boxed Boolean and may be null when unset or SQL NULL. Using it directly in
		// an if statement unboxes it and throws a NullPointerException in that case.
		return (java.lang.Boolean) get(2);
	}

	/**
	 * Setter for <code>SECUREWINBOX.BOX_META.LAST_VISIT</code>.
	 */
	public void setLastVisit(java.sql.Timestamp value) {
		set(3, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.BOX_META.LAST_VISIT</code>.
	 */
	public java.sql.Timestamp getLastVisit() {
		// LAST_VISIT is the only Timestamp column, at index 3, and may be null for a row that has
		// not recorded a visit time.
		return (java.sql.Timestamp) get(3);
	}

	/**
	 * Setter for <code>SECUREWINBOX.BOX_META.VISIT_COUNT</code>.
	 */
	public void setVisitCount(java.lang.Integer value) {
		set(4, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.BOX_META.VISIT_COUNT</code>.
	 */
	public java.lang.Integer getVisitCount() {
		// VISIT_COUNT may be null, so code that increments it must treat null before unboxing. For
		// example, null becomes 1 on the first visit only if the caller handles it.
		return (java.lang.Integer) get(4);
	}

	/**
	 * Setter for <code>SECUREWINBOX.BOX_META.WATCHED</code>.
	 */
	public void setWatched(java.lang.Boolean value) {
		set(5, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.BOX_META.WATCHED</code>.
	 */
	public java.lang.Boolean getWatched() {
		// WATCHED and WATCHED_ACCESSES at indexes 5 and 6 are adjacent Booleans. Swapping their
		// indexes would compile and cast without error, so change them together with field6 and
		// field7.
		return (java.lang.Boolean) get(5);
	}

	/**
	 * Setter for <code>SECUREWINBOX.BOX_META.WATCHED_ACCESSES</code>.
	 */
	public void setWatchedAccesses(java.lang.Boolean value) {
		set(6, value);
	}

	/**
	 * Getter for <code>SECUREWINBOX.BOX_META.WATCHED_ACCESSES</code>.
	 */
	public java.lang.Boolean getWatchedAccesses() {
		return (java.lang.Boolean) get(6);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record2<java.lang.Integer, java.lang.Integer> key() {
		// The primary key has two Integer parts. The table has three Integer columns, so check
		// BoxMeta for which two they are before relying on it.
		return (Record2) super.key();
	}

	// -------------------------------------------------------------------------
	// Record7 type implementation
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row7<java.lang.Integer, java.lang.Integer, java.lang.Boolean, java.sql.Timestamp, java.lang.Integer, java.lang.Boolean, java.lang.Boolean> fieldsRow() {
		// Column definitions in record order, typed as Row7 so their types are kept in queries.
		return (Row7) super.fieldsRow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row7<java.lang.Integer, java.lang.Integer, java.lang.Boolean, java.sql.Timestamp, java.lang.Integer, java.lang.Boolean, java.lang.Boolean> valuesRow() {
		// Wraps this record's current values in the same seven-position order as fieldsRow.
		return (Row7) super.valuesRow();
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.Integer> field1() {
		// Each fieldN returns the BoxMeta.BOX_META column at position N-1, e.g. field5 is
		// VISIT_COUNT, matching get(4).
		return BoxMeta.BOX_META.BOX_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.Integer> field2() {
		return BoxMeta.BOX_META.USER_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.Boolean> field3() {
		return BoxMeta.BOX_META.ACCESSED;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.sql.Timestamp> field4() {
		return BoxMeta.BOX_META.LAST_VISIT;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.Integer> field5() {
		return BoxMeta.BOX_META.VISIT_COUNT;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.Boolean> field6() {
		return BoxMeta.BOX_META.WATCHED;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<java.lang.Boolean> field7() {
		return BoxMeta.BOX_META.WATCHED_ACCESSES;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Integer component1() {
		// componentN reads through the getter for position N-1, allowing positional destructuring
		// of the seven values.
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
	public java.lang.Boolean component3() {
		return getAccessed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.sql.Timestamp component4() {
		return getLastVisit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Integer component5() {
		return getVisitCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Boolean component6() {
		return getWatched();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Boolean component7() {
		return getWatchedAccesses();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Integer value1() {
		// A valueN call with no argument is the Record7 positional read and returns the same value
		// as componentN.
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
	public java.lang.Boolean value3() {
		return getAccessed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.sql.Timestamp value4() {
		return getLastVisit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Integer value5() {
		return getVisitCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Boolean value6() {
		return getWatched();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.lang.Boolean value7() {
		return getWatchedAccesses();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxMetaRecord value1(java.lang.Integer value) {
		// Each one-argument valueN sets its column through the matching setter and returns this so
		// assignments can be chained.
		setBoxId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxMetaRecord value2(java.lang.Integer value) {
		setUserId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxMetaRecord value3(java.lang.Boolean value) {
		setAccessed(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxMetaRecord value4(java.sql.Timestamp value) {
		setLastVisit(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxMetaRecord value5(java.lang.Integer value) {
		setVisitCount(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxMetaRecord value6(java.lang.Boolean value) {
		setWatched(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxMetaRecord value7(java.lang.Boolean value) {
		setWatchedAccesses(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxMetaRecord values(java.lang.Integer value1, java.lang.Integer value2, java.lang.Boolean value3, java.sql.Timestamp value4, java.lang.Integer value5, java.lang.Boolean value6, java.lang.Boolean value7) {
		// Writes all seven positions in column order through value1 to value7. Null arguments
		// clear the column instead of leaving the previous value in place.
		value1(value1);
		value2(value2);
		value3(value3);
		value4(value4);
		value5(value5);
		value6(value6);
		value7(value7);
		return this;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached BoxMetaRecord
	 */
	public BoxMetaRecord() {
		// Binds the record to BOX_META with no configuration attached; attach it before store,
		// refresh or delete.
		super(BoxMeta.BOX_META);
	}

	/**
	 * Create a detached, initialised BoxMetaRecord
	 */
	public BoxMetaRecord(java.lang.Integer boxId, java.lang.Integer userId, java.lang.Boolean accessed, java.sql.Timestamp lastVisit, java.lang.Integer visitCount, java.lang.Boolean watched, java.lang.Boolean watchedAccesses) {
		// Arguments go to indexes 0 to 6 in column order. The three Boolean parameters (accessed,
		// watched, watchedAccesses) and the Integer ones must be passed in this exact order,
		// because a swap would not be caught by their types.
		super(BoxMeta.BOX_META);

		set(0, boxId);
		set(1, userId);
		set(2, accessed);
		set(3, lastVisit);
		set(4, visitCount);
		set(5, watched);
		set(6, watchedAccesses);
	}
}
