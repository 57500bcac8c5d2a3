/*
 * Gives new users defaults: enabled, not deleted, sync and every admin or role flag false, and a
 * fixed box ACL value.
 */
package cz.drabevex.securewinbox.db.pojos;

import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

public class SafeUser extends User {

	private static final long serialVersionUID = 6851157385510501639L;

	public SafeUser() {
		super();
		setEnabled(true);
		setSync(false);
		setSafeboxAdmin(false);
		setSwbAdmin(false);
		setRoleUsermgr(false);
		setCfgAdmin(false);
		setWhiteAdmin(false);
		setWhiteUser(false);
		setDeleted(false);

		setBoxAcl(1822);
	}

	public SafeUser(String username, String uuid, String dn) {

		// Calling this() first keeps those defaults.
		this();
		setUsername(username);
		setUuid(uuid);
		setDn(dn);
	}

}
