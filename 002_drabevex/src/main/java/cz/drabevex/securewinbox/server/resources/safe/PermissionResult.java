package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.beans.UserPermissions;
import cz.drabevex.securewinbox.db.schema.tables.pojos.PermissionTemplate;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Usertag;

import java.io.Serializable;
import java.util.List;

/**
 * One row of a box's permission list: a user with its permissions, a candidate user (no
 * permissions, not editable), or a permission template of a user tag. Permissions are printed as
 * their letters.
 */
public class PermissionResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer id;
    private final String fullName;
    private final String username;
    private final String domain;
    private final String rights;
    private final String inheritedRights;
    private final String effectiveRights;
    private final String modifiablePermissions;
    private final List<String> appliedTags;
    private final boolean rootbox;
    private final String unmodifiableReason;
    private final boolean usertag;

    /** A user holding permissions on the box. */
    public PermissionResult(UserPermissions info, String fullName, String domain, Permissions modifiablePermissions,
            List<String> appliedTags, boolean rootBox, String unmodifiableReason) {
        User user = info.getUser();
        this.id = user.getId();
        this.username = user.getUsername();
        this.fullName = fullName;
        this.domain = domain;
        this.rights = info.getRights().toString();
        this.inheritedRights = info.getInheritedRights().toString();
        this.effectiveRights = info.getEffectiveRights().toString();
        this.modifiablePermissions = modifiablePermissions.toString();
        this.appliedTags = appliedTags;
        this.rootbox = rootBox;
        this.unmodifiableReason = unmodifiableReason;
        this.usertag = false;
    }

    /** A user that may be added to the box: no permissions, nothing modifiable. */
    public PermissionResult(User user, String fullName, String domain) {
        this.id = user.getId();
        this.username = user.getUsername();
        this.fullName = fullName;
        this.domain = domain;
        this.rights = "";
        this.inheritedRights = "";
        this.effectiveRights = "";
        this.modifiablePermissions = "";
        this.appliedTags = null;
        this.rootbox = false;
        this.unmodifiableReason = null;
        this.usertag = false;
    }

    /** The permission template of a user tag on the box; the row is named by the tag. */
    public PermissionResult(PermissionTemplate template, Usertag tag, String tagDomain) {
        this.id = tag.getId();
        this.username = tag.getName();
        this.fullName = tag.getName();
        this.domain = tagDomain;
        this.rights = Permissions.getOrNone(template.getRights()).toString();
        this.inheritedRights = Permissions.getOrNone(template.getInheritedRights()).toString();
        this.effectiveRights = Permissions.getOrNone(template.getEffectiveRights()).toString();
        this.modifiablePermissions = "";
        this.appliedTags = null;
        this.rootbox = false;
        this.unmodifiableReason = null;
        this.usertag = true;
    }

    public Integer getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public String getUsername() {
        return username;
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

    public String getModifiablePermissions() {
        return modifiablePermissions;
    }

    public List<String> getAppliedTags() {
        return appliedTags;
    }

    public boolean isRootbox() {
        return rootbox;
    }

    public String getUnmodifiableReason() {
        return unmodifiableReason;
    }

    public boolean isUsertag() {
        return usertag;
    }
}
