/*
 * Holds one BOX_TAGS row as three Integer slots: slot 0 box id, slot 1 tag id, slot 2 order. The
 * typed setters and getters write and read those slots through the inherited set and get. The
 * Record3 methods (fieldN, componentN, valueN, values) map position N onto slot N−1, so every
 * method must follow the same order. The constructors create the record detached, and it needs a
 * jOOQ configuration before it can read or write the database.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class BoxTagsRecord extends org.jooq.impl.UpdatableRecordImpl<cz.drabevex.securewinbox.db.schema.tables.records.BoxTagsRecord> implements org.jooq.Record3<java.lang.Integer, java.lang.Integer, java.lang.Integer> {

    // Java serialization version of this class; changing it stops instances serialized under the
    // old value from deserializing.
    private static final long serialVersionUID = 1893799094;

    public void setBoxId(java.lang.Integer value) {
        set(0, value);
    }

    public java.lang.Integer getBoxId() {
        // The cast only narrows the stored Object. The result is null when the slot was never set
        // or the column holds SQL NULL, so unboxing it into an int can throw NullPointerException.
        return (java.lang.Integer) get(0);
    }

    public void setTagId(java.lang.Integer value) {
        set(1, value);
    }

    public java.lang.Integer getTagId() {
        return (java.lang.Integer) get(1);
    }

    // Slot 2 is the third member of the Record3 tuple, so field3, component3 and value3 all
    // resolve to it.
    public void setOrder(java.lang.Integer value) {
        set(2, value);
    }

    public java.lang.Integer getOrder() {
        return (java.lang.Integer) get(2);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Record2<java.lang.Integer, java.lang.Integer> key() {
        // The key has two Integer parts, hence Record2 where single-column keys use Record1. The
        // raw cast leaves the type arguments unchecked by the compiler.
        return (org.jooq.Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Record3 type implementation
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Row3<java.lang.Integer, java.lang.Integer, java.lang.Integer> fieldsRow() {
        return (org.jooq.Row3) super.fieldsRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Row3<java.lang.Integer, java.lang.Integer, java.lang.Integer> valuesRow() {
        return (org.jooq.Row3) super.valuesRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.Integer> field1() {
        return cz.drabevex.securewinbox.db.schema.tables.BoxTags.BOX_TAGS.BOX_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.Integer> field2() {
        return cz.drabevex.securewinbox.db.schema.tables.BoxTags.BOX_TAGS.TAG_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.Integer> field3() {
        return cz.drabevex.securewinbox.db.schema.tables.BoxTags.BOX_TAGS.ORDER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer component1() {
        return getBoxId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer component2() {
        return getTagId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer component3() {
        return getOrder();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer value1() {
        return getBoxId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer value2() {
        return getTagId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer value3() {
        return getOrder();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxTagsRecord value1(java.lang.Integer value) {
        setBoxId(value);
        // Returning this lets calls chain, as in new
        // BoxTagsRecord().value1(5).value2(9).value3(0).
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxTagsRecord value2(java.lang.Integer value) {
        setTagId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxTagsRecord value3(java.lang.Integer value) {
        setOrder(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxTagsRecord values(java.lang.Integer value1, java.lang.Integer value2, java.lang.Integer value3) {
        // Each call goes through the matching setter, so values(1, 2, 3) leaves getBoxId 1,
        // getTagId 2 and getOrder 3. All three parameters are Integer, so swapped arguments still
        // compile.
        value1(value1);
        value2(value2);
        value3(value3);
        return this;
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached BoxTagsRecord
     */
    public BoxTagsRecord() {
        super(cz.drabevex.securewinbox.db.schema.tables.BoxTags.BOX_TAGS);
    }

    /**
     * Create a detached, initialised BoxTagsRecord
     */
    public BoxTagsRecord(java.lang.Integer boxId, java.lang.Integer tagId, java.lang.Integer order) {
        // Unlike the no-argument constructor, this one writes all three slots through set, which
        // the inherited record tracks as changed values.
        super(cz.drabevex.securewinbox.db.schema.tables.BoxTags.BOX_TAGS);

        set(0, boxId);
        set(1, tagId);
        set(2, order);
    }
}
