/*
 * Holds one row of the DOMAINS table as a jOOQ updatable record, with its 22 column values stored
 * in numbered slots 0 to 21. Each named setter and getter writes or reads one slot through the
 * base class's set and get. The Record22 accessors (fieldN, componentN, valueN) count from 1 and
 * map onto those same slots, so every route reaches the same stored value. Both constructors bind
 * the record to Domains.DOMAINS, and the full-argument one fills every slot in column order.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.Domains;

import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record22;
import org.jooq.Row22;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The 22 type parameters give the column types in slot order, and each one must agree with the
 * cast in its getter and the type of its fieldN. For example, the 19th parameter is Long, matching
 * the cast in getSafeFileMaxSize on slot 18 and the Field<Long> returned by field19.
 */
public class DomainsRecord extends UpdatableRecordImpl<DomainsRecord> implements Record22<Integer, Boolean, Boolean, String, String, String, Integer, Integer, Integer, Integer, Integer, String, String, Integer, Boolean, Integer, Boolean, String, Long, Boolean, Integer, Integer> {

    /**
     * Fixed serialization identifier; changing it makes previously serialized instances of this
     * class fail to deserialize.
     */
    private static final long serialVersionUID = -808860348;

    /**
     * Writes slot 0, the slot that field1 maps to the ID column. Going through set lets the base
     * record flag the value as changed, so a later store or update includes it.
     */
    public void setId(Integer value) {
        set(0, value);
    }

    /**
     * Casts slot 0 to Integer; a slot never set, or read back as SQL NULL, comes out as null, so
     * unboxing callers must check first.
     */
    public Integer getId() {
        return (Integer) get(0);
    }

    public void setEnabled(Boolean value) {
        set(1, value);
    }

    public Boolean getEnabled() {
        return (Boolean) get(1);
    }

    public void setEnableSharing(Boolean value) {
        set(2, value);
    }

    public Boolean getEnableSharing() {
        return (Boolean) get(2);
    }

    public void setName(String value) {
        set(3, value);
    }

    public String getName() {
        return (String) get(3);
    }

    public void setDescription(String value) {
        set(4, value);
    }

    public String getDescription() {
        return (String) get(4);
    }

    public void setDomainName(String value) {
        set(5, value);
    }

    public String getDomainName() {
        return (String) get(5);
    }

    /**
     * Slot 6 pairs with field7, component7 and value7, because the interface accessors count from
     * 1 while slots count from 0. Every other column keeps the same offset of one.
     */
    public void setOfficerQuorum(Integer value) {
        set(6, value);
    }

    public Integer getOfficerQuorum() {
        return (Integer) get(6);
    }

    public void setOfficerQuorumTarget(Integer value) {
        set(7, value);
    }

    public Integer getOfficerQuorumTarget() {
        return (Integer) get(7);
    }

    public void setMinimumOfficerCount(Integer value) {
        set(8, value);
    }

    public Integer getMinimumOfficerCount() {
        return (Integer) get(8);
    }

    public void setDesiredOfficerCount(Integer value) {
        set(9, value);
    }

    public Integer getDesiredOfficerCount() {
        return (Integer) get(9);
    }

    public void setOfficerCount(Integer value) {
        set(10, value);
    }

    public Integer getOfficerCount() {
        return (Integer) get(10);
    }

    /**
     * Slot 11 holds a String and is exposed as field12, component12 and value12.
     */
    public void setPasswordPattern(String value) {
        set(11, value);
    }

    public String getPasswordPattern() {
        return (String) get(11);
    }

    public void setWhiteboxModulus(String value) {
        set(12, value);
    }

    public String getWhiteboxModulus() {
        return (String) get(12);
    }

    public void setBoxAcl(Integer value) {
        set(13, value);
    }

    public Integer getBoxAcl() {
        return (Integer) get(13);
    }

    public void setPrivateBox(Boolean value) {
        set(14, value);
    }

    public Boolean getPrivateBox() {
        return (Boolean) get(14);
    }

    public void setDomainAdminId(Integer value) {
        set(15, value);
    }

    public Integer getDomainAdminId() {
        return (Integer) get(15);
    }

    public void setDeleted(Boolean value) {
        set(16, value);
    }

    public Boolean getDeleted() {
        return (Boolean) get(16);
    }

    public void setLocale(String value) {
        set(17, value);
    }

    public String getLocale() {
        return (String) get(17);
    }

