/*
 * Berkeley DB entity holding one access counter for a user, with its primary key drawn from the
 * "access_id" sequence and a safe box id stored beside it. Only the user link is indexed, and
 * deleting the referenced User cascades to delete these records.
 */
package cz.drabevex.safe.model;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

@Entity
public class AccessRecord {

	@PrimaryKey(sequence = "access_id")
	public long id;

	public long accessCount;

	@SecondaryKey(relate = Relationship.MANY_TO_ONE, relatedEntity = User.class, onRelatedEntityDelete = DeleteAction.CASCADE)
	private long userId;

	private long safeBoxId;

	/**
	 * Builds a "safeBoxId-userId" string, so box 7 and user 3 give "7-3". It is not the primary
	 * key of this entity, which is the numeric id.
	 */
	public static String makeId(long safeBoxId, long userId) {
		return safeBoxId + "-" + userId;
	}

	public AccessRecord(long accessCount) {
		this.accessCount = accessCount;
	}

	/**
	 * The persistence layer needs a no-argument constructor to create instances when it reads
	 * records.
	 */
	public AccessRecord() {}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAccessCount() {
		return accessCount;
	}

	public void setAccessCount(long accessCount) {
		this.accessCount = accessCount;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getSafeBoxId() {
		return safeBoxId;
	}

	public void setSafeBoxId(long safeBoxId) {
		this.safeBoxId = safeBoxId;
	}
}
