/*
 * Persistent password value for one account, recorded by one user, together with its creation
 * time. Ids come from the "password_id" sequence. Deleting the Account cascades to its passwords.
 * Deleting the referenced User is aborted while any of that user's passwords exist.
 */
package cz.drabevex.safe.model;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.util.Date;

@Entity
public class Password {

	@PrimaryKey(sequence = "password_id")
	private long id;

	@SecondaryKey(relate = Relationship.MANY_TO_ONE, relatedEntity = Account.class, onRelatedEntityDelete = DeleteAction.CASCADE)
	private long accountId;

	@SecondaryKey(relate = Relationship.MANY_TO_ONE, relatedEntity = User.class, onRelatedEntityDelete = DeleteAction.ABORT)
	private long userId;

	private String password;

	private Date created;

	public Password(long accountId, long userId, String password, Date created) {
		this.accountId = accountId;
		this.userId = userId;
		this.password = password;
		this.created = created;
	}

	/**
	 * Private no-argument constructor, used only when the store creates instances from records.
	 */
	private Password() {}

	public long getId() {
		return id;
	}

	public long getAccountId() {
		return accountId;
	}

	public long getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * A record with no creation time reports the epoch (0 milliseconds) instead of null, so
	 * callers can compare or format dates without checking for null.
	 */
	public Date getCreated() {
		if (created == null) {
			return new Date(0);
		}
		return created;
	}
}
