/*
 * Persistent safe box with an owner, an optional parent box, an optional password pattern, private
 * and deleted flags, and a type of GROUP or REGULAR. Name, owner and parent are secondary keys.
 * Deleting a parent box cascades to its child boxes, and deleting the owning User is aborted while
 * that user owns boxes. Getters fill in missing values: a null parent reads as 0, a null type as
 * REGULAR, and an empty pattern as null.
 */
package cz.drabevex.safe.model;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

@Entity(version = 5)
public class SafeBox {

	public enum SafeBoxType {
		GROUP, REGULAR
	}

	@PrimaryKey(sequence = "group_id")
	private long id;

	@SecondaryKey(relate = Relationship.MANY_TO_ONE)
	private String name;

	private boolean privateGroup;

	@SecondaryKey(relate = Relationship.MANY_TO_ONE, relatedEntity = User.class, onRelatedEntityDelete = DeleteAction.ABORT)
	private long ownerId;

	private boolean deleted;
	private String passwordPattern;

	/**
	 * Kept as a Long so a top-level box can hold null and have no entry in the parent index.
	 */
	@SecondaryKey(relate = Relationship.MANY_TO_ONE, relatedEntity = SafeBox.class, onRelatedEntityDelete = DeleteAction.CASCADE)
	private Long parentId;

	// default is null i.e. SafeBoxType.REGULAR
	private SafeBoxType safeBoxType;

	/**
	 * This constructor leaves the type null, and getSafeBoxType reports that as REGULAR.
	 */
	public SafeBox(String name, String passwordPattern, long ownerId, boolean privateGroup) {
		this.name = name;
		this.ownerId = ownerId;
		this.privateGroup = privateGroup;
		this.passwordPattern = passwordPattern;
		this.parentId = null;
	}

	public SafeBox(String name, String passwordPattern, long ownerId, boolean privateGroup, Long parentGroupId, SafeBoxType safeBoxType) {
		this.name = name;
		this.ownerId = ownerId;
		this.privateGroup = privateGroup;
		this.passwordPattern = passwordPattern;
		this.parentId = parentGroupId;
		this.safeBoxType = safeBoxType;
	}

	public SafeBox() {}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isPrivateGroup() {
		return privateGroup;
	}

	public void setPrivateGroup(boolean privateGroup) {
		this.privateGroup = privateGroup;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getPasswordPattern() {
		if (passwordPattern == null || passwordPattern.isEmpty()) {
			return null;
		}
		return passwordPattern;
	}

	public void setPasswordPattern(String passwordPattern) {
		this.passwordPattern = passwordPattern;
	}

	/**
	 * A top-level box, whose parent is null, reads as 0 here.
	 */
	public long getParentId() {
		if (parentId == null) {
			return 0;
		}
		return parentId;
	}

	/**
	 * Passing null makes the box top-level and removes it from the parent index the next time it
	 * is stored.
	 */
	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public SafeBoxType getSafeBoxType() {
		if (safeBoxType == null) {
			return SafeBoxType.REGULAR;
		}

		return safeBoxType;
	}

	public void setSafeBoxType(SafeBoxType safeBoxType) {
		this.safeBoxType = safeBoxType;
	}

	public String getPathType() {
		return "SAFEBOX";
	}
}
