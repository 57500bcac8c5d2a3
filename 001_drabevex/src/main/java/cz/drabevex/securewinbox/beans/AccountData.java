/*
 * Mostly read-only snapshot of an account: values are copied once at construction, and afterwards
 * only the watched flag and the attribute map change. One constructor copies an existing
 * SafeAccount together with its containing box, its tags and an inherited password pattern. The
 * other assembles a transient entry for a station from a launcher, address, user and password,
 * with id 0 and no parent group.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.types.LauncherType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Short info about account
 */
public class AccountData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final Integer id;
	private final String name;
	private final String loginName;
	private final String serverAddress;
	private final LauncherType launcher;
	private final String description;
	private final String note;
	private final List<String> tags = new ArrayList<>();
	private final Integer parentGroupId;
	private final String parentGroupName;
	private final String passwordPattern;
	private final String inheritedPattern;
	private final String template;
	private final Date modified;
	private final Map<String, String> attributes = new HashMap<>();
	private boolean watched;
	
	
	/**
	 * Copies the account fields and takes the id and name of safeBox as the parent group; neither
	 * account nor safeBox may be null, since their getters are called directly.
	 */
	public AccountData(SafeAccount account, Box safeBox, Collection<String> tags, String pattern) {

		this.id = account.getId();
		this.name = account.getName();
		this.loginName = account.getLogin();
		this.serverAddress = account.getServerAddress();
		this.launcher = account.getLauncher();
		this.description = account.getDescription();
		this.note = account.getNote();
		this.template = account.getTemplate();
		this.passwordPattern = account.getPasswordPattern();
		this.modified = account.getModified();
		
		this.parentGroupId = safeBox.getId();
		this.parentGroupName = safeBox.getName();

		// ArrayList.addAll throws NullPointerException on a null collection, so callers must pass
		// an empty one when the account has no tags.
		this.tags.addAll(tags);
		this.inheritedPattern = pattern;
	}

	/**
	 * Builds an entry that is not backed by a stored account: id is 0, parentGroupId is null and
	 * template is fixed to "account". The address, user and password are also placed in the
	 * attribute map under the keys below.
	 */
	public AccountData(LauncherType launcher, String stationName, String stationIp, String userName, String password) {
		this.id = 0;
		this.name = stationName;
		this.loginName = userName;
		this.serverAddress = stationIp;
		this.launcher = launcher;
		this.description = "";
		this.note = "";
		this.template = "account";
		this.passwordPattern = null;
		this.modified = null;
		this.parentGroupId = null;
		this.parentGroupName = "";
		this.inheritedPattern = null;
		this.attributes.put("sec-serverAddress", stationIp);
		this.attributes.put("sec-loginName", userName);
		this.attributes.put("password", password);
	}
	
	/**
	 * Merges rather than replaces: keys in attrs overwrite existing ones, such as the three put by
	 * the station constructor, and all other entries stay.
	 */
	public void setAttributes(Map<String, String> attrs){
		this.attributes.putAll(attrs);
	}
	
	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return "ACCOUNT";
	}

	public String getLoginName() {
		return loginName;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public String getDescription() {
		return description;
	}

	public String getNote() {
		return note;
	}

	/**
	 * Returns the internal list itself, so changes made by the caller alter this object.
	 */
	public List<String> getTags() {
		return tags;
	}

	/**
	 * Returns ID of the group, that contains this object
	 * @return <code>Integer</code> - parent group id
	 */
	public Integer getParentGroupId() {
		return parentGroupId;
	}

	/**
	 * Returns the name of the group, that contains this object
	 * @return <code>String</code> - the name of the group
	 */
	public String getParentGroupName() {
		return parentGroupName;
	}

	/**
	 * Returns password pattern, explicitly assigned to this entry
	 * @return <code>String</code> - password pattern
	 */
	public String getPasswordPattern() {
		return passwordPattern;
	}

	/**
	 * Returns password pattern, this entry inherits
	 * @return <code>String</code> - the password pattern
	 */
	public String getInheritedPattern() {
		return inheritedPattern;
	}

	public String getTemplate() {
		return template;
	}

	public Date getModified() {
		return modified;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public LauncherType getLauncher() {
		return launcher;
	}

	public void setWatched(boolean value) {
		this.watched = value;
	}

	public boolean isWatched() {
		return watched;
	}
	
}
