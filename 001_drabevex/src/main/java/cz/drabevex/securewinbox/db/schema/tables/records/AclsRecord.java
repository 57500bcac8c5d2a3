/*
 * Holds one row of acls as six values at fixed indexes: 0 id, 1 box_id, 2 user_id, 3 rights, 4
 * created and 5 modified. The named accessors read and write those slots. The Record6 methods map
 * the same positions onto those accessors and onto the columns of Acls.ACLS, so a change to any
 * one column has to be made in all three places. Because it extends UpdatableRecordImpl, an
 * attached record can be stored, refreshed or deleted through its single Long primary key.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.Acls;

import java.sql.Timestamp;

import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record6;
import org.jooq.Row6;
import org.jooq.impl.UpdatableRecordImpl;

public class AclsRecord extends UpdatableRecordImpl<AclsRecord> implements Record6<Long, Long, Long, Long, Timestamp, Timestamp>
{

    private static final long serialVersionUID = 1462100830;

    /**
     * Setter for <code>acls.id</code>.
     */
    public void setId(Long value)
    {
        // setValue marks id as changed; jOOQ later uses that flag when it stores the record.
        setValue(0, value);
    }

    /**
     * Getter for <code>acls.id</code>.
     */
    public Long getId()
    {
        return (Long) getValue(0);
    }

    /**
     * Setter for <code>acls.box_id</code>.
     */
    public void setBoxId(Long value)
    {
        setValue(1, value);
    }

    /**
     * Getter for <code>acls.box_id</code>.
     */
    public Long getBoxId()
    {
        return (Long) getValue(1);
    }

    /**
     * Setter for <code>acls.user_id</code>.
     */
    public void setUserId(Long value)
    {
        setValue(2, value);
    }

    /**
     * Getter for <code>acls.user_id</code>.
     */
    public Long getUserId()
    {
        return (Long) getValue(2);
    }

    /**
     * Setter for <code>acls.rights</code>.
     */
    public void setRights(Long value)
    {
        // rights is held as a plain Long at index 3, with no checking of its value here.
        setValue(3, value);
    }

    /**
     * Getter for <code>acls.rights</code>.
     */
    public Long getRights()
    {
        // The cast holds because index 3 is declared Long; an unset value returns null.
        return (Long) getValue(3);
    }

    /**
     * Setter for <code>acls.created</code>.
     */
    public void setCreated(Timestamp value)
    {
        setValue(4, value);
    }

    /**
     * Getter for <code>acls.created</code>.
     */
    public Timestamp getCreated()
    {
        // created sits at index 4 and modified at index 5, so the two timestamps must not be
        // swapped when editing these accessors.
        return (Timestamp) getValue(4);
    }

    /**
     * Setter for <code>acls.modified</code>.
     */
    public void setModified(Timestamp value)
    {
        setValue(5, value);
    }

    /**
     * Getter for <code>acls.modified</code>.
     */
    public Timestamp getModified()
    {
        // Returns null until modified has been set or loaded.
        return (Timestamp) getValue(5);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Long> key()
    {
        // The primary key is one Long column, which makes the raw cast to Record1<Long> hold.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Record6 type implementation
    // -------------------------------------------------------------------------

    @Override
    public Row6<Long, Long, Long, Long, Timestamp, Timestamp> fieldsRow()
    {
        return (Row6) super.fieldsRow();
    }

    @Override
    public Row6<Long, Long, Long, Long, Timestamp, Timestamp> valuesRow()
    {
        // Current values in index order; values(1L, 2L, 3L, 4L, c, m) gives the row (1, 2, 3, 4,
        // c, m).
        return (Row6) super.valuesRow();
    }

    @Override
    public Field<Long> field1()
    {
        return Acls.ACLS.ID;
    }

    @Override
    public Field<Long> field2()
    {
        return Acls.ACLS.BOX_ID;
    }

    @Override
    public Field<Long> field3()
    {
        return Acls.ACLS.USER_ID;
    }

    @Override
    public Field<Long> field4()
    {
        // field4 names the column stored at index 3, the same slot setRights writes.
        return Acls.ACLS.RIGHTS;
    }

    @Override
    public Field<Timestamp> field5()
    {
        return Acls.ACLS.CREATED;
    }

    @Override
    public Field<Timestamp> field6()
    {
        // field6 must stay the column held at index 5, matching value6 and setModified.
        return Acls.ACLS.MODIFIED;
    }

    @Override
    public Long value1()
    {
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
    public Long value4()
    {
        // Reads through getRights, keeping the index for rights in one accessor.
        return getRights();
    }

    @Override
    public Timestamp value5()
    {
        return getCreated();
    }

    @Override
    public Timestamp value6()
    {
        return getModified();
    }

    @Override
    public AclsRecord value1(Long value)
    {
        setId(value);
        return this;
    }

    @Override
    public AclsRecord value2(Long value)
    {
        setBoxId(value);
        return this;
    }

    @Override
    public AclsRecord value3(Long value)
    {
        setUserId(value);
        return this;
    }

    @Override
    public AclsRecord value4(Long value)
    {
        setRights(value);
        return this;
    }

    @Override
    public AclsRecord value5(Timestamp value)
    {
        setCreated(value);
        return this;
    }

    @Override
    public AclsRecord value6(Timestamp value)
    {
        setModified(value);
        // Returning this lets updates chain, for example record.value4(7L).value6(now).
        return this;
    }

    @Override
    public AclsRecord values(Long value1, Long value2, Long value3, Long value4, Timestamp value5, Timestamp value6)
    {
        // Each argument is applied through its setter in index order, so all six fields are
        // flagged as changed.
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
     * Create a detached AclsRecord
     */
    public AclsRecord()
    {
        // The record starts detached and must be attached to a configuration before store, refresh
        // or delete.
        super(Acls.ACLS);
    }

    /**
     * Create a detached, initialised AclsRecord
     */
    public AclsRecord(Long id, Long boxId, Long userId, Long rights, Timestamp created, Timestamp modified)
    {
        super(Acls.ACLS);

        // Writes by index without the setters, so the constructor's parameter order must match
        // indexes 0 to 5.
        setValue(0, id);
        setValue(1, boxId);
        setValue(2, userId);
        setValue(3, rights);
        setValue(4, created);
        setValue(5, modified);
    }
}
