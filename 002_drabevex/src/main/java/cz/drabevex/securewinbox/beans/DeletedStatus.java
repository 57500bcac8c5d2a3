package cz.drabevex.securewinbox.beans;

/**
 * Deleted status of the record/box
 */
public enum DeletedStatus {
	/**
	 * Explicitly deleted
	 */
	DELETED_EXPLICIT, 
	/** 
	 * Deleted but only implicitly (as part of deleted sub-tree)
	 */
	DELETED_IMPLICIT,
	/**
	 * Not deleted
	 */
	NOT_DELETED;
}
