/*
 * Holds one row of the compliance_profiles table as a jOOQ updatable record with twenty typed
 * columns: an Integer id, two Strings, a ComplexityRules value, and eight Boolean/Integer pairs.
 * Every accessor reads or writes a slot in the inherited value array by a fixed index from 0 to
 * 19. The Record20 methods (fieldN, valueN, componentN) route to those same getters and setters,
 * so the index order, the fieldN order and the generic parameter order must all stay aligned. Each
 * set call marks its column as changed, and jOOQ uses that mark to decide what an insert or update
 * writes. Records built by either constructor start detached and must be attached to a jOOQ
 * Configuration before store, update or delete can reach the database.
 */
package cz.drabevex.securewinbox.db.schema.tables.records;

import cz.drabevex.securewinbox.db.schema.tables.ComplianceProfiles;
import cz.drabevex.securewinbox.db.types.ComplexityRules;

import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record20;
import org.jooq.Row20;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The twenty type arguments are listed in column order. Reordering one here without moving its
 * index in the getter, setter, fieldN and valueN code would make the typed API return another
 * column's value or fail a cast at runtime.
 */
public class ComplianceProfilesRecord extends UpdatableRecordImpl<ComplianceProfilesRecord> implements Record20<Integer, String, String, ComplexityRules, Boolean, Integer, Boolean, Integer, Boolean, Integer, Boolean, Integer, Boolean, Integer, Boolean, Integer, Boolean, Integer, Boolean, Integer> {

	/**
	 * Serialization version for this record class; changing it makes previously serialized
	 * instances fail to deserialize.
	 */
	private static final long serialVersionUID = -1758217123;

	/**
	 * Setter for <code>compliance_profiles.id</code>.
	 */
	public void setId(Integer value)
	{
		set(0, value);
	}

