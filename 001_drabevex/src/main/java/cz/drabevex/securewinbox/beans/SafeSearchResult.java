/*
 * Builds a serialisable search hit from a Box, or from a SafeAccount passed on as a Box. Every
 * constructor ends in the six-argument one. That constructor takes type and icon from SafeUtil and
 * decides the whitebox flag from the box type, or from the parent's type for accounts.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.utils.SafeUtil;

import java.io.Serializable;
import java.util.Date;

public class SafeSearchResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Integer id;
	private final String name;
	private final String owner;
	private final String domain;
	private final Integer ownerId;
	private final String type;
	private final int icon;
	private final boolean whitebox;
	private final String template;
	private final String parent;
	private final Integer parentId;
	private final Date date;

	/**
	 * Plain box hit with no owner id, template or parent, so parent becomes "".
	 */
	public SafeSearchResult(Box safeBox, String domain, String owner) {
		this(safeBox, domain, owner, null, null, null);
	}

	public SafeSearchResult(Box safeBox, String domain, String owner, Box parent) {
		// The owner id comes from the box itself and the template stays null.
		this(safeBox, domain, owner, safeBox.getOwnerUserId(), null, parent);
	}

	public SafeSearchResult(SafeAccount account, String domain, String owner, Box parent) {
		// Uses the account's own template, which the next constructor checks for blank.
		this(account, domain, owner, account.getTemplate(), parent);
	}

	public SafeSearchResult(SafeAccount account, String domain, String owner, String template, Box parent) {
		// The owner id is read from parent, so parent must not be null here. A blank template
		// becomes "account".
		this(account, domain, owner, parent.getOwnerUserId(), ValueUtil.isNotBlank(template) ? template : "account", parent);
	}

	public SafeSearchResult(Box box, String domain, String owner, Integer ownerId, String template, Box parent) {

		this.id = box.getId();
		this.name = box.getName();
		this.type = SafeUtil.boxType(box);
		this.template = template;
		this.icon = SafeUtil.boxIcon(box);
		this.owner = owner;
		this.domain = domain;
		this.ownerId = ownerId;
		// A box counts as whitebox if it is one, or if it is an account whose parent is a
		// whitebox. An account without a parent is never whitebox.
		this.whitebox = (box.getType() == BoxType.WHITEBOX || (box.getType() == BoxType.ACCOUNT && parent != null && parent.getType() == BoxType.WHITEBOX));
		this.parent = parent != null? parent.getName() : "";
		// Taken from the box, not from the parent argument, so it can be set even when parent is
		// null.
		this.parentId = box.getParentId();
		this.date = box.getModified();
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getOwner() {
		return owner;
	}

	public String getDomain() {
		return domain;
	}

	public Integer getId() {
		return id;
	}

	public int getIcon() {
		return icon;
	}

	public String getParent() {
		return parent;
	}

	public Integer getParentId() {
		return parentId;
	}

	public String getTemplate() {
		return template;
	}

	public Integer getOwnerId() {
		return this.ownerId;
	}

	public boolean isWhitebox() {
		return whitebox;
	}

	public Date getDate() {
		return date;
	}
}
