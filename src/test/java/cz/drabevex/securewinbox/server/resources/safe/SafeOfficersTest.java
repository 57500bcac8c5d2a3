/*
 * Drives the officer reading of AbstractSafeResource without a database. A subclass swaps in a
 * user service with a stubbed name lookup and passes a JSON body with a domain whose quorum is
 * two. The current user comes from UserContext, which is set at the start of the test and cleared
 * after each test, and it becomes the first officer. The test checks the order and access codes of
 * the result, and that naming the caller again is refused.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.server.resources.AbstractSafeResource;
import cz.drabevex.securewinbox.services.UserContext;
import cz.drabevex.securewinbox.services.UserService;

import java.util.List;

import org.jooq.impl.DefaultConfiguration;
import org.junit.After;
import org.junit.Test;
import org.restlet.data.MediaType;
import org.restlet.representation.StringRepresentation;

/**
 * /whitebox/{id}/open, /whitebox/{id}/recover and /whitebox/addAdmins read the security officers
 * from the request: the caller first, then usernameN/accessCodeN up to the domain's quorum, each
 * officer at most once.
 */
public class SafeOfficersTest {

    private static User user(int id, String name) {
        User u = new User();
        u.setId(id);
        u.setUsername(name);
        u.setDomain(1);
        return u;
    }

    /**
     * CALLER is the current user in the test. OTHER is what the stub returns for any other name.
     */
    private static final User CALLER = user(1, "anna");
    private static final User OTHER = user(2, "bert");

    static class Officers extends AbstractSafeResource {
        Officers() {
            userService = new UserService(new DefaultConfiguration(), new DefaultConfiguration()) {
                @Override
                public User getByUsername(Integer domainId, String username) {
                    // Maps anna to CALLER and every other name, known or not, to OTHER.
                    return "anna".equals(username) ? CALLER : OTHER;
                }
            };
        }

        List<AccessCode<User>> read(String json) throws AppException {
            Domain domain = new Domain();
            domain.setId(1);
            // With a quorum of two there are exactly two officers: officer 1 is the caller and
            // officer 2 is read from username2 and accessCode2.
            domain.setOfficerQuorum(2);
            // The Domain pojo is cast to ReadOnlyDomain, which is the type getWhiteAdmins takes.
            return getWhiteAdmins(new StringRepresentation(json, MediaType.APPLICATION_JSON), (ReadOnlyDomain) domain);
        }
    }

    @After
    public void clearUser() {
        // Keeps CALLER from staying the current user of this thread for later tests.
        UserContext.clear();
    }

    @Test
    public void callerThenNamedOfficersAndNoOfficerTwice() throws Exception {
        UserContext.init(() -> CALLER);
        UserContext.clear(); // a user cached on this thread by an earlier test goes
        // Officer 1 has only an access code and no username1, because the caller fills that place.
        List<AccessCode<User>> officers = new Officers().read(
                "{\"accessCode1\":\"c1\",\"username2\":\"bert\",\"accessCode2\":\"c2\"}");
        assertEquals(2, officers.size());
        assertEquals(CALLER, officers.get(0).getUser());
        assertEquals("c1", officers.get(0).getAccessCode());
        assertEquals(OTHER, officers.get(1).getUser());
        assertEquals("c2", officers.get(1).getAccessCode());

        try {
            // The stub maps anna back to CALLER, so officer 2 is the same user as officer 1 and
            // the whole read is refused.
            new Officers().read("{\"accessCode1\":\"c1\",\"username2\":\"anna\",\"accessCode2\":\"c1\"}");
            fail("the caller named again as the second officer");
        } catch (AppValidationException e) {
            assertEquals("Duplicate Security Officer used", e.getMessage());
        }
    }
}
