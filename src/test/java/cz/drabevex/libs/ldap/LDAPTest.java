/*
 * Runs the LDAP helpers against a real local slapd that is started once for the class. The
 * provider binds as the admin, and each test connects and then disconnects in finally. The DN
 * helpers are pure string functions and need no server.
 */
package cz.drabevex.libs.ldap;

import static org.junit.Assert.*;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LDAPTest {

    private static Slapd slapd;
    private static DefaultLDAPConnectionProvider provider;

    /**
     * One server serves the whole class and is stopped in stop().
     */
    @BeforeClass
    public static void start() throws Exception {
        slapd = new Slapd();
        provider = new DefaultLDAPConnectionProvider(slapd.host, slapd.port, false, Slapd.ADMIN, Slapd.ADMIN_PASSWORD);
    }

    @AfterClass
    public static void stop() throws Exception {
        slapd.close();
    }

    @Test
    public void connectsBindsAndDetectsGenericServer() throws Exception {
        LDAPConnection conn = provider.connect();
        try {
            assertEquals(Slapd.ADMIN, conn.getAuthenticationDN());
            // A plain OpenLDAP server is detected as OTHER.
            assertEquals(LDAP.ServerType.OTHER, LDAP.detectServerType(conn));
            assertEquals("Alice", LDAP.getOptional(conn.read("uid=alice,ou=people," + Slapd.BASE), "givenName"));
        } finally {
            provider.disconnect(conn);
        }
    }

    @Test
    public void groupManagerAddsMemberOnceAndRepeatsQuietly() throws Exception {
        String group = "cn=swb-users,ou=groups," + Slapd.BASE;
        String bob = "uid=bob,ou=people," + Slapd.BASE;
        LDAPConnection conn = provider.connect();
        try {
            new GenericGroupManager().addUserToGroup(conn, bob, group);
            // The second, repeated add must not throw; compare then confirms that bob is a member.
            new GenericGroupManager().addUserToGroup(conn, bob, group);
            assertTrue(conn.compare(group, new LDAPAttribute("member", bob)));
        } finally {
            provider.disconnect(conn);
        }
    }

    @Test
    public void dnHelpers() {
        // The escaped comma stays part of the value and comes back unescaped.
        assertEquals("Smith, John", LDAP.parseUsernameFromDN("cn=Smith\\, John,ou=people,o=org"));
        assertEquals("ou=people,o=org", LDAP.getParent("cn=Smith\\, John,ou=people,o=org"));
        // getParent drops the first RDN and returns null when none is left.
        assertNull(LDAP.getParent("o=org"));
        // Filter special characters become a backslash plus two hex digits: * gives \2a, ( gives
        // \28 and ) gives \29.
        assertEquals("a\\2a\\28b\\29", LDAP.escapeSearchFilterValue("a*(b)"));
    }
}
