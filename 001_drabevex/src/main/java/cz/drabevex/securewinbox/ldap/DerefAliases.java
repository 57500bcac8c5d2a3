package cz.drabevex.securewinbox.ldap;

import com.novell.ldap.LDAPSearchConstraints;

/**
 * When a search dereferences alias entries; getValue gives the LDAP protocol constant.
 */
public enum DerefAliases {
    NEVER(LDAPSearchConstraints.DEREF_NEVER),
    SEARCHING(LDAPSearchConstraints.DEREF_SEARCHING),
    FINDING(LDAPSearchConstraints.DEREF_FINDING),
    ALWAYS(LDAPSearchConstraints.DEREF_ALWAYS);

    private final int value;

    DerefAliases(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
