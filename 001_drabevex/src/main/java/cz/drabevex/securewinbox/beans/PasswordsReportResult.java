/*
 * Report row for one account or one box. Its tree placement is fixed at construction, and its
 * analysis values are filled in later through setters. Account rows sit one level below their box;
 * box rows sit at level 0 unless their parent has a parent of its own.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;

import java.util.Date;

public class PasswordsReportResult extends AbstractAccessReportResult {

	/**
	 * parent must not be null. level is 2 when the parent box has a parent of its own and 1
	 * otherwise, and parentId is always the parent's id.
	 */
	public PasswordsReportResult(SafeAccount account, String rootName, String fullPath, Box parent, int order) {
		super(account, rootName, fullPath, parent);
		this.parentId = parent.getId();
		this.level = parent.getParentId() != null ? 2 : 1;
		this.order = order;
	}
	
	/**
	 * A box counts as nested only when parent exists and has a parent of its own: then parentId is
	 * the parent's id and level is 1, otherwise parentId is null and level is 0.
	 */
	public PasswordsReportResult(Box box, String rootName, String fullPath, Box parent, int order) {
		super(box, rootName, fullPath);
		this.parentId = parent != null && parent.getParentId() != null ? parent.getId() : null;
		this.level = this.parentId != null ? 1 : 0;
		this.order = order;
	}
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Null means the value was never set, and isDuplicate then reports the row as not checked.
	 */
	private Double duplicity;
	private Double entropy;
	private Date lastChange;
	private String password;
	private final int order;
	private final int level;
	private final Integer parentId;
	private boolean hasPassword = false;
	private String timeToCrackOffline;
	private String timeToCrackOnline;
	
	/**
	 * Checks if password is duplicate
	 * @return Boolean value, if NULL - not checked, TRUE - is duplicate, FALSE - is not duplicate
	 */
	public Boolean isDuplicate() {
		if(duplicity == null) {
			return null;
		}
		// Any value above 1 counts as a duplicate: 2.0 gives true and 1.0 gives false.
		return duplicity > 1;
	}
	
	public Double getDuplicity() {
		return duplicity;
	}
	
	public void setDuplicity(Double duplicity) {
		this.duplicity = duplicity;
	}
	
	public Double getEntropy() {
		return entropy;
	}
	
	public double getnotNullEntropy(){
		// Returns 0 for an unset entropy, so callers get a primitive without a null check.
		return entropy != null ? entropy : 0;
	}
	
	public void setEntropy(Double entropy) {
		this.entropy = entropy;
	}
	
	public Date getLastChange() {
		return lastChange;
	}
	
	public void setLastChange(Date lastChange) {
		this.lastChange = lastChange;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

	public String getTimeToCrackOffline() {
		return timeToCrackOffline;
	}

	public void setTimeToCrackOffline(String timeToCrackOffline) {
		this.timeToCrackOffline = timeToCrackOffline;
	}

	public String getTimeToCrackOnline() {
		return timeToCrackOnline;
	}

	public void setTimeToCrackOnline(String timeToCrackOnline) {
		this.timeToCrackOnline = timeToCrackOnline;
	}

	public Integer getParentId() {
		return parentId;
	}

	public int getOrder() {
		return order;
	}

	public int getLevel() {
		return level;
	}

	public boolean isHasPassword() {
		// Starts false and changes only through setHasPassword.
		return hasPassword;
	}

	public void setHasPassword(boolean hasPassword) {
		this.hasPassword = hasPassword;
	}

	/** The username stored with the account's last password. */
	private String username;
	/** Shared by the rows whose passwords are the same, null for a unique password. */
	private Integer duplicityId;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Integer getDuplicityId() {
		return duplicityId;
	}

	public void setDuplicityId(Integer duplicityId) {
		this.duplicityId = duplicityId;
	}
}
