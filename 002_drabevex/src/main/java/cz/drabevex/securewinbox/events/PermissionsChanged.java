package cz.drabevex.securewinbox.events;

/**
 * Data of {@link BoxEvent#PERMISSIONS_CHANGED}: the user whose permissions changed and, where
 * known, the box.
 */
public class PermissionsChanged {

    private final Integer boxId;
    private final Integer userId;

    public PermissionsChanged(Integer boxId, Integer userId) {
        this.boxId = boxId;
        this.userId = userId;
    }

    public Integer getBoxId() {
        return boxId;
    }

    public Integer getUserId() {
        return userId;
    }
}
