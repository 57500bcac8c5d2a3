package cz.drabevex.securewinbox.ldap;

/**
 * Kind of directory a connector talks to; it decides the default search filter, the group
 * membership attribute and the password attribute.
 */
public enum LDAPServerType {
    EDIR, AD, GENERIC
}
