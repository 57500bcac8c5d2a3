/*
 * Persistent per-user key for one safe box, whose primary key is the string "userId-safeBoxId".
 * Secondary keys on user and box let all the keys of a user or of a box be listed. Deleting the
 * box cascades to its keys. The user relation sets no delete action, so the default ABORT applies.
 */
package cz.drabevex.safe.model;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import cz.drabevex.safe.berkleydb.EntityConvertor;

@Entity(version = 1)
public class SafeBoxKey {

	@PrimaryKey
	private String userGroup;

	@SecondaryKey(relate = Relationship.MANY_TO_ONE, relatedEntity = User.class)
	private long userId;

	@SecondaryKey(relate = Relationship.MANY_TO_ONE, relatedEntity = SafeBox.class, onRelatedEntityDelete = DeleteAction.CASCADE)
	private long safeBoxId;

	private String key;

	/**
	 * For user 5 and box 9 the primary key is "5-9". There is one record per user-and-box pair,
	 * and storing another key for the same pair replaces it.
	 */
	public SafeBoxKey(long userId, long safeBoxId, String key) {
		this.userGroup = Long.toString(userId) + "-" + Long.toString(safeBoxId);
		this.userId = userId;
		this.safeBoxId = safeBoxId;
		this.key = key;
	}

	private SafeBoxKey() {}

	public String getUserGroup() {
		return userGroup;
	}

	public long getUserId() {
		return userId;
	}

	public long getSafeBoxId() {
		return safeBoxId;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Maps a key record to its user id, so a list of key records can be turned into the ids of the
	 * users who hold them.
	 */
	public static final EntityConvertor<SafeBoxKey, Long> CONVERTOR_SAFEBOXKEY_TO_USERID = new EntityConvertor<SafeBoxKey, Long>() {
		@Override
		public Long convert(SafeBoxKey key) {
			return key.getUserId();
		}

	};
}
