/*
 * Builds UserData values that differ only in access code, banned flag and tag ids. It passes them
 * to filterOut of UserManagementResource.UserFilter with one flag set at a time, where true means
 * the user is left out of the listing.
 */
package cz.drabevex.securewinbox.server.resources;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.drabevex.securewinbox.beans.UserData;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;

/** The filter of the /private/api/users listing (its query flags), as the resource applies it. */
public class UserListFilterTest {

    /**
     * Only the access-code flag, the banned flag and the tag ids vary. Id 7, username alice and
     * name Alice stay fixed, and the other arguments are null, empty or false.
     */
    private static UserData user(boolean accessCode, boolean banned, Set<Integer> tags) {
        User u = new User();
        u.setId(7);
        u.setUsername("alice");
        return new UserData(null, u, "Alice", accessCode, false, false, null, null, null, tags,
                Collections.emptyList(), Collections.emptySet(), banned, false);
    }

    @Test
    public void flagsKeepOnlyTheAskedUsers() {
        UserManagementResource.UserFilter f = new UserManagementResource.UserFilter();
        UserData plain = user(false, false, Collections.emptySet());
        UserData initialized = user(true, false, Collections.singleton(3));
        UserData banned = user(false, true, Collections.emptySet());
        assertFalse(f.filterOut(plain));

        // hideInitialized drops the user with an access code and keeps the one without.
        f.hideInitialized = true;
        assertTrue(f.filterOut(initialized));
        assertFalse(f.filterOut(plain));

        // A new filter for each flag, so a flag set earlier does not carry over.
        f = new UserManagementResource.UserFilter();
        // showBanned keeps only banned users, so the plain user is now dropped.
        f.showBanned = true;
        assertTrue(f.filterOut(plain));
        assertFalse(f.filterOut(banned));

        f = new UserManagementResource.UserFilter();
        // usertagId 3 keeps only users whose tag set contains 3.
        f.usertagId = 3;
        assertTrue(f.filterOut(plain));
        assertFalse(f.filterOut(initialized));
    }
}
