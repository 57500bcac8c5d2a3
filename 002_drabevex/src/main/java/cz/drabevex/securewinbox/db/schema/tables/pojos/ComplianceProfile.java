/*
 * Holds one compliance profile's settings as a mutable bean. The settings are an id, a name, a
 * description, a ComplexityRules object and eight pairs, each a Boolean check flag followed by an
 * Integer threshold. Values enter through the no-argument constructor plus setters, the
 * all-argument constructor or the copy constructor, and they leave through the matching getters.
 * No method validates, links or derives fields, so a flag and its threshold can be set
 * independently and any field may stay null.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import cz.drabevex.securewinbox.db.types.ComplexityRules;

import java.io.Serializable;

/**
 * Does not override equals or hashCode, so instances compare by identity. A copy made with the
 * copy constructor is not equal to its source, and two profiles with identical fields are distinct
 * keys in a HashMap.
 */
public class ComplianceProfile implements Serializable {

    /**
     * Java serialization compares this fixed identifier when reading an object back. Because it is
     * a constant and not computed from the fields, adding or removing fields does not by itself
     * change it.
     */
    private static final long serialVersionUID = -195521897L;

    /**
     * Every field uses a boxed type, so each may be null when unset. Unboxing a null, for example
     * assigning getMinLen() to an int, throws NullPointerException.
     */
    private Integer           id;
    private String            name;
    private String            description;
    /**
     * The ComplexityRules object is held by reference. The getter, setter and copy constructor all
     * pass the same object around and never make a duplicate.
     */
    private ComplexityRules   complexityRules;
    /**
     * Each check flag is stored apart from the threshold after it. Setting checkMinLen to true
     * does not set minLen, and a threshold is kept even while its flag is false or null.
     */
    private Boolean           checkMinLen;
    private Integer           minLen;
    private Boolean           checkMinUpper;
    private Integer           minUpper;
    private Boolean           checkMinLower;
    private Integer           minLower;
    private Boolean           checkMinDigits;
    private Integer           minDigits;
    private Boolean           checkMinSpecial;
    private Integer           minSpecial;
    private Boolean           checkMinEntropy;
    private Integer           minEntropy;
    private Boolean           checkMaxAge;
    private Integer           maxAge;
    private Boolean           checkEnforcePasswordHistory;
    private Integer           enforcePasswordHistory;

    /**
     * Leaves every field null until the setters fill it.
     */
    public ComplianceProfile() {}

    /**
     * Makes a shallow copy: each field is assigned from value, so both instances share the same
     * ComplexityRules and String objects. A null value throws NullPointerException on the first
     * field read.
     */
    public ComplianceProfile(ComplianceProfile value) {
        this.id = value.id;
        this.name = value.name;
        this.description = value.description;
        this.complexityRules = value.complexityRules;
        this.checkMinLen = value.checkMinLen;
        this.minLen = value.minLen;
        this.checkMinUpper = value.checkMinUpper;
        this.minUpper = value.minUpper;
        this.checkMinLower = value.checkMinLower;
        this.minLower = value.minLower;
        this.checkMinDigits = value.checkMinDigits;
        this.minDigits = value.minDigits;
        this.checkMinSpecial = value.checkMinSpecial;
        this.minSpecial = value.minSpecial;
        this.checkMinEntropy = value.checkMinEntropy;
        this.minEntropy = value.minEntropy;
        this.checkMaxAge = value.checkMaxAge;
        this.maxAge = value.maxAge;
        this.checkEnforcePasswordHistory = value.checkEnforcePasswordHistory;
        this.enforcePasswordHistory = value.enforcePasswordHistory;
    }

