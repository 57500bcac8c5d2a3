/*
 * Checks how PermissionsChange works out permissions from an ACL row, then calls the permission
 * listing of the safe box resource inside a full application context. The first test applies three
 * updates in turn to one change object, and each update builds on the result of the one before, so
 * their order matters. The second test calls the resource directly through listPermissions, with
 * bob set in UserContext beforehand. Its finally block clears that user and the home property, so
 * later tests start from neither.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.pojos.SafeBox;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.server.MainConfig;
import cz.drabevex.securewinbox.services.BoxService;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.UserContext;
import cz.drabevex.securewinbox.services.UserService;

import org.junit.Test;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The "modify" operations of /safe/boxes/{id}/perms build on PermissionsChange: a grant adds, a
 * revoke removes and an empty change falls back to the inherited permissions.
 */
public class SafeBoxPermsChangeTest {

    @Test
    public void grantRevokeAndResetToInherited() {
        // Explicit rights are READ and inherited rights are SHARE. The asserts below show the
        // inherited value is not mixed into a result that still has explicit rights.
        Acl acl = new Acl();
        acl.setRights(Permissions.READ_PERM);
        acl.setInheritedRights(Permissions.SHARE_PERM);
        PermissionsChange<String> change = new PermissionsChange<>("bob", acl);

        // READ plus MODIFY gives READ_AND_MODIFY, and taking READ away next leaves MODIFY alone.
        change.update(Permissions.MODIFY, true);
        assertEquals(Permissions.READ_AND_MODIFY.getAcl(), change.getPerms().getAcl());
        change.update(Permissions.READ, false);
        assertEquals(Permissions.MODIFY_PERM, change.getPerms().getAcl());
        // Updating with NONE drops the explicit MODIFY, and the result becomes the inherited
        // SHARE.
        change.update(Permissions.NONE, true);
        assertEquals(Permissions.SHARE_PERM, change.getPerms().getAcl());
        assertEquals("bob", change.getTrustee());

        // An ACL row without values counts as no permissions.
        PermissionsChange<String> empty = new PermissionsChange<>("eve", new Acl());
        // With both rights and inherited rights unset, revoking NONE yields NO_PERMS and throws
        // nothing.
        empty.update(Permissions.NONE, false);
        assertEquals(Permissions.NO_PERMS, empty.getPerms().getAcl());
    }

    /** GET /safe/boxes/{id}/perms with the given query, as the current user. */
    private static String listPermissions(AnnotationConfigApplicationContext spring, SafeBox box, String query) throws Exception {
        // The request is never sent anywhere: it is built in memory and handed straight to the
        // resource below.
        Request request = new Request(Method.GET, "http://127.0.0.1/safe/boxes/" + box.getId() + "/perms" + query);
        // No router parses the path here, so the box id attribute that routing would fill in from
        // the URI template is put in by hand.
        request.getAttributes().put("safeBoxId", String.valueOf(box.getId()));
        // The resource is taken from the Spring context, then bound by init to this request and a
        // fresh response before listPermissions is called.
        SafeBoxUsersResource resource = spring.getBean(SafeBoxUsersResource.class);
        resource.init(new Context(), request, new Response(request));
        return resource.listPermissions().getText();
    }

    @Test
    public void auditorListingIsOnlyForAuditors() throws Exception {
        TestHome.copy();
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(MainConfig.class)) {
            UserService users = spring.getBean(UserService.class);
            AccessCode<User> aliceCode = TestHome.newUser(spring, "Ops", "alice", "Alice-Code-2024");
            SafeBox box = new SafeBox("Db", null, aliceCode.getUser(), false);
            spring.getBean(BoxService.class).saveSafeBox(box, aliceCode);

            // bob is created in alice's domain but gets no rights on her box.
            User bob = users.newUser(spring.getBean(DomainService.class).getReadOnly(aliceCode.getUser().getDomain()));
            bob.setUsername("bob");
            bob.setUuid("bob-uuid");
            users.save(bob);
            // init registers a supplier that returns bob, and the clear right after drops any user
            // already cached on this thread.
            UserContext.init(() -> bob);
            UserContext.clear();
            // bob has no rights on the box and is no auditor: the auditor flag opens nothing
            try {
                // The auditor flag in the query must not let a user who is no auditor list a box
                // he has no rights on. The resource refuses with AccessDeniedException.
                listPermissions(spring, box, "?auditor=true");
                fail("a user who is no auditor listed the permissions of a box he cannot read");
            } catch (AccessDeniedException e) {
                assertEquals("Current user is not Auditor", e.getMessage());
            }

            // bob is saved as an auditor, and the thread's cached user is cleared again so the
            // next lookup does not return the state from before the change.
            bob.setAuditor(true);
            users.save(bob);
            UserContext.clear();
            String list = listPermissions(spring, box, "?auditor=true");
            // The listing includes alice, the box's owner, and the whole text is shown as the
            // failure message.
            assertTrue(list, list.contains("\"name\":\"alice\""));
        } finally {
            // Runs even when an assertion fails, so neither bob nor this home outlives the test.
            UserContext.clear();
            System.clearProperty("securewinbox.home");
        }
    }
}
