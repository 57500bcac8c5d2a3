/*
 * Represents one row of the deleted records and boxes report: an account, a box, or a virtual
 * domain root. Each constructor fixes the row's tree level, parent, deletion status and counts of
 * deleted items inside. Domain rows override the type and icon used for display. isCanRead always
 * returns false for every row.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;

/**
 * Deleted record/box report result
 */
public class DeletedReportResult extends SafeSearchResult {

	private static final long serialVersionUID = 1L;
	
	private final int level;
	
	private final Integer parentId;
	
	private final boolean hasNoChild;
	
	private final DeletedStatus deletedStatus;
	
	/**
	 * Counts of the deleted records, boxes and groups inside the box.
	 */
	private final InnerBoxesCount deletedBoxesCount;
	
	/**
	 * Shared by all account rows; every count in it is null, so the three inside-count getters
	 * return null for accounts.
	 */
	private final static InnerBoxesCount emptyCount = new InnerBoxesCount(null, null, null, null);
	
	/**
	 * Account rows are leaves, so hasNoChild is always true. The parent box must not be null
	 * because its id is read.
	 */
	public DeletedReportResult(SafeAccount sa, String owner, Box parent, DeletedStatus deletedStatus, 
			int level) {
		super(sa, null, owner, parent);
		this.parentId = parent.getId();
		this.level = level;
		this.deletedStatus = deletedStatus;
		this.hasNoChild = true;
		this.deletedBoxesCount = emptyCount;
	}
	
	public DeletedReportResult(Box box, String owner, DeletedStatus deletedStatus, 
			int level, boolean hasNoChild, InnerBoxesCount deletedBoxesCount) {
		super(box, null, owner);
		// Unlike accounts, a box takes its parent id from itself, so a root box has a null
		// parentId.
		this.parentId = box.getParentId();
		this.level = level;
		this.deletedStatus = deletedStatus;
		this.hasNoChild = hasNoChild;
		this.deletedBoxesCount = deletedBoxesCount;
	}
	
	@Override
	public Integer getParentId() {
		return parentId;
	}
	
	public int getLevel() {
		return level;
	}
	
	public boolean isHasNoChild() {
		return hasNoChild;
	}
	
	public boolean isCanRead() {
		return false;
	}
	
	public DeletedStatus getDeletedStatus() {
		return deletedStatus;
	}
	
	public Integer getDeletedRecordsInside() {
		return deletedBoxesCount.getRecords();
	}
	
	public Integer getDeletedBoxesInside() {
		return deletedBoxesCount.getBoxes();
	}
	
	public Integer getDeletedGroupsInside() {
		return deletedBoxesCount.getGroups();
	}
	
	/**
	 * Starts false for every row and becomes true only in the virtual domain root constructor.
	 */
	private boolean isDomain = false;
	
	/**
	 * The domain root sits at level 0 with no parent. It is always marked NOT_DELETED, and only
	 * the counts passed in describe its deleted content.
	 */
	public DeletedReportResult(Box virtualDomainRootBox, InnerBoxesCount deletedBoxesCount) {
		super(virtualDomainRootBox, null, null);
		this.level = 0;
		this.parentId = null;
		this.hasNoChild = false;
		this.deletedStatus = DeletedStatus.NOT_DELETED;
		this.deletedBoxesCount = deletedBoxesCount;
		this.isDomain = true;
	}
	
	@Override
	// Type to choose image used to represent the object
	public String getType() {
		return isDomain ? "DOMAIN" : super.getType();
	}
	
	@Override
	// Domain objects use a fixed icon index
	public int getIcon() {
		return isDomain ? -1 : super.getIcon();
	}

}
