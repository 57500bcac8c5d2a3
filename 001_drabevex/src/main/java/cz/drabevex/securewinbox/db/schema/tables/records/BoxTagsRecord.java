/*
 * Holds one box_tags row as a jOOQ updatable record that links a box_id (slot 0) to a tag_id (slot
 * 1). Accessors, Record2 methods and values all use that same two-slot order.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.BoxTags;

import org.jooq.Field;
import org.jooq.Record2;
import org.jooq.Row2;
import org.jooq.impl.UpdatableRecordImpl;

public class BoxTagsRecord extends UpdatableRecordImpl<BoxTagsRecord> implements Record2<Integer, Integer> {

	/**
	 * Fixes the serialization identity; changing it breaks deserializing previously written
	 * instances.
	 */
	private static final long serialVersionUID = 525097700L;

	/**
	 * Setter for <code>box_tags.box_id</code>.
	 */
	public void setBoxId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>box_tags.box_id</code>.
	 */
	public Integer getBoxId() {
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>box_tags.tag_id</code>.
	 */
	public void setTagId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>box_tags.tag_id</code>.
	 */
	public Integer getTagId() {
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
		// The record has only two columns and the key is a Record2, so the key holds both box_id
		// and tag_id, and changing either value changes the key.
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
	 * field1 is BOX_ID and field2 is TAG_ID, matching slots 0 and 1 used by the getters.
	 */
	public Field<Integer> field1() {
		return BoxTags.BOX_TAGS.BOX_ID;
	}

	public Field<Integer> field2() {
		return BoxTags.BOX_TAGS.TAG_ID;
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
		return getTagId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxTagsRecord value1(Integer value) {
		setBoxId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxTagsRecord value2(Integer value) {
		setTagId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BoxTagsRecord values(Integer value1, Integer value2) {
		// Sets box_id then tag_id through the value setters and returns this; null arguments store
		// null.
		value1(value1);
		value2(value2);
		return this;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached BoxTagsRecord
	 */
	public BoxTagsRecord() {
		super(BoxTags.BOX_TAGS);
	}

	/**
	 * Create a detached, initialised BoxTagsRecord
	 */
	public BoxTagsRecord(Integer boxId, Integer tagId) {
		// Writes slot 0 and slot 1 directly in parameter order.
		super(BoxTags.BOX_TAGS);

		set(0, boxId);
		set(1, tagId);
	}
}
