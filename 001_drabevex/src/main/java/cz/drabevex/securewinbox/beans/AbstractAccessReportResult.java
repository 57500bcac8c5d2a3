/*
 * Report row built on SafeSearchResult that adds a fixed read-permission flag and exposes the
 * inherited date as the last access time. Only the public constructor takes the flag; both
 * protected ones set it to true, and the box-based one passes a null parent.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;

import java.util.Date;

public abstract class AbstractAccessReportResult extends SafeSearchResult {

	public AbstractAccessReportResult(SafeAccount account, String rootName, String fullPath, Box parent, boolean canRead) {
		super(account, rootName, fullPath, parent);
		this.canRead = canRead;
	}

	protected AbstractAccessReportResult(SafeAccount account, String rootName, String fullPath, Box parent) {
		super(account, rootName, fullPath, parent);
		this.canRead = true;
	}

	protected AbstractAccessReportResult(Box box, String rootName, String fullPath) {
		super(box, rootName, fullPath, null);
		this.canRead = true;
	}

	private static final long serialVersionUID = 1L;

	private final boolean canRead;

	public boolean isCanRead() {
		return this.canRead;
	}
	
	/**
	 * Reads the date held by SafeSearchResult; no separate access date is stored here.
	 */
	public Date getLastAccess(){
		return getDate();
	}
}
