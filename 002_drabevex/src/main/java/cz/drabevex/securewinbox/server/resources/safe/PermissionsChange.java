package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl;

/**
 * Pending explicit permissions of one trustee on a box within a single request. The inherited
 * permissions stay as read, and null ACL fields count as NONE.
 *
 * @param <T> the trustee (a user)
 */
public class PermissionsChange<T> {

    private final T trustee;
    private final Permissions inherited;
    private Permissions explicit;

    public PermissionsChange(T trustee, Acl acl) {
        this.trustee = trustee;
        this.explicit = Permissions.getOrNone(acl.getRights());
        this.inherited = Permissions.getOrNone(acl.getInheritedRights());
    }

    /**
     * Empty perms reset the explicit permissions to the inherited ones; otherwise the perms are
     * added (grant) or removed.
     */
    public void update(Permissions perms, boolean grant) {
        if (perms.hasNone()) {
            explicit = inherited;
        } else if (grant) {
            explicit = explicit.plus(perms);
        } else {
            explicit = explicit.minus(perms);
        }
    }

    public T getTrustee() {
        return trustee;
    }

    public Permissions getPerms() {
        return explicit;
    }
}
