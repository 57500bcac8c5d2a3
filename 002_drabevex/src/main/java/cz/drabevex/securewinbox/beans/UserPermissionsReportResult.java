/*
 * Builds one row of a user-permissions report, either for a box or for a whole domain. Each
 * constructor copies the display fields and renders the effective, inherited and assigned rights
 * to strings through `printedRights`, so the row keeps only text and no `Permissions` objects.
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
	/**
	 * Box rows get their icon from `SafeUtil.boxIcon`; domain rows use -1.
	 */
	private final int icon;
	private final String owner;
	private final String domain;

	private final String rightsEffective;
	private final String rightsInherited;
	private final String rightsAssigned;
	private final boolean canRead;

	/**
	 * `box` and `uRights` must be non-null. `owner` and `domain` are stored as given, while type
	 * and icon are derived from the box by `SafeUtil`.
	 */
	public UserPermissionsReportResult(Box box, UserPermissions uRights, boolean canRead, String owner, String domain) {
		this.id = box.getId();
		this.name = box.getName();
		this.type = SafeUtil.boxType(box);
		this.icon = SafeUtil.boxIcon(box);
		this.owner = owner;
		this.domain = domain;

		boolean isGroup = box.getType() == BoxType.SAFEBOX_GROUP;

		this.rightsEffective = printedRights(uRights.getEffectiveRights(), isGroup);
		this.rightsInherited = printedRights(uRights.getInheritedRights(), isGroup);
		this.rightsAssigned = printedRights(uRights.getRights(), isGroup);

		this.canRead = canRead;
	}

	public UserPermissionsReportResult(Domain domain, Box rootBox, UserPermissions uRights, boolean canRead) {
		this.id = rootBox.getId();
		this.name = domain.getName();
		this.type = "DOMAIN";
		this.icon = -1;
		this.owner = "";
		this.domain = "";

		this.rightsEffective = printedRights(uRights.getEffectiveRights(), true);
		this.rightsInherited = printedRights(uRights.getInheritedRights(), true);
		this.rightsAssigned = printedRights(uRights.getRights(), true);

		this.canRead = canRead;
	}

	// shows the printed permissions without the V, P, E, X and W letters; non-group boxes also drop I
	private String printedRights(Permissions original, boolean isGroup) {
		// Each listed letter is removed wherever it occurs. For example, if `print` gave "RIVW", a
		// group keeps "RI" and any other box keeps "R".
		String origStr = original.print();
		if (isGroup) {
			return origStr.replaceAll("[VPEXW]", "");
		} else {
			return origStr.replaceAll("[IVPEXW]", "");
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
