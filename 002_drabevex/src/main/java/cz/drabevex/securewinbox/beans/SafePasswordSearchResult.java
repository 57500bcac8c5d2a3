package cz.drabevex.securewinbox.beans;

import java.util.Date;

import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;

/**
 * A record that holds (or held) the searched password, with the time the password was valid: from
 * its creation up to the next password change (no end while it is the current password). A
 * deleted parent box gives the user who deleted it and when.
 */
public class SafePasswordSearchResult extends SafeSearchResult {

	private static final long serialVersionUID = 1L;

	private final Integer parentId;
	private final Date dateFrom;
	private Date dateTo;
	private final boolean deleted;
	private final Integer deletedByUserId;
	private final Date deletedDate;

	public SafePasswordSearchResult(SafeAccount account, String domain, String owner, String template, Box parent, Date dateFrom) {
		super(account, domain, owner, template, parent);
		this.parentId = parent.getId();
		this.dateFrom = dateFrom;
		this.deleted = Boolean.TRUE.equals(parent.getDeleted());
		this.deletedByUserId = deleted ? parent.getDeletedByUserId() : null;
		this.deletedDate = deleted ? parent.getModified() : null;
	}

	@Override
	public Integer getParentId() {
		return parentId;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public Integer getDeletedByUserId() {
		return deletedByUserId;
	}

	public Date getDeletedDate() {
		return deletedDate;
	}
}
