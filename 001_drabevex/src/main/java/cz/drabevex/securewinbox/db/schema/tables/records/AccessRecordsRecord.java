/*
 * Holds one row of access_records as four values at fixed indexes: 0 id, 1 box_id, 2 user_id and 3
 * timestamp. The named getters and setters read and write those indexes. The Record4 methods map
 * the same positions onto those accessors and onto the columns of AccessRecords.ACCESS_RECORDS, so
 * all three views have to change together when a column moves. Because the class extends
 * UpdatableRecordImpl, a record attached to a configuration can be stored, refreshed or deleted by
 * its single-column primary key.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.AccessRecords;

import java.sql.Timestamp;

import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record4;
import org.jooq.Row4;
import org.jooq.impl.UpdatableRecordImpl;

public class AccessRecordsRecord extends UpdatableRecordImpl<AccessRecordsRecord> implements Record4<Long, Long, Long, Timestamp>
{

    private static final long serialVersionUID = -2006344216;

    /**
     * Setter for <code>access_records.id</code>.
     */
    public void setId(Long value)
    {
        // setValue also marks the field as changed, and jOOQ uses that flag to decide which
        // columns a later store writes.
        setValue(0, value);
    }

    /**
     * Getter for <code>access_records.id</code>.
     */
    public Long getId()
    {
        // The cast holds because index 0 holds the Long id; an unset value comes back as null.
        return (Long) getValue(0);
    }

    /**
     * Setter for <code>access_records.box_id</code>.
     */
    public void setBoxId(Long value)
    {
        // Index 1 must stay aligned with field2, which names BOX_ID.
        setValue(1, value);
    }

    /**
     * Getter for <code>access_records.box_id</code>.
     */
    public Long getBoxId()
    {
        return (Long) getValue(1);
    }

    /**
     * Setter for <code>access_records.user_id</code>.
     */
    public void setUserId(Long value)
    {
        setValue(2, value);
    }

    /**
     * Getter for <code>access_records.user_id</code>.
     */
    public Long getUserId()
    {
        // An unset user_id returns null rather than throwing.
        return (Long) getValue(2);
    }

    /**
     * Setter for <code>access_records.timestamp</code>.
     */
    public void setTimestamp(Timestamp value)
    {
        // Index 3 is the last slot, matching field4 and value4.
        setValue(3, value);
    }

    /**
     * Getter for <code>access_records.timestamp</code>.
     */
    public Timestamp getTimestamp()
    {
        return (Timestamp) getValue(3);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Long> key()
    {
        // The primary key is one Long column, so the generic key is narrowed with a raw cast to
        // Record1<Long>.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Record4 type implementation
    // -------------------------------------------------------------------------

    @Override
    public Row4<Long, Long, Long, Timestamp> fieldsRow()
    {
        // Returns the four columns in the same order as field1 to field4.
        return (Row4) super.fieldsRow();
    }

    @Override
    public Row4<Long, Long, Long, Timestamp> valuesRow()
    {
        // Current values in index order; after values(1L, 2L, 3L, t) this row is (1, 2, 3, t).
        return (Row4) super.valuesRow();
    }

    @Override
    public Field<Long> field1()
    {
        // Takes its columns from the shared static table instance, not from an alias.
        return AccessRecords.ACCESS_RECORDS.ID;
    }

    @Override
    public Field<Long> field2()
    {
        return AccessRecords.ACCESS_RECORDS.BOX_ID;
    }

    @Override
    public Field<Long> field3()
    {
        return AccessRecords.ACCESS_RECORDS.USER_ID;
    }

    @Override
    public Field<Timestamp> field4()
    {
        return AccessRecords.ACCESS_RECORDS.TIMESTAMP;
    }

    @Override
    public Long value1()
    {
        // value1 to value4 read through the named getters, so the index mapping lives in one
        // place.
        return getId();
    }

    @Override
    public Long value2()
    {
        return getBoxId();
    }

    @Override
    public Long value3()
    {
        return getUserId();
    }

    @Override
    public Timestamp value4()
    {
        return getTimestamp();
    }

    @Override
    public AccessRecordsRecord value1(Long value)
    {
        setId(value);
        // Returning this allows chaining, for example new
        // AccessRecordsRecord().value2(5L).value3(7L).
        return this;
    }

    @Override
    public AccessRecordsRecord value2(Long value)
    {
        setBoxId(value);
        return this;
    }

    @Override
    public AccessRecordsRecord value3(Long value)
    {
        setUserId(value);
        return this;
    }

    @Override
    public AccessRecordsRecord value4(Timestamp value)
    {
        setTimestamp(value);
        return this;
    }

    @Override
    public AccessRecordsRecord values(Long value1, Long value2, Long value3, Timestamp value4)
    {
        // Each argument goes through its own setter in index order, so all four fields are marked
        // changed, even when a value is null.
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
     * Create a detached AccessRecordsRecord
     */
    public AccessRecordsRecord()
    {
        // The new record is not attached to any configuration, so it has to be attached before
        // store, refresh or delete can reach a database.
        super(AccessRecords.ACCESS_RECORDS);
    }

    /**
     * Create a detached, initialised AccessRecordsRecord
     */
    public AccessRecordsRecord(Long id, Long boxId, Long userId, Timestamp timestamp)
    {
        super(AccessRecords.ACCESS_RECORDS);

        // Writes by index directly instead of through the setters, so the arguments must follow
        // the order 0 to 3.
        setValue(0, id);
        setValue(1, boxId);
        setValue(2, userId);
        setValue(3, timestamp);
    }
}