    /**
     * Takes all twenty fields by position in declaration order. Many neighbouring parameters share
     * a type, so swapped arguments such as minLen and minUpper still compile and are stored
     * silently under the wrong fields.
     */
    public ComplianceProfile(Integer id, String name, String description, ComplexityRules complexityRules, Boolean checkMinLen, Integer minLen, Boolean checkMinUpper, Integer minUpper, Boolean checkMinLower, Integer minLower, Boolean checkMinDigits, Integer minDigits, Boolean checkMinSpecial, Integer minSpecial, Boolean checkMinEntropy, Integer minEntropy, Boolean checkMaxAge, Integer maxAge, Boolean checkEnforcePasswordHistory, Integer enforcePasswordHistory) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.complexityRules = complexityRules;
        this.checkMinLen = checkMinLen;
        this.minLen = minLen;
        this.checkMinUpper = checkMinUpper;
        this.minUpper = minUpper;
        this.checkMinLower = checkMinLower;
        this.minLower = minLower;
        this.checkMinDigits = checkMinDigits;
        this.minDigits = minDigits;
        this.checkMinSpecial = checkMinSpecial;
        this.minSpecial = minSpecial;
        this.checkMinEntropy = checkMinEntropy;
        this.minEntropy = minEntropy;
        this.checkMaxAge = checkMaxAge;
        this.maxAge = maxAge;
        this.checkEnforcePasswordHistory = checkEnforcePasswordHistory;
        this.enforcePasswordHistory = enforcePasswordHistory;
    }

    /**
     * Returns null for an instance built with the no-argument constructor until setId is called.
     */
    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the stored reference itself. Any change made through it is seen by this instance and
     * by every copy that shares it.
     */
    public ComplexityRules getComplexityRules() {
        return this.complexityRules;
    }

    public void setComplexityRules(ComplexityRules complexityRules) {
        this.complexityRules = complexityRules;
    }

    /**
     * Returns the flag exactly as stored; a null result means it was never set, which is distinct
     * from false.
     */
    public Boolean getCheckMinLen() {
        return this.checkMinLen;
    }

    public void setCheckMinLen(Boolean checkMinLen) {
        this.checkMinLen = checkMinLen;
    }

    public Integer getMinLen() {
        return this.minLen;
    }

    /**
     * Accepts any Integer, including null, zero or a negative number; no range is enforced here.
     */
    public void setMinLen(Integer minLen) {
        this.minLen = minLen;
    }

    public Boolean getCheckMinUpper() {
        return this.checkMinUpper;
    }

    public void setCheckMinUpper(Boolean checkMinUpper) {
        this.checkMinUpper = checkMinUpper;
    }

    public Integer getMinUpper() {
        return this.minUpper;
    }

    public void setMinUpper(Integer minUpper) {
        this.minUpper = minUpper;
    }

    public Boolean getCheckMinLower() {
        return this.checkMinLower;
    }

    public void setCheckMinLower(Boolean checkMinLower) {
        this.checkMinLower = checkMinLower;
    }

    public Integer getMinLower() {
        return this.minLower;
    }

    public void setMinLower(Integer minLower) {
        this.minLower = minLower;
    }

    public Boolean getCheckMinDigits() {
        return this.checkMinDigits;
    }

    public void setCheckMinDigits(Boolean checkMinDigits) {
        this.checkMinDigits = checkMinDigits;
    }

    public Integer getMinDigits() {
        return this.minDigits;
    }

    public void setMinDigits(Integer minDigits) {
        this.minDigits = minDigits;
    }

    public Boolean getCheckMinSpecial() {
        return this.checkMinSpecial;
    }

    public void setCheckMinSpecial(Boolean checkMinSpecial) {
        this.checkMinSpecial = checkMinSpecial;
    }

    public Integer getMinSpecial() {
        return this.minSpecial;
    }

    public void setMinSpecial(Integer minSpecial) {
        this.minSpecial = minSpecial;
    }

    public Boolean getCheckMinEntropy() {
        return this.checkMinEntropy;
    }

    public void setCheckMinEntropy(Boolean checkMinEntropy) {
        this.checkMinEntropy = checkMinEntropy;
    }

    public Integer getMinEntropy() {
        return this.minEntropy;
    }

    public void setMinEntropy(Integer minEntropy) {
        this.minEntropy = minEntropy;
    }

    public Boolean getCheckMaxAge() {
        return this.checkMaxAge;
    }

    public void setCheckMaxAge(Boolean checkMaxAge) {
        this.checkMaxAge = checkMaxAge;
    }

    public Integer getMaxAge() {
        return this.maxAge;
    }

    public void setMaxAge(Integer maxAge) {
        this.maxAge = maxAge;
    }

    public Boolean getCheckEnforcePasswordHistory() {
        return this.checkEnforcePasswordHistory;
    }

    public void setCheckEnforcePasswordHistory(Boolean checkEnforcePasswordHistory) {
        this.checkEnforcePasswordHistory = checkEnforcePasswordHistory;
    }

    public Integer getEnforcePasswordHistory() {
        return this.enforcePasswordHistory;
    }

    public void setEnforcePasswordHistory(Integer enforcePasswordHistory) {
        this.enforcePasswordHistory = enforcePasswordHistory;
    }

    /**
     * Only id and name appear in the text. For id 3 and name "Default" the result is
     * ComplianceProfile[id=3,name=Default], and an unset name prints as name=null.
     */
    @Override
    public String toString() {
        return "ComplianceProfile[id=" + id + ",name=" + name + "]";
    }
}