    /**
     * Slot 18 is the only Long column, so both this setter and value19(Long) accept a Long rather
     * than an Integer.
     */
    public void setSafeFileMaxSize(Long value) {
        set(18, value);
    }

    public Long getSafeFileMaxSize() {
        return (Long) get(18);
    }

    public void setSafeFileMaxSizeOverride(Boolean value) {
        set(19, value);
    }

    public Boolean getSafeFileMaxSizeOverride() {
        return (Boolean) get(19);
    }

    public void setComplianceProfileId(Integer value) {
        set(20, value);
    }

    public Integer getComplianceProfileId() {
        return (Integer) get(20);
    }

    /**
     * Writes the last slot, 21. Adding a column would need slot 22, a matching getter, a fieldN,
     * componentN and valueN method, a new constructor argument, and a wider RecordN and RowN type.
     */
    public void setPasswordPresetId(Integer value) {
        set(21, value);
    }

    public Integer getPasswordPresetId() {
        return (Integer) get(21);
    }

    /**
     * Narrows the base class's primary-key record to one Integer column so callers read it with a
     * typed accessor. The base record uses this key to find the row it updates, deletes or
     * refreshes.
     */
    @Override
    public Record1<Integer> key() {
        return (Record1) super.key();
    }

    /**
     * Casts the base class's field row to Row22 so its column types match this class's type
     * parameters. The row lists the column definitions in slot order.
     */
    @Override
    public Row22<Integer, Boolean, Boolean, String, String, String, Integer, Integer, Integer, Integer, Integer, String, String, Integer, Boolean, Integer, Boolean, String, Long, Boolean, Integer, Integer> fieldsRow() {
        return (Row22) super.fieldsRow();
    }

    /**
     * Same narrowing as fieldsRow, but the row carries this record's current slot values rather
     * than column definitions.
     */
    @Override
    public Row22<Integer, Boolean, Boolean, String, String, String, Integer, Integer, Integer, Integer, Integer, String, String, Integer, Boolean, Integer, Boolean, String, Long, Boolean, Integer, Integer> valuesRow() {
        return (Row22) super.valuesRow();
    }

    /**
     * Each fieldN returns the shared column object of Domains.DOMAINS for slot N-1; for example,
     * field1 is ID for slot 0 and field22 is PASSWORD_PRESET_ID for slot 21. These are table-wide
     * column definitions, not values of this record.
     */
    public Field<Integer> field1() {
        return Domains.DOMAINS.ID;
    }

    public Field<Boolean> field2() {
        return Domains.DOMAINS.ENABLED;
    }

    public Field<Boolean> field3() {
        return Domains.DOMAINS.ENABLE_SHARING;
    }

    public Field<String> field4() {
        return Domains.DOMAINS.NAME;
    }

    public Field<String> field5() {
        return Domains.DOMAINS.DESCRIPTION;
    }

    public Field<String> field6() {
        return Domains.DOMAINS.DOMAIN_NAME;
    }

    public Field<Integer> field7() {
        return Domains.DOMAINS.OFFICER_QUORUM;
    }

    public Field<Integer> field8() {
        return Domains.DOMAINS.OFFICER_QUORUM_TARGET;
    }

    public Field<Integer> field9() {
        return Domains.DOMAINS.MINIMUM_OFFICER_COUNT;
    }

    public Field<Integer> field10() {
        return Domains.DOMAINS.DESIRED_OFFICER_COUNT;
    }

    public Field<Integer> field11() {
        return Domains.DOMAINS.OFFICER_COUNT;
    }

    public Field<String> field12() {
        return Domains.DOMAINS.PASSWORD_PATTERN;
    }

    public Field<String> field13() {
        return Domains.DOMAINS.WHITEBOX_MODULUS;
    }

    public Field<Integer> field14() {
        return Domains.DOMAINS.BOX_ACL;
    }

    public Field<Boolean> field15() {
        return Domains.DOMAINS.PRIVATE_BOX;
    }

    public Field<Integer> field16() {
        return Domains.DOMAINS.DOMAIN_ADMIN_ID;
    }

    public Field<Boolean> field17() {
        return Domains.DOMAINS.DELETED;
    }

    public Field<String> field18() {
        return Domains.DOMAINS.LOCALE;
    }

    public Field<Long> field19() {
        return Domains.DOMAINS.SAFE_FILE_MAX_SIZE;
    }

    public Field<Boolean> field20() {
        return Domains.DOMAINS.SAFE_FILE_MAX_SIZE_OVERRIDE;
    }

