package cz.drabevex.securewinbox.ldap;

import java.util.regex.Pattern;

/**
 * A directory attribute together with the rule picking one of its values and, for the MATCHED
 * rules, the pattern a value must match.
 */
public class AttributeMapping {

    private final String attribute;
    private final AliasMapping mapping;
    private final Pattern pattern;

    public AttributeMapping(String attribute, AliasMapping mapping, String regex) {
        this.attribute = attribute;
        this.mapping = mapping;
        this.pattern = (regex == null || regex.isEmpty()) ? null : Pattern.compile(regex);
    }

    public String getAttribute() {
        return attribute;
    }

    /** True when the rule is one of the given ones. */
    public boolean is(AliasMapping... mappings) {
        for (AliasMapping m : mappings) {
            if (m == mapping) {
                return true;
            }
        }
        return false;
    }

    /** True when the whole value matches the pattern; without a pattern nothing matches. */
    public boolean matches(String value) {
        return pattern != null && pattern.matcher(value).matches();
    }
}
