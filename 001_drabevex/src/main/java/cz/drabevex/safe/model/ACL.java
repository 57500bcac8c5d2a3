package cz.drabevex.safe.model;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

/**
 * The rights one user holds directly on one box, as ObjectPermissions flags. There is one record
 * per box and user pair: its id is made by makeId, so storing another record for the same pair
 * replaces it. The box id is not tied to SafeBox, since Long.MAX_VALUE stands for the top level.
 */
@Entity
public class ACL {

	@PrimaryKey
	private String id;

	@SecondaryKey(relate = Relationship.MANY_TO_ONE)
	private long safeBoxId;

	@SecondaryKey(relate = Relationship.MANY_TO_ONE)
	private long userId;

	private long rights;

	public ACL(long safeBoxId, long userId, long rights) {
		this.id = makeId(safeBoxId, userId);
		this.safeBoxId = safeBoxId;
		this.userId = userId;
		this.rights = rights;
	}

	/**
	 * Used by the persistence layer when reading records.
	 */
	private ACL() {}

	public static String makeId(long safeBoxId, long userId) {
		return Long.toString(safeBoxId) + "-" + Long.toString(userId);
	}

	public String getId() {
		return id;
	}

	public long getSafeBoxId() {
		return safeBoxId;
	}

	public long getUserId() {
		return userId;
	}

	public long getRights() {
		return rights;
	}

	public void setRights(long rights) {
		this.rights = rights;
	}
}