    public Field<Integer> field21() {
        return Domains.DOMAINS.COMPLIANCE_PROFILE_ID;
    }

    public Field<Integer> field22() {
        return Domains.DOMAINS.PASSWORD_PRESET_ID;
    }

    /**
     * Each componentN delegates to the named getter for slot N-1, so it returns exactly what that
     * getter returns, including null.
     */
    @Override
    public Integer component1() {
        return getId();
    }

    @Override
    public Boolean component2() {
        return getEnabled();
    }

    @Override
    public Boolean component3() {
        return getEnableSharing();
    }

    @Override
    public String component4() {
        return getName();
    }

    @Override
    public String component5() {
        return getDescription();
    }

    @Override
    public String component6() {
        return getDomainName();
    }

    @Override
    public Integer component7() {
        return getOfficerQuorum();
    }

    @Override
    public Integer component8() {
        return getOfficerQuorumTarget();
    }

    @Override
    public Integer component9() {
        return getMinimumOfficerCount();
    }

    @Override
    public Integer component10() {
        return getDesiredOfficerCount();
    }

    @Override
    public Integer component11() {
        return getOfficerCount();
    }

    @Override
    public String component12() {
        return getPasswordPattern();
    }

    @Override
    public String component13() {
        return getWhiteboxModulus();
    }

    @Override
    public Integer component14() {
        return getBoxAcl();
    }

    @Override
    public Boolean component15() {
        return getPrivateBox();
    }

    @Override
    public Integer component16() {
        return getDomainAdminId();
    }

    @Override
    public Boolean component17() {
        return getDeleted();
    }

    @Override
    public String component18() {
        return getLocale();
    }

    @Override
    public Long component19() {
        return getSafeFileMaxSize();
    }

    @Override
    public Boolean component20() {
        return getSafeFileMaxSizeOverride();
    }

    @Override
    public Integer component21() {
        return getComplianceProfileId();
    }

    @Override
    public Integer component22() {
        return getPasswordPresetId();
    }

    /**
     * The no-argument value1 to value22 mirror component1 to component22 one for one. When a
     * column's slot changes, both families and the matching fieldN must move together.
     */
    @Override
    public Integer value1() {
        return getId();
    }

    @Override
    public Boolean value2() {
        return getEnabled();
    }

    @Override
    public Boolean value3() {
        return getEnableSharing();
    }

    @Override
    public String value4() {
        return getName();
    }

    @Override
    public String value5() {
        return getDescription();
    }

    @Override
    public String value6() {
        return getDomainName();
    }

    @Override
    public Integer value7() {
        return getOfficerQuorum();
    }

    @Override
    public Integer value8() {
        return getOfficerQuorumTarget();
    }

    @Override
    public Integer value9() {
        return getMinimumOfficerCount();
    }

    @Override
    public Integer value10() {
        return getDesiredOfficerCount();
    }

    @Override
    public Integer value11() {
        return getOfficerCount();
    }

    @Override
    public String value12() {
        return getPasswordPattern();
    }

    @Override
    public String value13() {
        return getWhiteboxModulus();
    }

    @Override
    public Integer value14() {
        return getBoxAcl();
    }

    @Override
    public Boolean value15() {
        return getPrivateBox();
    }

    @Override
    public Integer value16() {
        return getDomainAdminId();
    }

    @Override
    public Boolean value17() {
        return getDeleted();
    }

    @Override
    public String value18() {
        return getLocale();
    }

    @Override
    public Long value19() {
        return getSafeFileMaxSize();
    }

    @Override
    public Boolean value20() {
        return getSafeFileMaxSizeOverride();
    }

    @Override
    public Integer value21() {
        return getComplianceProfileId();
    }

    @Override
    public Integer value22() {
        return getPasswordPresetId();
    }

    /**
     * The argument form writes through the named setter and returns this, so calls chain. For
     * example, record.value4(a).value6(b) sets slots 3 and 5 and yields the same record.
     */
    @Override
    public DomainsRecord value1(Integer value) {
        setId(value);
        return this;
    }

    @Override
    public DomainsRecord value2(Boolean value) {
        setEnabled(value);
        return this;
    }

    @Override
    public DomainsRecord value3(Boolean value) {
        setEnableSharing(value);
        return this;
    }

    @Override
    public DomainsRecord value4(String value) {
        setName(value);
        return this;
    }

    @Override
    public DomainsRecord value5(String value) {
        setDescription(value);
        return this;
    }

