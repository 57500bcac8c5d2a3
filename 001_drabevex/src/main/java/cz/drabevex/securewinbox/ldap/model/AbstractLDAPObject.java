/*
 * Holds an LDAP entry's distinguished name and derives its relative name by cutting the base DN
 * and one separator character off the end; subclasses name the object type.
 */
package cz.drabevex.securewinbox.ldap.model;

/**
 * Base LDAP object
 * 
 */
public abstract class AbstractLDAPObject {

	protected final String dn;

	protected final String rdn;

	public AbstractLDAPObject(String dn, String baseDn) {
		if (baseDn.isEmpty()) {
			this.rdn = dn;
		} else if (dn.length() > baseDn.length()) {
			// Example: dn "cn=a,dc=x" with base "dc=x" gives 9 - 4 - 1 = 4 characters, "cn=a".
			this.rdn = dn.substring(0, dn.length() - baseDn.length() - 1);
		} else {
			this.rdn = "";
		}
		this.dn = dn;
	}

	public String getDn() {
		return dn;
	}

	public String getRdn() {
		return rdn;
	}

	public String getName() {
		return rdn;
	}

	public abstract String getObjectType();
}
