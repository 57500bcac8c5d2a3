/*
 * Formats one row of a user permissions report for a box or a domain. Assigned, inherited and
 * effective rights from UserRights are each turned into a letter string by print, with letters
 * removed that do not apply to the row. A group or domain row keeps the share letter I, and other
 * rows lose it.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.utils.SafeUtil;

import java.io.Serializable;

public class UserPermissionsReportResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Integer id;
	private final String name;
	private final String type;
	private final int icon;
	private final String owner;
	private final String domain;
	private final String rightsEffective;
	private final String rightsInherited;
	private final String rightsAssigned;
	private final boolean canRead;

	public UserPermissionsReportResult(Box dbBox, UserRights userRights, boolean canRead, String owner, String domain) {
		this.id = dbBox.getId();
		this.name = dbBox.getName();
		this.type = SafeUtil.boxType(dbBox);
		this.icon = SafeUtil.boxIcon(dbBox);
		this.owner = owner;
		this.domain = domain;
		// Only safebox groups keep the share letter in the rights columns.
		boolean isGroup = (dbBox.getType() == BoxType.SAFEBOX_GROUP);
		this.rightsEffective = printedRights(userRights.getEffectiveRights(), isGroup);
		this.rightsInherited = printedRights(userRights.getInheritedRights(), isGroup);
		this.rightsAssigned = printedRights(userRights.getRights(), isGroup);
		this.canRead = canRead;
	}

	// DOMAIN
	public UserPermissionsReportResult(Domain domain, Box dbSafebox, UserRights userRights, boolean canRead) {
		this.id = dbSafebox.getId();
		this.name = domain.getName();
		this.type = "DOMAIN";
		this.icon = -1;
		this.owner = "";
		this.domain = "";
		this.rightsEffective = printedRights(userRights.getEffectiveRights(), true);
		this.rightsInherited = printedRights(userRights.getInheritedRights(), true);
		this.rightsAssigned = printedRights(userRights.getRights(), true);
		this.canRead = canRead;
	}

	private String printedRights(Permissions permissions, boolean isGroup) {
		String origStr = permissions.print();
		if (isGroup) {
			return origStr.replaceAll("[VPTXW]", "");
		} else {
			return origStr.replaceAll("[IVPTXW]", "");
		}
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public int getIcon() {
		return icon;
	}

	public String getOwner() {
		return owner;
	}

	public String getDomain() {
		return domain;
	}

	public String getRightsEffective() {
		return rightsEffective;
	}

	public String getRightsInherited() {
		return rightsInherited;
	}

	public String getRightsAssigned() {
		return rightsAssigned;
	}

	public boolean isCanRead() {
		return canRead;
	}
}
