/*
 * Runs LDAPVerifier and the group verifier against their own local slapd, started once for the
 * class. The verifier searches under BASE by uid, and the directory holds two entries for carol.
 * This server is separate from LDAPTest's, so bob added to swb-users there does not show here.
 */
package cz.drabevex.libs.restlet.auth;

import static org.junit.Assert.*;

import com.novell.ldap.LDAPConnection;

import cz.drabevex.libs.ldap.DefaultLDAPConnectionProvider;
import cz.drabevex.libs.ldap.Slapd;

import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LDAPVerifierTest {

    private static final String ALICE = "uid=alice,ou=people," + Slapd.BASE;
    private static Slapd slapd;
    private static DefaultLDAPConnectionProvider provider;

    @BeforeClass
    public static void start() throws Exception {
        slapd = new Slapd();
        provider = new DefaultLDAPConnectionProvider(slapd.host, slapd.port, false, Slapd.ADMIN, Slapd.ADMIN_PASSWORD);
    }

    @AfterClass
    public static void stop() throws Exception {
        slapd.close();
    }

    /**
     * Each call gives a new verifier that searches by uid under BASE.
     */
    private static LDAPVerifier verifier() {
        LDAPVerifier v = new LDAPVerifier();
        v.setSearchBase(Slapd.BASE);
        v.setUidAttribute("uid");
        return v;
    }

    @Test
    public void verifiesPasswordAndFindsNoUnknownUser() throws Exception {
        LDAPConnection conn = provider.connect();
        try {
            // A matching password returns the user's DN; an unknown uid returns null instead of
            // throwing.
            assertEquals(ALICE, verifier().verifyUser(conn, "alice", "alice-pw"));
            assertNull(verifier().verifyUser(conn, "nobody", "x"));
        } finally {
            provider.disconnect(conn);
        }
    }

    @Test(expected = VerifierException.class)
    public void refusesALoginFoundTwice() throws Exception {
        LDAPConnection conn = provider.connect();
        try {
            // The uid carol is found twice, so the verifier throws VerifierException rather than
            // choosing one entry.
            verifier().verifyUser(conn, "carol", "carol-pw");
        } finally {
            provider.disconnect(conn);
        }
    }

    @Test
    public void groupVerifierNamesTheUsersGroups() throws Exception {
        // Each group DN is mapped to a role name; verifyGroups returns the roles of the groups
        // that contain the given DN, so alice gets only USER and bob only ADMIN.
        LDAPGroupVerifier groups = new LDAPGroupVerifierImpl(null, new LDAPGroup[] {
                new LDAPGroup("cn=swb-users,ou=groups," + Slapd.BASE, "USER"),
                new LDAPGroup("cn=swb-admins,ou=groups," + Slapd.BASE, "ADMIN") });
        LDAPConnection conn = provider.connect();
        try {
            assertEquals(Collections.singletonList("USER"), groups.verifyGroups(null, null, conn, ALICE));
            assertEquals(Arrays.asList("ADMIN"), groups.verifyGroups(null, null, conn, "uid=bob,ou=people," + Slapd.BASE));
        } finally {
            provider.disconnect(conn);
        }
    }
}
