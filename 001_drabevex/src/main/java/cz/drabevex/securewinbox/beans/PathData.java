package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.types.BoxType;

/**
 * Class for holding basic information about group
 */
public class PathData {

	private final Integer id;
	private final Integer ownerUserId;
	private final String name;
	private final String domain;
	private final BoxType type;
	private final String template;
	private final boolean opened;
	private final boolean deleted;

	/**
	 * Box-based constructors always leave the template null; only the account constructors set it.
	 */
	public PathData(Box safeBox) {
		this(safeBox, "");
	}

	/**
	 * Only this constructor takes a domain. The other box constructors use "".
	 */
	public PathData(Box safeBox, String domain) {
		this(safeBox, domain, null, false);
	}

	public PathData(Box safeBox, boolean open) {
		this(safeBox, "", null, open);
	}

	public PathData(SafeAccount account) {
		this(account, false);
	}

	/**
	 * The account is passed on as a Box, with an empty domain and the account's own template.
	 */
	public PathData(SafeAccount account, boolean open) {
		this(account, "", account.getTemplate(), open);
	}

	private PathData(Box safeBox, String domain, String template, boolean open) {
		// safeBox must not be null; every field is read from it directly.
		this.id = safeBox.getId();
		this.ownerUserId = safeBox.getOwnerUserId();
		this.name = safeBox.getName();
		this.domain = domain;
		this.type = safeBox.getType();
		this.template = template;
		this.opened = open;
		this.deleted = Boolean.TRUE.equals(safeBox.getDeleted());
	}
	
	/**
	 * Returns the ID of the group
	 * @return <code>Integer</code> - Group ID
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Returns the ID of the user, that owns this group
	 * @return <code>Integer</code> - ID of the owner
	 */
	public Integer getOwnerUserId() {
		return ownerUserId;
	}

	/**
	 * Returns the name of a group
	 * @return <code>String</code> - Group name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the domain, that contains the group
	 * @return <code>String</code> - Domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * Returns the type of the group
	 * @return <code>BoxType</code> - Group type
	 */
	public BoxType getType() {
		return type;
	}

	/**
	 * Returns template, assigned to this group. If there isn't any,
	 * <code>NULL</code> is returned
	 * @return <code>String</code> - Template name
	 */
	public String getTemplate() {
		return template;
	}
	
	/**
	 * Returns TRUE if this object is already loaded on a client and is visible
	 * in the tree
	 * @return TRUE if item was loaded, otherwise FALSE
	 */
	public boolean isOpened() {
		return this.opened;
	}

	/**
	 * True when the box was deleted (it stands in the trash).
	 */
	public boolean isDeleted() {
		return deleted;
	}
}
