package cz.drabevex.securewinbox.ldap;

/**
 * How one value is picked from a multi-valued attribute (see {@link AttributeMapping}): the first
 * value, the value itself (IDENTITY, also the first of a list), the first value matching the
 * pattern, or the matching value falling back to the first.
 */
public enum AliasMapping {
    FIRST, IDENTITY, MATCHED, MATCHED_OR_FIRST
}
