/*
 * Holds one BOXES row as seventeen slots, 0 to 16: ids for the row, parent, owner and domain, name
 * and description text, deleted and private flags, a deleting user id, a password pattern,
 * modified and created timestamps, a BoxType, and further ids and a files path. Each setter and
 * getter reads or writes one fixed slot through the inherited set and get. The Record17 methods
 * fieldN, componentN and valueN use position N for slot N−1. So the setter indices, the Record17
 * type arguments, the field list and the constructor must all agree. Instances start detached and
 * reach the database only through the inherited UpdatableRecordImpl once attached to a
 * configuration.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class BoxesRecord extends org.jooq.impl.UpdatableRecordImpl<cz.drabevex.securewinbox.db.schema.tables.records.BoxesRecord> implements org.jooq.Record17<java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.String, java.lang.String, java.lang.Boolean, java.lang.Integer, java.lang.Boolean, java.lang.String, java.sql.Timestamp, java.sql.Timestamp, cz.drabevex.securewinbox.db.types.BoxType, java.lang.Integer, java.lang.String, java.lang.Integer, java.lang.Integer> {

    // Java serialization version of this class; a different value makes instances serialized under
    // the old one unreadable.
    private static final long serialVersionUID = 749799022;

    // Each setter writes one slot by index. The index must equal the column's position in the
    // Record17 type arguments minus one: setId uses 0 because field1 is ID.
    public void setId(java.lang.Integer value) {
        set(0, value);
    }

    public java.lang.Integer getId() {
        // Getters cast the stored Object back to the column type. They return null when the slot
        // is unset or the column is SQL NULL.
        return (java.lang.Integer) get(0);
    }

    // Slot 1 is the target of field2, component2 and value2. A null argument is stored as given.
    public void setParentId(java.lang.Integer value) {
        set(1, value);
    }

    public java.lang.Integer getParentId() {
        return (java.lang.Integer) get(1);
    }

    public void setOwnerUserId(java.lang.Integer value) {
        set(2, value);
    }

    public java.lang.Integer getOwnerUserId() {
        return (java.lang.Integer) get(2);
    }

    public void setDomainId(java.lang.Integer value) {
        set(3, value);
    }

    public java.lang.Integer getDomainId() {
        return (java.lang.Integer) get(3);
    }

    public void setName(java.lang.String value) {
        set(4, value);
    }

    public java.lang.String getName() {
        return (java.lang.String) get(4);
    }

    public void setDescription(java.lang.String value) {
        set(5, value);
    }

    public java.lang.String getDescription() {
        return (java.lang.String) get(5);
    }

    public void setDeleted(java.lang.Boolean value) {
        set(6, value);
    }

    // getDeleted returns a Boolean that can be null, so if (r.getDeleted()) can throw on unboxing.
    // Boolean.TRUE.equals(r.getDeleted()) treats null as false instead.
    public java.lang.Boolean getDeleted() {
        return (java.lang.Boolean) get(6);
    }

    public void setDeletedByUserId(java.lang.Integer value) {
        set(7, value);
    }

    public java.lang.Integer getDeletedByUserId() {
        return (java.lang.Integer) get(7);
    }

    public void setPrivateBox(java.lang.Boolean value) {
        set(8, value);
    }

    // As with getDeleted, a null here is not the same as false, and unboxing it throws.
    public java.lang.Boolean getPrivateBox() {
        return (java.lang.Boolean) get(8);
    }

    public void setPasswordPattern(java.lang.String value) {
        set(9, value);
    }

    public java.lang.String getPasswordPattern() {
        return (java.lang.String) get(9);
    }

    // Slot 10 holds modified and slot 11 holds created. Both are Timestamp, so swapping them in
    // values or the constructor compiles and stores each under the other column.
    public void setModified(java.sql.Timestamp value) {
        set(10, value);
    }

    public java.sql.Timestamp getModified() {
        return (java.sql.Timestamp) get(10);
    }

    public void setCreated(java.sql.Timestamp value) {
        set(11, value);
    }

    public java.sql.Timestamp getCreated() {
        return (java.sql.Timestamp) get(11);
    }

    public void setType(cz.drabevex.securewinbox.db.types.BoxType value) {
        set(12, value);
    }

    public cz.drabevex.securewinbox.db.types.BoxType getType() {
        // The cast to BoxType matches field13, the TYPE column declared as Field<BoxType>.
        // Reordering the slots would make this cast read the wrong kind of value.
        return (cz.drabevex.securewinbox.db.types.BoxType) get(12);
    }

    public void setExtAppId(java.lang.Integer value) {
        set(13, value);
    }

    public java.lang.Integer getExtAppId() {
        return (java.lang.Integer) get(13);
    }

    public void setExternalFilesPath(java.lang.String value) {
        set(14, value);
    }

    public java.lang.String getExternalFilesPath() {
        return (java.lang.String) get(14);
    }

    public void setComplianceProfileId(java.lang.Integer value) {
        set(15, value);
    }

    public java.lang.Integer getComplianceProfileId() {
        return (java.lang.Integer) get(15);
    }

    // Slot 16 is the last one. The highest index any method here uses is 16, one below the
    // seventeen columns of Record17.
    public void setPasswordPresetId(java.lang.Integer value) {
        set(16, value);
    }

    public java.lang.Integer getPasswordPresetId() {
        return (java.lang.Integer) get(16);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Record1<java.lang.Integer> key() {
        // The key has a single Integer part. The raw cast narrows the inherited key to Record1
        // without compiler checks on its type argument.
        return (org.jooq.Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Record17 type implementation
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Row17<java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.String, java.lang.String, java.lang.Boolean, java.lang.Integer, java.lang.Boolean, java.lang.String, java.sql.Timestamp, java.sql.Timestamp, cz.drabevex.securewinbox.db.types.BoxType, java.lang.Integer, java.lang.String, java.lang.Integer, java.lang.Integer> fieldsRow() {
        // The raw cast must keep the same seventeen type arguments as Record17 above. The compiler
        // does not compare them with the real columns.
        return (org.jooq.Row17) super.fieldsRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Row17<java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.String, java.lang.String, java.lang.Boolean, java.lang.Integer, java.lang.Boolean, java.lang.String, java.sql.Timestamp, java.sql.Timestamp, cz.drabevex.securewinbox.db.types.BoxType, java.lang.Integer, java.lang.String, java.lang.Integer, java.lang.Integer> valuesRow() {
        // Returns the current values in the same slot order as fieldsRow, so position N in both
        // rows refers to the same column.
        return (org.jooq.Row17) super.valuesRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.Integer> field1() {
        // field1 to field17 return the BOXES column objects in slot order. For example, field13
        // returns TYPE because setType writes slot 12.
        return cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES.ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.Integer> field2() {
        return cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES.PARENT_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.Integer> field3() {
        return cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES.OWNER_USER_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.Integer> field4() {
        return cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES.DOMAIN_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.String> field5() {
        return cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES.NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.String> field6() {
        return cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES.DESCRIPTION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.Boolean> field7() {
        return cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES.DELETED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.Integer> field8() {
        return cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES.DELETED_BY_USER_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.Boolean> field9() {
        return cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES.PRIVATE_BOX;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.String> field10() {
        return cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES.PASSWORD_PATTERN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.sql.Timestamp> field11() {
        return cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES.MODIFIED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.sql.Timestamp> field12() {
        return cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES.CREATED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<cz.drabevex.securewinbox.db.types.BoxType> field13() {
        return cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES.TYPE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.Integer> field14() {
        return cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES.EXT_APP_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.String> field15() {
        return cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES.EXTERNAL_FILES_PATH;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.Integer> field16() {
        return cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES.COMPLIANCE_PROFILE_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public org.jooq.Field<java.lang.Integer> field17() {
        return cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES.PASSWORD_PRESET_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer component1() {
        // component1 to component17 and value1 to value17 only call the getters. componentN and
        // valueN therefore always return the same value for the same N.
        return getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer component2() {
        return getParentId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer component3() {
        return getOwnerUserId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer component4() {
        return getDomainId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String component5() {
        return getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String component6() {
        return getDescription();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Boolean component7() {
        return getDeleted();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer component8() {
        return getDeletedByUserId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Boolean component9() {
        return getPrivateBox();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String component10() {
        return getPasswordPattern();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.sql.Timestamp component11() {
        return getModified();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.sql.Timestamp component12() {
        return getCreated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public cz.drabevex.securewinbox.db.types.BoxType component13() {
        return getType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer component14() {
        return getExtAppId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String component15() {
        return getExternalFilesPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer component16() {
        return getComplianceProfileId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer component17() {
        return getPasswordPresetId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer value1() {
        // value1 and component1 both return slot 0. Both exist only because Record17 declares both
        // reader forms.
        return getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer value2() {
        return getParentId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer value3() {
        return getOwnerUserId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer value4() {
        return getDomainId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String value5() {
        return getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String value6() {
        return getDescription();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Boolean value7() {
        return getDeleted();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer value8() {
        return getDeletedByUserId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Boolean value9() {
        return getPrivateBox();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String value10() {
        return getPasswordPattern();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.sql.Timestamp value11() {
        return getModified();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.sql.Timestamp value12() {
        return getCreated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public cz.drabevex.securewinbox.db.types.BoxType value13() {
        return getType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer value14() {
        return getExtAppId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.String value15() {
        return getExternalFilesPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer value16() {
        return getComplianceProfileId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.lang.Integer value17() {
        return getPasswordPresetId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord value1(java.lang.Integer value) {
        // value1 to value17 delegate to the setters and return this, so writes can chain, as in
        // r.value5("a").value6("b").
        setId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord value2(java.lang.Integer value) {
        setParentId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord value3(java.lang.Integer value) {
        setOwnerUserId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord value4(java.lang.Integer value) {
        setDomainId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord value5(java.lang.String value) {
        setName(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord value6(java.lang.String value) {
        setDescription(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord value7(java.lang.Boolean value) {
        setDeleted(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord value8(java.lang.Integer value) {
        setDeletedByUserId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord value9(java.lang.Boolean value) {
        setPrivateBox(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord value10(java.lang.String value) {
        setPasswordPattern(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord value11(java.sql.Timestamp value) {
        setModified(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord value12(java.sql.Timestamp value) {
        setCreated(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord value13(cz.drabevex.securewinbox.db.types.BoxType value) {
        setType(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord value14(java.lang.Integer value) {
        setExtAppId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord value15(java.lang.String value) {
        setExternalFilesPath(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord value16(java.lang.Integer value) {
        setComplianceProfileId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord value17(java.lang.Integer value) {
        setPasswordPresetId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxesRecord values(java.lang.Integer value1, java.lang.Integer value2, java.lang.Integer value3, java.lang.Integer value4, java.lang.String value5, java.lang.String value6, java.lang.Boolean value7, java.lang.Integer value8, java.lang.Boolean value9, java.lang.String value10, java.sql.Timestamp value11, java.sql.Timestamp value12, cz.drabevex.securewinbox.db.types.BoxType value13, java.lang.Integer value14, java.lang.String value15, java.lang.Integer value16, java.lang.Integer value17) {
        // Applied in slot order 1 to 17. Eight parameters are Integer, four String, two Boolean
        // and two Timestamp, so arguments passed in the wrong order often compile and land in the
        // wrong columns.
        value1(value1);
        value2(value2);
        value3(value3);
        value4(value4);
        value5(value5);
        value6(value6);
        value7(value7);
        value8(value8);
        value9(value9);
        value10(value10);
        value11(value11);
        value12(value12);
        value13(value13);
        value14(value14);
        value15(value15);
        value16(value16);
        value17(value17);
        // The same record is returned after all seventeen writes, allowing a chained call to
        // follow.
        return this;
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached BoxesRecord
     */
    public BoxesRecord() {
        // Leaves every slot unset, so each getter returns null until a setter or valueN writes
        // that slot.
        super(cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES);
    }

    /**
     * Create a detached, initialised BoxesRecord
     */
    public BoxesRecord(java.lang.Integer id, java.lang.Integer parentId, java.lang.Integer ownerUserId, java.lang.Integer domainId, java.lang.String name, java.lang.String description, java.lang.Boolean deleted, java.lang.Integer deletedByUserId, java.lang.Boolean privateBox, java.lang.String passwordPattern, java.sql.Timestamp modified, java.sql.Timestamp created, cz.drabevex.securewinbox.db.types.BoxType type, java.lang.Integer extAppId, java.lang.String externalFilesPath, java.lang.Integer complianceProfileId, java.lang.Integer passwordPresetId) {
        // Calls set directly with indices 0 to 16 instead of the setters, so each index here must
        // match the one in the corresponding setter.
        super(cz.drabevex.securewinbox.db.schema.tables.Boxes.BOXES);

        set(0, id);
        set(1, parentId);
        set(2, ownerUserId);
        set(3, domainId);
        set(4, name);
        set(5, description);
        set(6, deleted);
        set(7, deletedByUserId);
        set(8, privateBox);
        set(9, passwordPattern);
        set(10, modified);
        set(11, created);
        set(12, type);
        set(13, extAppId);
        set(14, externalFilesPath);
        set(15, complianceProfileId);
        set(16, passwordPresetId);
    }
}
