/*
 * Immutable preview row holding a box id and name with a record count, optionally with a domain
 * name and an owner name. Both public constructors funnel into the private one, and the
 * id-and-name form leaves domain and owner null.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;

public class ActionPreviewData {
	private final Integer safeboxId;
	private final String safeboxName;
	private final int records;
	private final String domainName;
	private final String ownerName;
	
	public ActionPreviewData(Integer id, String name, Integer itemsCount) {
		this(id, name, null, null, itemsCount);
	}

	/**
	 * A box with the name of its domain and the full name of its owner.
	 */
	public ActionPreviewData(Box box, String domainName, String ownerName, Integer itemsCount) {
		// The box must not be null, because its id and name are read here.
		this(box.getId(), box.getName(), domainName, ownerName, itemsCount);
	}

	private ActionPreviewData(Integer id, String name, String domainName, String ownerName, Integer itemsCount) {
		this.safeboxId = id;
		this.safeboxName = name;
		this.domainName = domainName;
		this.ownerName = ownerName;
		// A null itemsCount becomes 0, so getRecords never fails on unboxing.
		this.records = itemsCount != null ? itemsCount : 0;
	}

	public String getSafeboxName() {
		return safeboxName;
	}

	public Integer getSafeboxId() {
		return safeboxId;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public int getRecords() {
		return records;
	}
}
