package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;

public class AccessReportResult extends AbstractAccessReportResult {

	public AccessReportResult(SafeAccount account, String rootName, String fullPath, Box parent, boolean canRead) {
		super(account, rootName, fullPath, parent, canRead);
	}

	protected AccessReportResult(Box box, String rootName, String fullPath) {
		super(box, rootName, fullPath);
	}

	private static final long serialVersionUID = 1L;

	/**
	 * This report leaves the owner column empty. The superclass value is still reachable through
	 * getFullName.
	 */
	@Override
	public String getOwner() {
		return null;
	}

	/**
	 * The value the superclass gives as owner is shown here as the full name.
	 */
	public String getFullName() {
		return super.getOwner();
	}
}
