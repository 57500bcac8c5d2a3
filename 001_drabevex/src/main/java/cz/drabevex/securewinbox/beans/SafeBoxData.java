/*
 * Copies the display fields of a Box row into an immutable object, together with a domain name, an
 * owner name and recover and watched flags given by the caller. The box ACL is stored as the
 * letter string from Permissions.print, not as bits.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.types.BoxType;

import java.util.Date;

public class SafeBoxData {

	private final Integer id;
	private final String name;
	private final boolean privateBox;
	private final BoxType type;
	private final String passwordPattern;
	private final Date modified;
	private final Integer parentId;
	private final Integer ownerId;
	private final String boxAcl;
	private final String ownerName;
	private final String domainName;
	private final boolean recover;
	private final boolean watched;

	/**
	 * Builds a non-recover entry.
	 */
	public SafeBoxData(Box safeBox, String domainName, String ownerName, boolean watched) {
		this(safeBox, domainName, ownerName, false, watched);
	}

	/**
	 * Builds an entry with empty domain and owner names that is not watched.
	 */
	public SafeBoxData(Box safeBox, boolean recover) {
		this(safeBox, "", "", recover, false);
	}

	public SafeBoxData(Box safeBox, String domainName, String ownerName, boolean recover, boolean watched) {
		this.id = safeBox.getId();
		this.parentId = safeBox.getParentId();
		this.name = safeBox.getName();
		this.privateBox = safeBox.getPrivateBox();
		this.type = safeBox.getType();
		this.passwordPattern = safeBox.getPasswordPattern();
		this.ownerId = safeBox.getOwnerUserId();
		this.modified = safeBox.getModified();
		this.domainName = domainName;
		this.ownerName = ownerName;
		this.recover = recover;
		if (safeBox.getBoxAcl() != null) {
			// print leaves out the security bits, so they are not visible in the stored string.
			boxAcl = Permissions.get(safeBox.getBoxAcl()).print();
		} else {
			// A missing ACL is shown as FULL, which prints as "RCMDATV".
			boxAcl = Permissions.FULL.print();
		}
		this.watched = watched;
	}

	public Integer getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String getOwnerName() {
		return this.ownerName;
	}

	public String getDomainName() {
		return this.domainName;
	}

	public boolean isPrivateBox() {
		return this.privateBox;
	}

	public Integer getOwnerId() {
		return this.ownerId;
	}

	public BoxType getType() {
		return this.type;
	}

	public Integer getParentId() {
		return this.parentId;
	}

	public boolean isRecover() {
		return this.recover;
	}

	public boolean isWatched() {
		return this.watched;
	}

	public String getBoxACL() {
		return this.boxAcl;
	}

	public Date getModified() {
		return this.modified;
	}

	public String getPasswordPattern() {
		return this.passwordPattern;
	}
}
