/*
 * Holds one password preset as a mutable bean. Its fields are an id, name, priority and
 * description; readonly and visible flags; a pattern with its usePattern flag; six Boolean use
 * flags, each paired with an Integer minimum; and include and exclude character strings. Values
 * enter through setters or the copy and all-argument constructors and leave through getters. No
 * method checks ranges, ties a flag to its value or consults readonly.
 */
package cz.drabevex.securewinbox.db.schema.tables.pojos;

import java.io.Serializable;

/**
 * Does not override equals or hashCode, so two presets with identical fields are still unequal and
 * hash as separate objects.
 */
public class PasswordPreset implements Serializable {

    /**
     * Java serialization compares this fixed identifier on reading; it does not change when fields
     * are added or removed.
     */
    private static final long serialVersionUID = 1294582562L;

    /**
     * Every field is boxed and starts null, so unboxing an unset value, such as getMinLen() into
     * an int, throws NullPointerException.
     */
    private Integer           id;
    private String            name;
    /**
     * The class never compares or sorts by priority; it only stores the Integer as given, null
     * included.
     */
    private Integer           priority;
    private String            description;
    /**
     * Both flags are stored values only; every setter below changes its field whatever readonly
     * holds.
     */
    private Boolean           readonly;
    private Boolean           visible;
    /**
     * The usePattern flag and pattern are independent. The pattern is kept while usePattern is
     * false or null, and it is stored as given, without compiling or checking it.
     */
    private Boolean           usePattern;
    private String            pattern;
    /**
     * The same rule holds for each of the six use/min pairs: setting a use flag does not set its
     * minimum, and a minimum survives while its flag is off.
     */
    private Boolean           useMinLen;
    private Integer           minLen;
    private Boolean           useMinUpper;
    private Integer           minUpper;
    private Boolean           useMinLower;
    private Integer           minLower;
    private Boolean           useMinDigits;
    private Integer           minDigits;
    private Boolean           useMinSpecial;
    private Integer           minSpecial;
    private Boolean           useMinEntropy;
    private Integer           minEntropy;
    /**
     * The include and exclude strings are stored exactly as given, with no check for overlap
     * between them.
     */
    private String            includeChars;
    private String            excludeChars;

    public PasswordPreset() {}

    /**
     * Makes a shallow copy: every field is assigned from value, so Strings are shared. A null
     * value throws NullPointerException.
     */
    public PasswordPreset(PasswordPreset value) {
        this.id = value.id;
        this.name = value.name;
        this.priority = value.priority;
        this.description = value.description;
        this.readonly = value.readonly;
        this.visible = value.visible;
        this.usePattern = value.usePattern;
        this.pattern = value.pattern;
        this.useMinLen = value.useMinLen;
        this.minLen = value.minLen;
        this.useMinUpper = value.useMinUpper;
        this.minUpper = value.minUpper;
        this.useMinLower = value.useMinLower;
        this.minLower = value.minLower;
        this.useMinDigits = value.useMinDigits;
        this.minDigits = value.minDigits;
        this.useMinSpecial = value.useMinSpecial;
        this.minSpecial = value.minSpecial;
        this.useMinEntropy = value.useMinEntropy;
        this.minEntropy = value.minEntropy;
        this.includeChars = value.includeChars;
        this.excludeChars = value.excludeChars;
    }

