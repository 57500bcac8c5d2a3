package cz.drabevex.securewinbox.db.pojos;

import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl;

/**
 * An ACL record of a box for a user, as the services hand it on (row of the acls table).
 */
public class ACL extends Acl {

	private static final long serialVersionUID = 1L;

	public ACL() {
		super();
	}
}
