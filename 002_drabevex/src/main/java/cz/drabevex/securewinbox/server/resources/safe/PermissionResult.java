package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.beans.UserPermissions;
import cz.drabevex.securewinbox.db.schema.tables.pojos.PermissionTemplate;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Usertag;

import java.io.Serializable;
import java.util.List;

/**
 * One row of a box's permission list as the API returns it: a user with his rights on the box, a
 * user who may be given rights, or a usertag's permission template. Rights are printed as
 * {@link Permissions#print()} writes them.
 */
public class PermissionResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TYPE_USER = "USER";
	public static final String TYPE_USERTAG = "USERTAG";

	private final Integer id;
	private final String type;
	private final String name;
	private final String fullName;
	private final String domain;
	private final String rights;
	private final String inheritedRights;
	private final String effectiveRights;
	private final String modifiableRights;
	private final List<String> appliedTags;
	private final boolean rootBox;
	private final String unmodifiableReason;

	/**
	 * A user holding rights on the box.
	 */
	public PermissionResult(UserPermissions info, String fullName, String domain, Permissions modifiable,
			List<String> appliedTags, boolean rootBox, String unmodifiableReason) {
		this(info.getUser().getId(), TYPE_USER, info.getUser().getUsername(), fullName, domain, info.getRights(),
				info.getInheritedRights(), info.getEffectiveRights(), modifiable, appliedTags, rootBox, unmodifiableReason);
	}

	/**
	 * A user without rights on the box, offered for sharing.
	 */
	public PermissionResult(User user, String fullName, String domain) {
		this(user.getId(), TYPE_USER, user.getUsername(), fullName, domain, Permissions.NONE, Permissions.NONE,
				Permissions.NONE, Permissions.NONE, null, false, null);
	}

	/**
	 * A usertag's permission template on the box; the tag name stands as its name and full name.
	 */
	public PermissionResult(PermissionTemplate template, Usertag tag, String tagDomain) {
		this(tag.getId(), TYPE_USERTAG, tag.getName(), tag.getName(), tagDomain, Permissions.getOrNone(template.getRights()),
				Permissions.getOrNone(template.getInheritedRights()), Permissions.getOrNone(template.getEffectiveRights()),
				Permissions.NONE, null, false, null);
	}

	private PermissionResult(Integer id, String type, String name, String fullName, String domain, Permissions rights,
			Permissions inheritedRights, Permissions effectiveRights, Permissions modifiable, List<String> appliedTags,
			boolean rootBox, String unmodifiableReason) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.fullName = fullName;
		this.domain = domain;
		this.rights = rights.print();
		this.inheritedRights = inheritedRights.print();
		this.effectiveRights = effectiveRights.print();
		this.modifiableRights = modifiable.print();
		this.appliedTags = appliedTags;
		this.rootBox = rootBox;
		this.unmodifiableReason = unmodifiableReason;
	}

	public Integer getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public String getDomain() {
		return domain;
	}

	public String getRights() {
		return rights;
	}

	public String getInheritedRights() {
		return inheritedRights;
	}

	public String getEffectiveRights() {
		return effectiveRights;
	}

	public String getModifiableRights() {
		return modifiableRights;
	}

	public List<String> getAppliedTags() {
		return appliedTags;
	}

	public boolean isRootBox() {
		return rootBox;
	}

	public String getUnmodifiableReason() {
		return unmodifiableReason;
	}
}
