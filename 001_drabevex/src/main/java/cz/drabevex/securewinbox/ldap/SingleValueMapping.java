package cz.drabevex.securewinbox.ldap;

/**
 * How one value is picked from a multi-valued attribute: the first value, the first value matching
 * a pattern, or the matching value falling back to the first.
 */
public enum SingleValueMapping {
    FIRST, MATCHED, MATCHED_OR_FIRST
}
