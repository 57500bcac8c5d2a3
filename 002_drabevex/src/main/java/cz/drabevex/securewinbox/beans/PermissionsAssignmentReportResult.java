/*
 * Holds one row of a permission-assignment report: either a box (a group or a securebox) or a user
 * listed beneath a box, in serializable form with rights already rendered as letter codes. The box
 * constructor fixes the type, hierarchy level and icon and leaves the rights empty. The user
 * constructor turns raw masks into letters with Permissions.print and works out whether the change
 * drops any right. The action and both rights strings can still be changed afterwards through
 * their setters.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Usertag;
import cz.drabevex.securewinbox.utils.SafeUtil;

import java.io.Serializable;

/**
 * Series of reports created for each database asset (secureboxes/users).
 */
public class PermissionsAssignmentReportResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The type of the asset (which database table it comes from).
     */
    public enum AssignmentType {
        SAFEBOX_GROUP, SAFEBOX, USER,
    }

    /**
     * User action on the asset.
     */
    public enum AssignmentAction {
        APPROVE,
        SKIP,
        REJECT,
    }

    private final Integer id;
    private final String name;
    private final AssignmentType type;
    /**
     * Defaults to APPROVE; the user constructor overwrites it with whatever value it is passed,
     * and setAction can change it later.
     */
    private AssignmentAction action = AssignmentAction.APPROVE;
    private final Integer parentId;
    private final int level; // needed for the frontend to create a visualized hierarchy
    private String newRights;
    private String effectiveRights;
    private final Usertag[] tags; // tags (labels) on the user
    private final String domain;
    private final String owner; // only used for box type assets
    private final Integer icon; // only used for box type assets
    /**
     * Set only by the user constructor; box rows keep false.
     */
    private boolean removingRight;

    /**
     * Constructor used for SAFEBOX_GROUP and SAFEBOX type assets
     */
    public PermissionsAssignmentReportResult(final Box box, final String boxDomain, final String boxOwner, final Integer parentBoxId) {
        // Accepts only group and securebox types; any other box type stops construction with an
        // IllegalStateException that names the type and id.
        switch (box.getType()) {
            case SAFEBOX_GROUP:
                this.type = AssignmentType.SAFEBOX_GROUP;
                break;
            case SAFEBOX:
                this.type = AssignmentType.SAFEBOX;
                break;
            default:
                throw new IllegalStateException(
                    "Unexpected box type '" + box.getType() + "' (id: " + box.getId() + ") for permission assignment. Was expecting box type of SAFEBOX_GROUP or SAFEBOX."
                );
        }
        this.id = box.getId();
        this.name = box.getName();
        this.parentId = parentBoxId;
        // Level is 0 without a parent and 1 with one, so box rows sit at most one level deep; user
        // rows take their level from the caller.
        if (parentBoxId == null) {
            this.level = 0; // secureboxes on the root level
        } else {
            this.level = 1; // group's subboxes
        }
        // Box rows carry no tags, and their rights strings stay null until a setter fills them.
        this.tags = null;
        this.domain = boxDomain;
        this.owner = boxOwner;
        this.icon = SafeUtil.boxIcon(box);
    }

    /**
     * Constructor used for USER type assets
     */
    public PermissionsAssignmentReportResult(
        final Integer userId,
        final String fullUserName,
        final String userDomain,
        final Integer parentBoxId,
        final Usertag[] tags,
        final int effectiveRights,
        final int newRights,
        final int level,
        final AssignmentAction action
    ) {
        this.type = AssignmentType.USER;
        this.id = userId;
        this.name = fullUserName;
        this.tags = tags;
        this.parentId = parentBoxId;
        this.level = level;
        this.action = action;
        // Stored as print output, which leaves out the SEC_READ and SEC_MODIFY letters.
        this.effectiveRights = Permissions.get(effectiveRights).print();
        this.newRights = Permissions.get(newRights).print();
        // True when any bit of the effective mask is missing from the new one. Example: effective
        // 6 (RM) and new 2 (R) give 6&2=2, which differs from 6, so true; effective 2 and new 6
        // give false. Full masks are compared, so 258 to 2 sets it while both strings read R.
        this.removingRight = (effectiveRights & newRights) != effectiveRights;
        this.domain = userDomain;
        this.owner = null;
        this.icon = null;
    }

    public Integer getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public AssignmentType getType() {
        return this.type;
    }

    public AssignmentAction getAction() {
        return this.action;
    }

    public void setAction(final AssignmentAction action) {
        this.action = action;
    }

    public Integer getParentId() {
        return this.parentId;
    }

    public Integer getLevel() {
        return this.level;
    }

    public String getNewRights() {
        return this.newRights;
    }

    public void setNewRights(final String newRights) {
        this.newRights = newRights;
    }


    public String getEffectiveRights() {
        return this.effectiveRights;
    }
    public void setEffectiveRights(final String origRights) {
        this.effectiveRights = origRights;
    }

    public Usertag[] getTags() {
        return this.tags;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getOwner() {
        return this.owner;
    }

    public Integer getIcon() {
        return this.icon;
    }

    public boolean isRemovingRight() {
        return removingRight;
    }

}
