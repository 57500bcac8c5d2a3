/*
 * Maps one row of the USER_BOXES table to a typed jOOQ record of five columns: three Long
 * identifiers, a Boolean favorite flag and a String class value. Each named getter and setter
 * reads or writes one fixed slot by position, and the Record5 accessors delegate to those same
 * getters and setters. Both constructors bind the record to UserBoxes.USER_BOXES, so slot
 * positions follow that table's field order.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.UserBoxes;

import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record5;
import org.jooq.Row5;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({
        "all", "unchecked", "rawtypes"
})
public class UserBoxesRecord extends UpdatableRecordImpl<UserBoxesRecord>
        implements
        Record5<Long, Long, Long, Boolean, String> {

    private static final long serialVersionUID = 1518971795;

    // Slot 0 holds ID; positions 0 to 4 here must stay in the same order as field1 to field5
    // below, or values land in the wrong column.
    public void setId(Long value) {
        setValue(0, value);
    }

    public Long getId() {
        // The cast relies on slot 0 holding a Long, which the Record5 type parameters promise.
        return (Long) getValue(0);
    }

    public void setUserId(Long value) {
        setValue(1, value);
    }

    public Long getUserId() {
        return (Long) getValue(1);
    }

    public void setBoxId(Long value) {
        setValue(2, value);
    }

    public Long getBoxId() {
        return (Long) getValue(2);
    }

    public void setFavorite(Boolean value) {
        setValue(3, value);
    }

    public Boolean getFavorite() {
        return (Boolean) getValue(3);
    }

    public void setClass_(String value) {
        setValue(4, value);
    }

    public String getClass_() {
        return (String) getValue(4);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Long> key() {
        // The superclass returns an untyped key record; the raw cast narrows it to a one-column
        // Long key.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Record5 type implementation
    // -------------------------------------------------------------------------

    @Override
    public Row5<Long, Long, Long, Boolean, String> fieldsRow() {
        // The cast is safe only while the table keeps exactly these five column types in this
        // order.
        return (Row5) super.fieldsRow();
    }

    @Override
    public Row5<Long, Long, Long, Boolean, String> valuesRow() {
        return (Row5) super.valuesRow();
    }

    // The field1 to field5 methods return the table's column objects, which pair with value1 to
    // value5 by position.
    public Field<Long> field1() {
        return UserBoxes.USER_BOXES.ID;
    }

    public Field<Long> field2() {
        return UserBoxes.USER_BOXES.USER_ID;
    }

    public Field<Long> field3() {
        return UserBoxes.USER_BOXES.BOX_ID;
    }

    public Field<Boolean> field4() {
        return UserBoxes.USER_BOXES.FAVORITE;
    }

    public Field<String> field5() {
        return UserBoxes.USER_BOXES.CLASS;
    }

    @Override
    public Long value1() {
        return getId();
    }

    @Override
    public Long value2() {
        return getUserId();
    }

    @Override
    public Long value3() {
        return getBoxId();
    }

    @Override
    public Boolean value4() {
        return getFavorite();
    }

    @Override
    public String value5() {
        return getClass_();
    }

    // Each one-argument valueN setter returns this, so calls can be chained, as in
    // record.value1(1L).value4(true).
    @Override
    public UserBoxesRecord value1(Long value) {
        setId(value);
        return this;
    }

    @Override
    public UserBoxesRecord value2(Long value) {
        setUserId(value);
        return this;
    }

    @Override
    public UserBoxesRecord value3(Long value) {
        setBoxId(value);
        return this;
    }

    @Override
    public UserBoxesRecord value4(Boolean value) {
        setFavorite(value);
        return this;
    }

    @Override
    public UserBoxesRecord value5(String value) {
        setClass_(value);
        return this;
    }

    @Override
    public UserBoxesRecord values(Long value1, Long value2, Long value3, Boolean value4,
            String value5) {
        return this;
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached UserBoxesRecord
     */
    public UserBoxesRecord() {
        // A record made here is detached, so nothing in it reaches the database until it is
        // attached to a configuration.
        super(UserBoxes.USER_BOXES);
    }

    /**
     * Create a detached, initialised UserBoxesRecord
     */
    public UserBoxesRecord(Long id, Long userId, Long boxId, Boolean favorite, String class_) {
        super(UserBoxes.USER_BOXES);

        // Writing through setValue by index fills the same slots the named setters use, in column
        // order 0 to 4.
        setValue(0, id);
        setValue(1, userId);
        setValue(2, boxId);
        setValue(3, favorite);
        setValue(4, class_);
    }
}
