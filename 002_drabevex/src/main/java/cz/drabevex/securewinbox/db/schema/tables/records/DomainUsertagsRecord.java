/*
 * Holds one row of the domain_usertags table as a jOOQ updatable record of three columns: two
 * Integer ids and a creation Timestamp. Accessors read and write fixed indices 0 to 2, and the
 * Record3 methods delegate to them, so their order must stay aligned with the table's field order.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.DomainUsertags;

import java.sql.Timestamp;

import org.jooq.Field;
import org.jooq.Record2;
import org.jooq.Record3;
import org.jooq.Row3;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The key is two Integer columns wide. Because created is a Timestamp, those can only be domain_id
 * and usertag_id, so a row is identified by the pair rather than by one id.
 */
public class DomainUsertagsRecord extends UpdatableRecordImpl<DomainUsertagsRecord> implements Record3<Integer, Integer, Timestamp> {

	private static final long serialVersionUID = -1458986324;

	/**
	 * Setter for <code>domain_usertags.domain_id</code>.
	 */
	public void setDomainId(Integer value)
	{
		set(0, value);
	}

	/**
	 * Getter for <code>domain_usertags.domain_id</code>.
	 */
	public Integer getDomainId()
	{
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>domain_usertags.usertag_id</code>.
	 */
	public void setUsertagId(Integer value)
	{
		set(1, value);
	}

	/**
	 * Getter for <code>domain_usertags.usertag_id</code>.
	 */
	public Integer getUsertagId()
	{
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>domain_usertags.created</code>.
	 */
	public void setCreated(Timestamp value)
	{
		set(2, value);
	}

	/**
	 * Getter for <code>domain_usertags.created</code>.
	 */
	public Timestamp getCreated()
	{
		// created is a java.sql.Timestamp that this record never fills in itself. It stays null
		// unless a caller or the database supplies it.
		return (Timestamp) get(2);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record2<Integer, Integer> key()
	{
		// The cast narrows the result to Record2<Integer, Integer>; the returned key holds the
		// record's current id pair.
		return (Record2) super.key();
	}

	// -------------------------------------------------------------------------
	// Record3 type implementation
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row3<Integer, Integer, Timestamp> fieldsRow()
	{
		return (Row3) super.fieldsRow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row3<Integer, Integer, Timestamp> valuesRow()
	{
		return (Row3) super.valuesRow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Field<Integer> field1()
	{
		// Returns the shared static column; field1 to field3 follow indices 0 to 2.
		return DomainUsertags.DOMAIN_USERTAGS.DOMAIN_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field2()
	{
		return DomainUsertags.DOMAIN_USERTAGS.USERTAG_ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Timestamp> field3()
	{
		return DomainUsertags.DOMAIN_USERTAGS.CREATED;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component1()
	{
		return getDomainId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component2()
	{
		return getUsertagId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Timestamp component3()
	{
		return getCreated();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value1()
	{
		return getDomainId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value2()
	{
		return getUsertagId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Timestamp value3()
	{
		return getCreated();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DomainUsertagsRecord value1(Integer value)
	{
		setDomainId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DomainUsertagsRecord value2(Integer value)
	{
		setUsertagId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DomainUsertagsRecord value3(Timestamp value)
	{
		setCreated(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DomainUsertagsRecord values(Integer value1, Integer value2, Timestamp value3)
	{
		// Sets all three columns in index order and returns this. For example, values(3, 7, null)
		// stores domain 3, usertag 7 and a null created.
		value1(value1);
		value2(value2);
		value3(value3);
		return this;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached DomainUsertagsRecord
	 */
	public DomainUsertagsRecord()
	{
		// Binds the record to the DOMAIN_USERTAGS table with all three values null and no
		// Configuration attached.
		super(DomainUsertags.DOMAIN_USERTAGS);
	}

	/**
	 * Create a detached, initialised DomainUsertagsRecord
	 */
	public DomainUsertagsRecord(Integer domainId, Integer usertagId, Timestamp created)
	{
		// Writes the arguments directly at indices 0 to 2, so the parameter order domainId,
		// usertagId, created must match those indices.
		super(DomainUsertags.DOMAIN_USERTAGS);

		set(0, domainId);
		set(1, usertagId);
		set(2, created);
	}
}
