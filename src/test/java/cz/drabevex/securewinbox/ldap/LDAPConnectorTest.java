/*
 * Runs the simple and the pooled connection providers against one slapd started for the whole
 * class. Each test builds a connector section with connectorSection, which fills the server list
 * from port numbers, then browses organizational units and group members, finds a user and binds
 * as that user, or skips a server port with no listener.
 */
package cz.drabevex.securewinbox.ldap;

import static org.junit.Assert.*;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionExt;
import cz.drabevex.libs.ldap.Slapd;
import cz.drabevex.securewinbox.ldap.impl.PooledLDAPConnectionProvider;
import cz.drabevex.securewinbox.ldap.model.LDAPContainer;
import cz.drabevex.securewinbox.ldap.impl.SimpleLDAPConnectionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The LDAP connectors against a local slapd: the server address reaches them through the
 * connector's "ldapServers" setting.
 */
public class LDAPConnectorTest {

    /**
     * DNs of entries the Slapd fixture serves under its base.
     */
    static final String ALICE = "uid=alice,ou=people,dc=example,dc=test";
    static final String USERS_GROUP = "cn=swb-users,ou=groups,dc=example,dc=test";

    static Slapd slapd;

    @BeforeClass
    public static void start() throws Exception {
        slapd = new Slapd();
    }

    @AfterClass
    public static void stop() throws Exception {
        slapd.close();
    }

    /** An "ldap" connector section as the configuration holds it, for the given server ports. */
    static ConfigSection connectorSection(int... ports) throws Exception {
        Config cfg = new Config();
        ConfigSection t = cfg.newSectionTemplate("ldap");
        t.setInstanceIDKey("ldapInstanceID");
        t.add("enabled", true);
        t.add("ldapServerType", LDAPServerType.GENERIC);
        // Each value of this multivalue key is read as a ServerAddress.
        t.add("ldapServers", new ConfigSection("ldapServer"), cz.drabevex.libs.ldap.ServerAddress.class).setMultivalue();
        t.add("loadBalancing", false);
        t.add("mgrUser", Slapd.ADMIN);
        t.add("mgrPassword", Slapd.ADMIN_PASSWORD);
        t.add("searchBase", "ou=people," + Slapd.BASE);
        t.add("searchSubtree", true);
        t.add("derefAliases", DerefAliases.NEVER);
        t.add("include").setMultivalue();
        t.add("exclude").setMultivalue();
        t.add("searchFilter", "");
        // Pool size 0 here; the pooled test gives its pool size to the provider's constructor
        // instead.
        t.add("ldapConnectionPoolSize", 0);
        t.add("userIdAttribute", "uid");
        t.add("guidAttribute", "entryUUID");
        t.add("userFirstNameAttribute", "givenName");
        t.add("userMiddleNameAttribute", "");
        t.add("userSurnameAttribute", "sn");
        t.add("domain", "1");
        t.add("sync", true);
        t.add("synchronizationInterval", 3600);
        ConfigSection cs = cfg.newSectionFromTemplate("ldap", "test");
        List<String> servers = new ArrayList<>();
        for (int port : ports) {
            servers.add("{\"host\":\"" + slapd.host + "\",\"port\":" + port + ",\"ssl\":false}");
        }
        cs.set("ldapServers", Multivalue.make(servers, ','));
        return cs;
    }

    @Test
    public void browsesAContainerThroughTheConnector() throws Exception {
        SimpleLDAPConnectionProvider connector = new SimpleLDAPConnectionProvider(connectorSection(slapd.port));
        List<String> names = new ArrayList<>();
        try (LDAPConnectionExt conn = connector.getConnection()) {
            // The dereference mode comes from the connector's derefAliases setting, which the
            // section sets to NEVER.
            LDAPSearchResults res = conn.search(Slapd.BASE, LDAPConnection.SCOPE_ONE, "(objectClass=organizationalUnit)",
                    null, false, new LDAPSearchConstraints(0, 0, connector.getDerefAliases().getValue(), 0, false, 1, null, 0));
            while (res.hasMore()) {
                // LDAPContainer reduces each entry to its name relative to the base, so ou=people
                // becomes "people".
                names.add(new LDAPContainer(res.next(), Slapd.BASE).getName());
            }
            assertEquals(Arrays.asList(ALICE, "uid=bob,ou=people,dc=example,dc=test"),
                    LDAPUtil.resolveGroupMembers(conn, "cn=swb-all,ou=groups," + Slapd.BASE, null));
        }
        // Sorted because the directory returns entries in no promised order.
        Collections.sort(names);
        assertEquals(Arrays.asList("groups", "others", "people"), names);
    }

    @Test
    public void findsTheUserAndGroupAndBindsAsTheUser() throws Exception {
        // With a pool of one, the second getConnection can only be served by the connection the
        // first block closed back into the pool.
        PooledLDAPConnectionProvider connector = new PooledLDAPConnectionProvider(connectorSection(slapd.port), 1);
        try (LDAPConnectionExt conn = connector.getConnection()) {
            String dn = LDAPUtil.findUser(conn, connector, "alice", null);
            assertEquals(ALICE, dn);
            assertEquals(Collections.singletonList(ALICE), LDAPUtil.findUsers(conn, connector, USERS_GROUP, null));
            // Binding with the user's password switches the connection's authentication to that
            // user, as the next assertion shows.
            LDAP.bind(conn, dn, "alice-pw");
            assertEquals(ALICE, conn.getAuthenticationDN());
        }
        // the pooled connection comes back bound as the connector's manager again
        try (LDAPConnectionExt conn = connector.getConnection()) {
            assertEquals(Slapd.ADMIN, conn.getAuthenticationDN());
        }
    }

    @Test
    public void skipsADeadServerAndMarksItDisabled() throws Exception {
        int dead;
        // Binding port 0 and closing the socket at once yields a port the system just assigned and
        // on which nothing listens any more.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        SimpleLDAPConnectionProvider connector = new SimpleLDAPConnectionProvider(connectorSection(dead, slapd.port));
        try (LDAPConnectionExt conn = connector.getConnection()) {
            // The dead port is listed first, so the connection comes from the second server.
            assertEquals(slapd.port, conn.getPort());
        }
        // The provider flags the server it could not reach as disabled and keeps the working one
        // enabled.
        assertFalse(connector.getServers().get(0).isEnabled());
        assertTrue(connector.getServers().get(1).isEnabled());
    }
}
