package cz.drabevex.securewinbox.ldap.model;

import com.novell.ldap.LDAPEntry;

import cz.drabevex.libs.ldap.LDAP;

/**
 * User from LDAP server
 * 
 */
public class LDAPUser extends AbstractLDAPObject {

	public final static String ACCOUNT_DISABLED = "[account-disabled]";

	private String name;

	private final String sn;

	/**
	 * User of a directory that has no base container (its rdn is the whole dn).
	 */
	public LDAPUser(String dn, String name, String sn) {
		super(dn, "");
		this.name = name;
		this.sn = sn;
	}

	public LDAPUser(LDAPEntry e, String baseDn, String userIdAttribute) {
		super(e.getDN(), baseDn);

		// The name falls back from userIdAttribute to cn, then to the value parsed from the DN.
		name = LDAP.getOptional(e, userIdAttribute);
		if (name == null) {
			name = LDAP.getOptional(e, "cn");
		}
		if (name == null) {
			name = LDAP.parseUsernameFromDN(dn);
		}
		// sn stays null when the entry lacks it.
		sn = LDAP.getOptional(e, "sn");
	}

	public String getSn() {
		return sn;
	}

	public String getName() {
		return name;
	}

	public String getObjectType() {
		return "user";
	}
}