    @Override
    public DomainsRecord value6(String value) {
        setDomainName(value);
        return this;
    }

    @Override
    public DomainsRecord value7(Integer value) {
        setOfficerQuorum(value);
        return this;
    }

    @Override
    public DomainsRecord value8(Integer value) {
        setOfficerQuorumTarget(value);
        return this;
    }

    @Override
    public DomainsRecord value9(Integer value) {
        setMinimumOfficerCount(value);
        return this;
    }

    @Override
    public DomainsRecord value10(Integer value) {
        setDesiredOfficerCount(value);
        return this;
    }

    @Override
    public DomainsRecord value11(Integer value) {
        setOfficerCount(value);
        return this;
    }

    @Override
    public DomainsRecord value12(String value) {
        setPasswordPattern(value);
        return this;
    }

    @Override
    public DomainsRecord value13(String value) {
        setWhiteboxModulus(value);
        return this;
    }

    @Override
    public DomainsRecord value14(Integer value) {
        setBoxAcl(value);
        return this;
    }

    @Override
    public DomainsRecord value15(Boolean value) {
        setPrivateBox(value);
        return this;
    }

    @Override
    public DomainsRecord value16(Integer value) {
        setDomainAdminId(value);
        return this;
    }

    @Override
    public DomainsRecord value17(Boolean value) {
        setDeleted(value);
        return this;
    }

    @Override
    public DomainsRecord value18(String value) {
        setLocale(value);
        return this;
    }

    @Override
    public DomainsRecord value19(Long value) {
        setSafeFileMaxSize(value);
        return this;
    }

    @Override
    public DomainsRecord value20(Boolean value) {
        setSafeFileMaxSizeOverride(value);
        return this;
    }

    @Override
    public DomainsRecord value21(Integer value) {
        setComplianceProfileId(value);
        return this;
    }

    @Override
    public DomainsRecord value22(Integer value) {
        setPasswordPresetId(value);
        return this;
    }

    /**
     * Assigns all 22 slots in column order by calling value1 through value22, each going through
     * the named setter. Null arguments are stored as null, and the same record is returned for
     * chaining.
     */
    @Override
    public DomainsRecord values(Integer value1, Boolean value2, Boolean value3, String value4, String value5, String value6, Integer value7, Integer value8, Integer value9, Integer value10, Integer value11, String value12, String value13, Integer value14, Boolean value15, Integer value16, Boolean value17, String value18, Long value19, Boolean value20, Integer value21, Integer value22) {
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
        value18(value18);
        value19(value19);
        value20(value20);
        value21(value21);
        value22(value22);
        return this;
    }

    /**
     * Create a detached DomainsRecord
     */
    public DomainsRecord() {
        // Binds the record to the DOMAINS table, which supplies its column list, its key and its
        // 22 slots. Every slot starts as null until set.
        super(Domains.DOMAINS);
    }

    /**
     * Create a detached, initialised DomainsRecord
     */
    public DomainsRecord(Integer id, Boolean enabled, Boolean enableSharing, String name, String description, String domainName, Integer officerQuorum, Integer officerQuorumTarget, Integer minimumOfficerCount, Integer desiredOfficerCount, Integer officerCount, String passwordPattern, String whiteboxModulus, Integer boxAcl, Boolean privateBox, Integer domainAdminId, Boolean deleted, String locale, Long safeFileMaxSize, Boolean safeFileMaxSizeOverride, Integer complianceProfileId, Integer passwordPresetId) {
        // Uses set with slot indices directly rather than the named setters, so each argument's
        // position must match its slot. For example, the 19th argument, safeFileMaxSize, lands in
        // slot 18, and the last, passwordPresetId, lands in slot 21.
        super(Domains.DOMAINS);

        set(0, id);
        set(1, enabled);
        set(2, enableSharing);
        set(3, name);
        set(4, description);
        set(5, domainName);
        set(6, officerQuorum);
        set(7, officerQuorumTarget);
        set(8, minimumOfficerCount);
        set(9, desiredOfficerCount);
        set(10, officerCount);
        set(11, passwordPattern);
        set(12, whiteboxModulus);
        set(13, boxAcl);
        set(14, privateBox);
        set(15, domainAdminId);
        set(16, deleted);
        set(17, locale);
        set(18, safeFileMaxSize);
        set(19, safeFileMaxSizeOverride);
        set(20, complianceProfileId);
        set(21, passwordPresetId);
    }
}
