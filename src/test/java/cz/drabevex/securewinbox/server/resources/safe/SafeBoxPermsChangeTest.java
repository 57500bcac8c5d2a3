package cz.drabevex.securewinbox.server.resources.safe;

import static org.junit.Assert.assertEquals;

import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl;

import org.junit.Test;

/**
 * The "modify" operations of /safe/boxes/{id}/perms build on PermissionsChange: a grant adds, a
 * revoke removes and an empty change falls back to the inherited permissions.
 */
public class SafeBoxPermsChangeTest {

    @Test
    public void grantRevokeAndResetToInherited() {
        Acl acl = new Acl();
        acl.setRights(Permissions.READ_PERM);
        acl.setInheritedRights(Permissions.SHARE_PERM);
        PermissionsChange<String> change = new PermissionsChange<>("bob", acl);

        change.update(Permissions.MODIFY, true);
        assertEquals(Permissions.READ_AND_MODIFY.getAcl(), change.getPerms().getAcl());
        change.update(Permissions.READ, false);
        assertEquals(Permissions.MODIFY_PERM, change.getPerms().getAcl());
        change.update(Permissions.NONE, true);
        assertEquals(Permissions.SHARE_PERM, change.getPerms().getAcl());
        assertEquals("bob", change.getTrustee());

        // An ACL row without values counts as no permissions.
        PermissionsChange<String> empty = new PermissionsChange<>("eve", new Acl());
        empty.update(Permissions.NONE, false);
        assertEquals(Permissions.NO_PERMS, empty.getPerms().getAcl());
    }
}