	/**
	 * Getter for <code>compliance_profiles.id</code>.
	 */
	public Integer getId()
	{
		// The cast is unchecked against the stored Object. It holds because setId and the
		// initialising constructor only place Integer values at index 0. Returns null when the
		// column value is null, for example on a new record before setId is called.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>compliance_profiles.name</code>.
	 */
	public void setName(String value)
	{
		set(1, value);
	}

	/**
	 * Getter for <code>compliance_profiles.name</code>.
	 */
	public String getName()
	{
		// Name and description are plain Strings with no length or emptiness check in this record,
		// so any limit on them comes from the database column.
		return (String) get(1);
	}

	/**
	 * Setter for <code>compliance_profiles.description</code>.
	 */
	public void setDescription(String value)
	{
		set(2, value);
	}

	/**
	 * Getter for <code>compliance_profiles.description</code>.
	 */
	public String getDescription()
	{
		return (String) get(2);
	}

	/**
	 * Setter for <code>compliance_profiles.complexity_rules</code>.
	 */
	public void setComplexityRules(ComplexityRules value)
	{
		set(3, value);
	}

	/**
	 * Getter for <code>compliance_profiles.complexity_rules</code>.
	 */
	public ComplexityRules getComplexityRules()
	{
		// The stored value is cast straight to ComplexityRules. How it is converted to and from
		// the database is decided by the COMPLEXITY_RULES field declared in ComplianceProfiles,
		// not by this record.
		return (ComplexityRules) get(3);
	}

	/**
	 * Setter for <code>compliance_profiles.check_min_len</code>.
	 */
	public void setCheckMinLen(Boolean value)
	{
		set(4, value);
	}

	/**
	 * Getter for <code>compliance_profiles.check_min_len</code>.
	 */
	public Boolean getCheckMinLen()
	{
		// From index 4 onward the columns come in Boolean/Integer pairs: an even index holds the
		// check_ flag and the next odd index holds its number, for example check_min_len at 4 and
		// min_len at 5. The getter returns a boxed Boolean, so a null column yields null, and
		// unboxing it directly would throw a NullPointerException.
		return (Boolean) get(4);
	}

	/**
	 * Setter for <code>compliance_profiles.min_len</code>.
	 */
	public void setMinLen(Integer value)
	{
		set(5, value);
	}

	/**
	 * Getter for <code>compliance_profiles.min_len</code>.
	 */
	public Integer getMinLen()
	{
		// Worked trace of the index alignment: setMinLen(8) stores 8 at index 5. After that,
		// getMinLen(), value6() and component6() all return 8, and field6() names MIN_LEN as its
		// column.
		return (Integer) get(5);
	}

	/**
	 * Setter for <code>compliance_profiles.check_min_upper</code>.
	 */
	public void setCheckMinUpper(Boolean value)
	{
		set(6, value);
	}

	/**
	 * Getter for <code>compliance_profiles.check_min_upper</code>.
	 */
	public Boolean getCheckMinUpper()
	{
		return (Boolean) get(6);
	}

	/**
	 * Setter for <code>compliance_profiles.min_upper</code>.
	 */
	public void setMinUpper(Integer value)
	{
		set(7, value);
	}

	/**
	 * Getter for <code>compliance_profiles.min_upper</code>.
	 */
	public Integer getMinUpper()
	{
		// Like every Integer threshold here, this is boxed. A null column returns null, so a
		// caller comparing it against a count needs a null check first.
		return (Integer) get(7);
	}

	/**
	 * Setter for <code>compliance_profiles.check_min_lower</code>.
	 */
	public void setCheckMinLower(Boolean value)
	{
		set(8, value);
	}

	/**
	 * Getter for <code>compliance_profiles.check_min_lower</code>.
	 */
	public Boolean getCheckMinLower()
	{
		return (Boolean) get(8);
	}

	/**
	 * Setter for <code>compliance_profiles.min_lower</code>.
	 */
	public void setMinLower(Integer value)
	{
		set(9, value);
	}

	/**
	 * Getter for <code>compliance_profiles.min_lower</code>.
	 */
	public Integer getMinLower()
	{
		return (Integer) get(9);
	}

	/**
	 * Setter for <code>compliance_profiles.check_min_digits</code>.
	 */
	public void setCheckMinDigits(Boolean value)
	{
		set(10, value);
	}

	/**
	 * Getter for <code>compliance_profiles.check_min_digits</code>.
	 */
	public Boolean getCheckMinDigits()
	{
		return (Boolean) get(10);
	}

	/**
	 * Setter for <code>compliance_profiles.min_digits</code>.
	 */
	public void setMinDigits(Integer value)
	{
		set(11, value);
	}

	/**
	 * Getter for <code>compliance_profiles.min_digits</code>.
	 */
	public Integer getMinDigits()
	{
		return (Integer) get(11);
	}

	/**
	 * Setter for <code>compliance_profiles.check_min_special</code>.
	 */
	public void setCheckMinSpecial(Boolean value)
	{
		set(12, value);
	}

	/**
	 * Getter for <code>compliance_profiles.check_min_special</code>.
	 */
	public Boolean getCheckMinSpecial()
	{
		return (Boolean) get(12);
	}

	/**
	 * Setter for <code>compliance_profiles.min_special</code>.
	 */
	public void setMinSpecial(Integer value)
	{
		set(13, value);
	}

	/**
	 * Getter for <code>compliance_profiles.min_special</code>.
	 */
	public Integer getMinSpecial()
	{
		return (Integer) get(13);
	}

	/**
	 * Setter for <code>compliance_profiles.check_min_entropy</code>.
	 */
	public void setCheckMinEntropy(Boolean value)
	{
		set(14, value);
	}

	/**
	 * Getter for <code>compliance_profiles.check_min_entropy</code>.
	 */
	public Boolean getCheckMinEntropy()
	{
		// Flag at index 14, paired with min_entropy at 15. The two are stored independently, so
		// setting one never changes the other.
		return (Boolean) get(14);
	}

	/**
	 * Setter for <code>compliance_profiles.min_entropy</code>.
	 */
	public void setMinEntropy(Integer value)
	{
		set(15, value);
	}

	/**
	 * Getter for <code>compliance_profiles.min_entropy</code>.
	 */
	public Integer getMinEntropy()
	{
		return (Integer) get(15);
	}

	/**
	 * Setter for <code>compliance_profiles.check_max_age</code>.
	 */
	public void setCheckMaxAge(Boolean value)
	{
		set(16, value);
	}

	/**
	 * Getter for <code>compliance_profiles.check_max_age</code>.
	 */
	public Boolean getCheckMaxAge()
	{
		return (Boolean) get(16);
	}

	/**
	 * Setter for <code>compliance_profiles.max_age</code>.
	 */
	public void setMaxAge(Integer value)
	{
		set(17, value);
	}

	/**
	 * Getter for <code>compliance_profiles.max_age</code>.
	 */
	public Integer getMaxAge()
	{
		// max_age at index 17 is read with the same unchecked Integer cast as the other values,
		// relying on setMaxAge and the constructor to put only Integers there.
		return (Integer) get(17);
	}

	/**
	 * Setter for <code>compliance_profiles.check_enforce_password_history</code>.
	 */
	public void setCheckEnforcePasswordHistory(Boolean value)
	{
		set(18, value);
	}

	/**
	 * Getter for <code>compliance_profiles.check_enforce_password_history</code>.
	 */
	public Boolean getCheckEnforcePasswordHistory()
	{
		// Index 18 is the last flag and index 19 the last value. With indices 0 to 19 the record
		// has exactly twenty slots, matching Row20.
		return (Boolean) get(18);
	}

	/**
	 * Setter for <code>compliance_profiles.enforce_password_history</code>.
	 */
	public void setEnforcePasswordHistory(Integer value)
	{
		set(19, value);
	}

	/**
	 * Getter for <code>compliance_profiles.enforce_password_history</code>.
	 */
	public Integer getEnforcePasswordHistory()
	{
		return (Integer) get(19);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<Integer> key()
	{
		// jOOQ builds the key from the primary key columns declared by ComplianceProfiles. The
		// cast to Record1<Integer> assumes that key is a single Integer column. The returned
		// record carries this record's current key value.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Record20 type implementation
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row20<Integer, String, String, ComplexityRules, Boolean, Integer, Boolean, Integer, Boolean, Integer, Boolean, Integer, Boolean, Integer, Boolean, Integer, Boolean, Integer, Boolean, Integer> fieldsRow()
	{
		// Returns the twenty column Field objects as a typed row, usable in select or where
		// clauses. The cast only narrows the generic type of the row the superclass builds.
		return (Row20) super.fieldsRow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Row20<Integer, String, String, ComplexityRules, Boolean, Integer, Boolean, Integer, Boolean, Integer, Boolean, Integer, Boolean, Integer, Boolean, Integer, Boolean, Integer, Boolean, Integer> valuesRow()
	{
		// Unlike fieldsRow, this row holds the record's current values, in the same twenty-column
		// order.
		return (Row20) super.valuesRow();
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field1()
	{
		// Each fieldN returns the shared static column from
		// ComplianceProfiles.COMPLIANCE_PROFILES, so its position must match index N-1 used by the
		// getters and setters.
		return ComplianceProfiles.COMPLIANCE_PROFILES.ID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<String> field2()
	{
		return ComplianceProfiles.COMPLIANCE_PROFILES.NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<String> field3()
	{
		return ComplianceProfiles.COMPLIANCE_PROFILES.DESCRIPTION;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<ComplexityRules> field4()
	{
		return ComplianceProfiles.COMPLIANCE_PROFILES.COMPLEXITY_RULES;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Boolean> field5()
	{
		// field5 through field20 alternate Boolean flag and Integer value columns, mirroring the
		// index pairs of the getters.
		return ComplianceProfiles.COMPLIANCE_PROFILES.CHECK_MIN_LEN;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field6()
	{
		return ComplianceProfiles.COMPLIANCE_PROFILES.MIN_LEN;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Boolean> field7()
	{
		return ComplianceProfiles.COMPLIANCE_PROFILES.CHECK_MIN_UPPER;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field8()
	{
		return ComplianceProfiles.COMPLIANCE_PROFILES.MIN_UPPER;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Boolean> field9()
	{
		return ComplianceProfiles.COMPLIANCE_PROFILES.CHECK_MIN_LOWER;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field10()
	{
		return ComplianceProfiles.COMPLIANCE_PROFILES.MIN_LOWER;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Boolean> field11()
	{
		return ComplianceProfiles.COMPLIANCE_PROFILES.CHECK_MIN_DIGITS;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field12()
	{
		return ComplianceProfiles.COMPLIANCE_PROFILES.MIN_DIGITS;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Boolean> field13()
	{
		return ComplianceProfiles.COMPLIANCE_PROFILES.CHECK_MIN_SPECIAL;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field14()
	{
		return ComplianceProfiles.COMPLIANCE_PROFILES.MIN_SPECIAL;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Boolean> field15()
	{
		return ComplianceProfiles.COMPLIANCE_PROFILES.CHECK_MIN_ENTROPY;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field16()
	{
		return ComplianceProfiles.COMPLIANCE_PROFILES.MIN_ENTROPY;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Boolean> field17()
	{
		return ComplianceProfiles.COMPLIANCE_PROFILES.CHECK_MAX_AGE;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field18()
	{
		return ComplianceProfiles.COMPLIANCE_PROFILES.MAX_AGE;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Boolean> field19()
	{
		return ComplianceProfiles.COMPLIANCE_PROFILES.CHECK_ENFORCE_PASSWORD_HISTORY;
	}

	/**
	 * {@inheritDoc}
	 */
	public Field<Integer> field20()
	{
		// field20 ends the list at ENFORCE_PASSWORD_HISTORY, matching index 19.
		return ComplianceProfiles.COMPLIANCE_PROFILES.ENFORCE_PASSWORD_HISTORY;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component1()
	{
		// componentN delegates to the named getter, so it returns exactly what getX returns,
		// including null.
		return getId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String component2()
	{
		return getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String component3()
	{
		return getDescription();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplexityRules component4()
	{
		return getComplexityRules();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean component5()
	{
		return getCheckMinLen();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component6()
	{
		return getMinLen();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean component7()
	{
		return getCheckMinUpper();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component8()
	{
		return getMinUpper();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean component9()
	{
		return getCheckMinLower();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component10()
	{
		return getMinLower();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean component11()
	{
		return getCheckMinDigits();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component12()
	{
		return getMinDigits();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean component13()
	{
		return getCheckMinSpecial();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component14()
	{
		return getMinSpecial();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean component15()
	{
		return getCheckMinEntropy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component16()
	{
		return getMinEntropy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean component17()
	{
		return getCheckMaxAge();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component18()
	{
		return getMaxAge();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean component19()
	{
		return getCheckEnforcePasswordHistory();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer component20()
	{
		return getEnforcePasswordHistory();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value1()
	{
		// valueN reads through the same getters as componentN; the two families differ only in
		// which interface method a caller uses.
		return getId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String value2()
	{
		return getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String value3()
	{
		return getDescription();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplexityRules value4()
	{
		return getComplexityRules();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean value5()
	{
		return getCheckMinLen();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value6()
	{
		return getMinLen();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean value7()
	{
		return getCheckMinUpper();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value8()
	{
		return getMinUpper();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean value9()
	{
		return getCheckMinLower();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value10()
	{
		return getMinLower();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean value11()
	{
		return getCheckMinDigits();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value12()
	{
		return getMinDigits();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean value13()
	{
		return getCheckMinSpecial();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value14()
	{
		return getMinSpecial();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean value15()
	{
		return getCheckMinEntropy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value16()
	{
		return getMinEntropy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean value17()
	{
		return getCheckMaxAge();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value18()
	{
		return getMaxAge();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean value19()
	{
		return getCheckEnforcePasswordHistory();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer value20()
	{
		return getEnforcePasswordHistory();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value1(Integer value)
	{
		// Each valueN(value) setter writes through the named setter and returns this, so calls can
		// be chained, for example new ComplianceProfilesRecord().value1(1).value2("base").
		setId(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value2(String value)
	{
		setName(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value3(String value)
	{
		setDescription(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value4(ComplexityRules value)
	{
		setComplexityRules(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value5(Boolean value)
	{
		setCheckMinLen(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value6(Integer value)
	{
		setMinLen(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value7(Boolean value)
	{
		setCheckMinUpper(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value8(Integer value)
	{
		setMinUpper(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value9(Boolean value)
	{
		setCheckMinLower(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value10(Integer value)
	{
		setMinLower(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value11(Boolean value)
	{
		setCheckMinDigits(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value12(Integer value)
	{
		setMinDigits(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value13(Boolean value)
	{
		setCheckMinSpecial(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value14(Integer value)
	{
		setMinSpecial(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value15(Boolean value)
	{
		setCheckMinEntropy(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value16(Integer value)
	{
		setMinEntropy(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value17(Boolean value)
	{
		setCheckMaxAge(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value18(Integer value)
	{
		setMaxAge(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value19(Boolean value)
	{
		setCheckEnforcePasswordHistory(value);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord value20(Integer value)
	{
		setEnforcePasswordHistory(value);
		// This is the last single-column setter; values(...) calls it last.
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplianceProfilesRecord values(Integer value1, String value2, String value3, ComplexityRules value4, Boolean value5, Integer value6, Boolean value7, Integer value8, Boolean value9, Integer value10, Boolean value11, Integer value12, Boolean value13, Integer value14, Boolean value15, Integer value16, Boolean value17, Integer value18, Boolean value19, Integer value20)
	{
		// Assigns all twenty columns in index order through the valueN setters. Every column,
		// including one passed as null, is set and marked changed.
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
		return this;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached ComplianceProfilesRecord
	 */
	public ComplianceProfilesRecord()
	{
		// Binds the record to the COMPLIANCE_PROFILES table so field lookup and the key work, but
		// leaves every value null and attaches no Configuration.
		super(ComplianceProfiles.COMPLIANCE_PROFILES);
	}

	/**
	 * Create a detached, initialised ComplianceProfilesRecord
	 */
	public ComplianceProfilesRecord(Integer id, String name, String description, ComplexityRules complexityRules, Boolean checkMinLen, Integer minLen, Boolean checkMinUpper, Integer minUpper, Boolean checkMinLower, Integer minLower, Boolean checkMinDigits, Integer minDigits, Boolean checkMinSpecial, Integer minSpecial, Boolean checkMinEntropy, Integer minEntropy, Boolean checkMaxAge, Integer maxAge, Boolean checkEnforcePasswordHistory, Integer enforcePasswordHistory)
	{
		// Writes the twenty arguments directly with set at indices 0 to 19 rather than through the
		// setters, with the same effect. The argument order must match those indices; for example,
		// the sixth argument minLen lands at index 5.
		super(ComplianceProfiles.COMPLIANCE_PROFILES);

		set(0, id);
		set(1, name);
		set(2, description);
		set(3, complexityRules);
		set(4, checkMinLen);
		set(5, minLen);
		set(6, checkMinUpper);
		set(7, minUpper);
		set(8, checkMinLower);
		set(9, minLower);
		set(10, checkMinDigits);
		set(11, minDigits);
		set(12, checkMinSpecial);
		set(13, minSpecial);
		set(14, checkMinEntropy);
		set(15, minEntropy);
		set(16, checkMaxAge);
		set(17, maxAge);
		set(18, checkEnforcePasswordHistory);
		set(19, enforcePasswordHistory);
	}
}
