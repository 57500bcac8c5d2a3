/*
 * Persistent account entry that lives in one safe box and carries login details, a password
 * pattern, tag links and a deleted flag. It has four secondary keys: the name, a composite
 * "parentBox-name" string, the parent box id and the set of tag ids. The composite key is
 * ONE_TO_ONE, so two accounts with the same name cannot both be stored in one box. Deleting the
 * parent SafeBox cascades to its accounts, and deleting a Tag removes that tag's id from the set.
 */
package cz.drabevex.safe.model;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.util.HashSet;
import java.util.Set;

@Entity(version = 4)
public class Account {

	@PrimaryKey(sequence = "account_id")
	public long id;

	@SecondaryKey(relate = Relationship.MANY_TO_ONE)
	private String name;

	@SecondaryKey(relate = Relationship.ONE_TO_ONE)
	private String parentBoxCurrentNameIndex;

	@SecondaryKey(relate = Relationship.MANY_TO_ONE, relatedEntity = SafeBox.class, onRelatedEntityDelete = DeleteAction.CASCADE)
	private long parentBox;

	/**
	 * With NULLIFY on a collection key, deleting a Tag removes only that id from the set and
	 * leaves the account in place.
	 */
	@SecondaryKey(relate = Relationship.MANY_TO_MANY, relatedEntity = Tag.class, onRelatedEntityDelete = DeleteAction.NULLIFY)
	private Set<Long> tags = new HashSet<>();

	private String loginName = "";

	private String serverAddress = "";

	private String description = "";

	private String note = "";

	private String passwordPattern;

	private boolean deleted;

	/**
	 * Sets the composite key up front. For example, name "mail" in box 12 gives "12-mail".
	 */
	public Account(String name, long parentBox) {
		this.name = name;
		this.parentBox = parentBox;
		this.parentBoxCurrentNameIndex = parentBox + "-" + name;
	}

	public Account() {}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Recomputes the composite key so the unique box-and-name index follows the new name on the
	 * next put.
	 */
	public void setName(String name) {
		this.name = name;
		this.parentBoxCurrentNameIndex = parentBox + "-" + name;
	}

	public String getName() {
		return name;
	}

	public long getParentBox() {
		return parentBox;
	}

	/**
	 * Moving an account rebuilds the composite key with the new box id. Without this, the old box
	 * would still block the name.
	 */
	public void setParentBox(long parentBox) {
		this.parentBox = parentBox;
		this.parentBoxCurrentNameIndex = parentBox + "-" + name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setPasswordPattern(String passwordPattern) {
		this.passwordPattern = passwordPattern;
	}

	/**
	 * An empty pattern counts as unset: both null and "" return null.
	 */
	public String getPasswordPattern() {
		if (passwordPattern == null || passwordPattern.isEmpty()) {
			return null;
		}
		return passwordPattern;
	}

	/**
	 * Returns the live set, so ids added or removed here are indexed when the account is next
	 * stored.
	 */
	public Set<Long> getTags() {
		return tags;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getPathType() {
		return "ACCOUNT";
	}
}