    /**
     * Takes all twenty-two fields by position in declaration order. Neighbours of one type, such
     * as includeChars and excludeChars or minLen and useMinUpper's following minUpper, can be
     * swapped without a compile error.
     */
    public PasswordPreset(Integer id, String name, Integer priority, String description, Boolean readonly, Boolean visible, Boolean usePattern, String pattern, Boolean useMinLen, Integer minLen, Boolean useMinUpper, Integer minUpper, Boolean useMinLower, Integer minLower, Boolean useMinDigits, Integer minDigits, Boolean useMinSpecial, Integer minSpecial, Boolean useMinEntropy, Integer minEntropy, String includeChars, String excludeChars) {
        this.id = id;
        this.name = name;
        this.priority = priority;
        this.description = description;
        this.readonly = readonly;
        this.visible = visible;
        this.usePattern = usePattern;
        this.pattern = pattern;
        this.useMinLen = useMinLen;
        this.minLen = minLen;
        this.useMinUpper = useMinUpper;
        this.minUpper = minUpper;
        this.useMinLower = useMinLower;
        this.minLower = minLower;
        this.useMinDigits = useMinDigits;
        this.minDigits = minDigits;
        this.useMinSpecial = useMinSpecial;
        this.minSpecial = minSpecial;
        this.useMinEntropy = useMinEntropy;
        this.minEntropy = minEntropy;
        this.includeChars = includeChars;
        this.excludeChars = excludeChars;
    }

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

    public Integer getPriority() {
        return this.priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getReadonly() {
        return this.readonly;
    }

    public void setReadonly(Boolean readonly) {
        this.readonly = readonly;
    }

    public Boolean getVisible() {
        return this.visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getUsePattern() {
        return this.usePattern;
    }

    public void setUsePattern(Boolean usePattern) {
        this.usePattern = usePattern;
    }

    /**
     * Returns the stored pattern even when usePattern is false or null.
     */
    public String getPattern() {
        return this.pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public Boolean getUseMinLen() {
        return this.useMinLen;
    }

    public void setUseMinLen(Boolean useMinLen) {
        this.useMinLen = useMinLen;
    }

    public Integer getMinLen() {
        return this.minLen;
    }

    /**
     * Accepts any Integer, including null, zero or a negative number; no range is enforced.
     */
    public void setMinLen(Integer minLen) {
        this.minLen = minLen;
    }

    public Boolean getUseMinUpper() {
        return this.useMinUpper;
    }

    public void setUseMinUpper(Boolean useMinUpper) {
        this.useMinUpper = useMinUpper;
    }

    public Integer getMinUpper() {
        return this.minUpper;
    }

    public void setMinUpper(Integer minUpper) {
        this.minUpper = minUpper;
    }

    public Boolean getUseMinLower() {
        return this.useMinLower;
    }

    public void setUseMinLower(Boolean useMinLower) {
        this.useMinLower = useMinLower;
    }

    public Integer getMinLower() {
        return this.minLower;
    }

    public void setMinLower(Integer minLower) {
        this.minLower = minLower;
    }

    public Boolean getUseMinDigits() {
        return this.useMinDigits;
    }

    public void setUseMinDigits(Boolean useMinDigits) {
        this.useMinDigits = useMinDigits;
    }

    public Integer getMinDigits() {
        return this.minDigits;
    }

    public void setMinDigits(Integer minDigits) {
        this.minDigits = minDigits;
    }

    public Boolean getUseMinSpecial() {
        return this.useMinSpecial;
    }

    public void setUseMinSpecial(Boolean useMinSpecial) {
        this.useMinSpecial = useMinSpecial;
    }

    public Integer getMinSpecial() {
        return this.minSpecial;
    }

    public void setMinSpecial(Integer minSpecial) {
        this.minSpecial = minSpecial;
    }

    public Boolean getUseMinEntropy() {
        return this.useMinEntropy;
    }

    public void setUseMinEntropy(Boolean useMinEntropy) {
        this.useMinEntropy = useMinEntropy;
    }

    public Integer getMinEntropy() {
        return this.minEntropy;
    }

    public void setMinEntropy(Integer minEntropy) {
        this.minEntropy = minEntropy;
    }

    public String getIncludeChars() {
        return this.includeChars;
    }

    public void setIncludeChars(String includeChars) {
        this.includeChars = includeChars;
    }

    public String getExcludeChars() {
        return this.excludeChars;
    }

    public void setExcludeChars(String excludeChars) {
        this.excludeChars = excludeChars;
    }

    /**
     * Only id and name are printed. For id 7 with no name set the result is
     * PasswordPreset[id=7,name=null].
     */
    @Override
    public String toString() {
        return "PasswordPreset[id=" + id + ",name=" + name + "]";
    }
}
