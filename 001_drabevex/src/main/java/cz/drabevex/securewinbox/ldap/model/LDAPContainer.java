/*
 * Models a directory container whose display name is taken from the entry's attributes, or else
 * from the text of its DN.
 */
package cz.drabevex.securewinbox.ldap.model;

import com.novell.ldap.LDAPEntry;

import cz.drabevex.libs.ldap.LDAP;

/**
 * LDAP container
 * 
 */
public class LDAPContainer extends AbstractLDAPObject {

	private String name;

	/**
	 * The name is given directly here, so no attributes are read.
	 */
	public LDAPContainer(String dn, String name, String baseDn) {
		super(dn, baseDn);
		this.name = name;
	}

	public LDAPContainer(LDAPEntry e, String baseDn) {
		super(e.getDN(), baseDn);
		// Attributes are tried in the order ou, o, cn, dc, and the first one found becomes the
		// name.
		this.name = LDAP.getOptional(e, "ou");
		if (name == null)
			name = LDAP.getOptional(e, "o");
		if (name == null)
			name = LDAP.getOptional(e, "cn");
		if (name == null)
			name = LDAP.getOptional(e, "dc");
		if (name == null) {
			// fall back to the value of the first RDN component
			int c = LDAP.findNonEscapedComa(dn, 0);
			if (c > 0) {
				// When c is a positive index, the name is the text between the first '=' and c;
				// for "ou=Sales,dc=x" that is "Sales".
				int eq = dn.indexOf('=');
				name = dn.substring(eq + 1, c);
			} else {
				int eq = dn.indexOf('=');
				name = dn.substring(eq + 1);
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getObjectType() {
		return "container";
	}
}
