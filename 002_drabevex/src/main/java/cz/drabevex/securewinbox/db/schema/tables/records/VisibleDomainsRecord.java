/*
 * Holds one row of visible_domains as two Integer slots: domain_id at index 0 and
 * visible_domain_id at index 1. Named accessors own those indices, and the Record2 methods call
 * them. The key is typed as two Integer values, and UpdatableRecordImpl stores or deletes the row
 * by that key once the record is attached.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.VisibleDomains;

import org.jooq.Field;
import org.jooq.Record2;
import org.jooq.Row2;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Implements Record2 so the row can be read and written positionally as (domain_id,
 * visible_domain_id).
 */
public class VisibleDomainsRecord extends UpdatableRecordImpl<VisibleDomainsRecord> implements Record2<Integer, Integer> {

	/**
	 * Fixes the serialized form; changing it makes earlier serialized records unreadable.
	 */
	private static final long serialVersionUID = 858686409;

	/**
	 * Setter for <code>visible_domains.domain_id</code>.
	 */
	public void setDomainId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>visible_domains.domain_id</code>.
	 */
	public Integer getDomainId() {
		// Returns null until slot 0 has been set by a setter or a constructor.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>visible_domains.visible_domain_id</code>.
	 */
	public void setVisibleDomainId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>visible_domains.visible_domain_id</code>.
	 */
	public Integer getVisibleDomainId() {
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
		// Narrows the inherited key record to two Integer values; the cast changes only the static
		// type.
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
		// field1 and field2 must match slots 0 and 1, so fieldN and valueN name the same column.
		return VisibleDomains.VISIBLE_DOMAINS.DOMAIN_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field2() {
		return VisibleDomains.VISIBLE_DOMAINS.VISIBLE_DOMAIN_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component1() {
		return getDomainId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component2() {
		return getVisibleDomainId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value1() {
		// Reads through getDomainId rather than get(0), keeping one index per column.
		return getDomainId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value2() {
		return getVisibleDomainId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public VisibleDomainsRecord value1(Integer value) {
		// Returns this so calls chain, e.g. value1(2).value2(8).
		setDomainId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public VisibleDomainsRecord value2(Integer value) {
		setVisibleDomainId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public VisibleDomainsRecord values(Integer value1, Integer value2) {
		// Applies both values in order, e.g. values(2, 8) gives getDomainId 2 and
		// getVisibleDomainId 8.
		value1(value1);
		value2(value2);
		return this;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached VisibleDomainsRecord
	 */
	public VisibleDomainsRecord() {
		// Binds the record to the table definition with both slots null; it stays detached until
		// attached to a configuration.
		super(VisibleDomains.VISIBLE_DOMAINS);
	}

	/**
	 * Create a detached, initialised VisibleDomainsRecord
	 */
	public VisibleDomainsRecord(Integer domainId, Integer visibleDomainId) {
		// Fills slot 0 with domainId and slot 1 with visibleDomainId directly after binding the
		// table.
		super(VisibleDomains.VISIBLE_DOMAINS);

		set(0, domainId);
		set(1, visibleDomainId);
	}
}
