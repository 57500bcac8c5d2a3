/*
 * Holds per-user state for a box as a jOOQ updatable record with six slots: box_id, user_id,
 * accessed, last_visit, visit_count and watched. Named accessors read and write slots 0 to 5 by
 * index. The Record6 methods map the same positions to the BoxMeta columns and to those accessors,
 * and values sets all six by chaining. The primary key spans two columns.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.BoxMeta;

import java.sql.Timestamp;

import org.jooq.Field;
import org.jooq.Record2;
import org.jooq.Record6;
import org.jooq.Row6;
import org.jooq.impl.UpdatableRecordImpl;

public class BoxMetaRecord extends UpdatableRecordImpl<BoxMetaRecord> implements Record6<Integer, Integer, Boolean, Timestamp, Integer, Boolean> {

	/**
	 * Fixes the serialization identity; a changed value makes instances serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -1194629415L;

	/**
	 * Setter for <code>box_meta.box_id</code>.
	 */
	public void setBoxId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>box_meta.box_id</code>.
	 */
	public Integer getBoxId() {
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>box_meta.user_id</code>.
	 */
	public void setUserId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>box_meta.user_id</code>.
	 */
	public Integer getUserId() {
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>box_meta.accessed</code>.
	 */
	public void setAccessed(Boolean value) {
		set(2, value);
	}

	/**
	 * Getter for <code>box_meta.accessed</code>.
	 */
	public Boolean getAccessed() {
		// The result is a Boolean that is null when unset, so a test like if (r.getAccessed())
		// throws NullPointerException on a fresh record.
		return (Boolean) get(2);
	}

	/**
	 * Setter for <code>box_meta.last_visit</code>.
	 */
	public void setLastVisit(Timestamp value) {
		set(3, value);
	}

	/**
	 * Getter for <code>box_meta.last_visit</code>.
	 */
	public Timestamp getLastVisit() {
		return (Timestamp) get(3);
	}

	/**
	 * Setter for <code>box_meta.visit_count</code>.
	 */
	public void setVisitCount(Integer value) {
		set(4, value);
	}

	/**
	 * Getter for <code>box_meta.visit_count</code>.
	 */
	public Integer getVisitCount() {
		// visit_count is a nullable Integer; computing getVisitCount() + 1 on a record whose count
		// was never set throws NullPointerException.
		return (Integer) get(4);
	}

	/**
	 * Setter for <code>box_meta.watched</code>.
	 */
	public void setWatched(Boolean value) {
		set(5, value);
	}

	/**
	 * Getter for <code>box_meta.watched</code>.
	 */
	public Boolean getWatched() {
		// watched is a nullable Boolean like accessed, so compare it with Boolean.TRUE.equals(...)
		// when null is possible.
		return (Boolean) get(5);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record2<Integer, Integer> key() {
		// Narrows the inherited key to a two-column Record2 of Integers; the raw cast converts
		// nothing.
		return (Record2) super.key();
	}

	// -------------------------------------------------------------------------
	// Record6 type implementation
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row6<Integer, Integer, Boolean, Timestamp, Integer, Boolean> fieldsRow() {
		// fieldsRow holds the six column definitions and valuesRow holds the current values, both
		// in slot order 0 to 5.
		return (Row6) super.fieldsRow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row6<Integer, Integer, Boolean, Timestamp, Integer, Boolean> valuesRow() {
		return (Row6) super.valuesRow();
	}

	/**
	 * fieldN positions are slot index plus one; for example, field5 is VISIT_COUNT because
	 * setVisitCount writes slot 4.
	 */
	public Field<Integer> field1() {
		return BoxMeta.BOX_META.BOX_ID;
	}

	public Field<Integer> field2() {
		return BoxMeta.BOX_META.USER_ID;
	}

	public Field<Boolean> field3() {
		return BoxMeta.BOX_META.ACCESSED;
	}

	public Field<Timestamp> field4() {
		return BoxMeta.BOX_META.LAST_VISIT;
	}

	public Field<Integer> field5() {
		return BoxMeta.BOX_META.VISIT_COUNT;
	}

	public Field<Boolean> field6() {
		return BoxMeta.BOX_META.WATCHED;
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
	public Boolean value3() {
		// Each valueN getter delegates to the named getter for the same slot, so value3 and
		// getAccessed always agree.
		return getAccessed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Timestamp value4() {
		return getLastVisit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value5() {
		return getVisitCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean value6() {
		return getWatched();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxMetaRecord value1(Integer value) {
		setBoxId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxMetaRecord value2(Integer value) {
		setUserId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxMetaRecord value3(Boolean value) {
		// The setter-style valueN methods store through the named setters and return this, so
		// value5(1).value6(true) sets the count to 1 and watched to true.
		setAccessed(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxMetaRecord value4(Timestamp value) {
		setLastVisit(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxMetaRecord value5(Integer value) {
		setVisitCount(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxMetaRecord value6(Boolean value) {
		setWatched(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxMetaRecord values(Integer value1, Integer value2, Boolean value3, Timestamp value4, Integer value5, Boolean value6) {
		// Sets all six in position order; a null argument writes null into that column rather than
		// skipping it.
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
	 * Create a detached BoxMetaRecord
	 */
	public BoxMetaRecord() {
		super(BoxMeta.BOX_META);
	}

	/**
	 * Create a detached, initialised BoxMetaRecord
	 */
	public BoxMetaRecord(Integer boxId, Integer userId, Boolean accessed, Timestamp lastVisit, Integer visitCount, Boolean watched) {
		// Fills slots directly by index in parameter order; any change in column order must be
		// mirrored here and in the accessors.
		super(BoxMeta.BOX_META);

		set(0, boxId);
		set(1, userId);
		set(2, accessed);
		set(3, lastVisit);
		set(4, visitCount);
		set(5, watched);
	}
}
