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

	/** Name of the box that holds the parent box, "" when the parent sits under the root box. */
	private String grandParent = "";
	/** Whether the parent box is deleted (or sits in a deleted box). */
	private boolean parentDeleted;

	public AccessReportResult(SafeAccount account, String domain, String owner, Box parent, Box grandParent, boolean canRead) {
		this(account, domain, owner, parent, canRead);
		this.grandParent = grandParent != null ? grandParent.getName() : "";
		this.parentDeleted = Boolean.TRUE.equals(parent.getDeleted());
	}

	public String getGrandParent() {
		return grandParent;
	}

	public boolean isParentDeleted() {
		return parentDeleted;
	}
}
