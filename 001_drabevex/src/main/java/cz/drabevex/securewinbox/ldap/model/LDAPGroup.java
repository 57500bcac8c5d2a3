package cz.drabevex.securewinbox.ldap.model;

/**
 * Group from a directory that has no base container (its rdn is the whole dn).
 */
public class LDAPGroup extends AbstractLDAPObject {

	private final String name;

	private final String displayName;

	public LDAPGroup(String dn, String name, String displayName) {
		super(dn, "");
		this.name = name;
		this.displayName = displayName;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getObjectType() {
		return "group";
	}
}
