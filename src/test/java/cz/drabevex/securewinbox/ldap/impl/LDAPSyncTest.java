/*
 * Boots the MainConfig context on a temporary copy of ./home whose configuration.properties gains
 * an "ldap" connector named "test" pointing at a local slapd, then exercises synchronization, the
 * connector browser resource and login through AuthVerifier. All tests share that context, the
 * slapd and the database, so users synchronized, entries changed and passwords set in one test
 * remain for the others. waitForUser is how each test waits for the connector's scheduled or
 * requested run to finish.
 */
package cz.drabevex.securewinbox.ldap.impl;

import static org.junit.Assert.*;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.ldap.LDAPConnectionExt;
import cz.drabevex.libs.ldap.Slapd;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ldap.LDAPService;
import cz.drabevex.securewinbox.ldap.LDAPSyncConnector;
import cz.drabevex.securewinbox.server.MainConfig;
import cz.drabevex.securewinbox.server.auth.AuthVerifier;
import cz.drabevex.securewinbox.services.UserService;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import cz.drabevex.securewinbox.server.resources.ldap.LDAPUsersResource;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.data.Method;
import org.restlet.Response;
import org.restlet.security.Verifier;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The program's LDAP synchronization and login against a local slapd: an "ldap" connector in the
 * home's configuration.properties, the Spring context of MainConfig starting LDAPServiceImpl.
 */
public class LDAPSyncTest {

    /**
     * Search base of the connector; also the parent of every user entry the tests add or delete.
     */
    static final String PEOPLE = "ou=people," + Slapd.BASE;
    static Slapd slapd;
    static AnnotationConfigApplicationContext spring;
    static LDAPService ldap;
    static UserService users;

    @BeforeClass
    public static void start() throws Exception {
        slapd = new Slapd();
        Path home = Files.createTempDirectory("swb-home");
        FileUtils.copyDirectory(new File("home"), home.toFile());
        Properties p = new Properties();
        // Flat key/value pairs; each key gets the "ldap_" prefix below, so "test_mgrUser" is
        // stored as "ldap_test_mgrUser" and "instances" as "ldap_instances" with value "test".
        String[] kv = { "instances", "test", "test_ldapServerType", "GENERIC", "test_ldapServers",
                Multivalue.escapeValue("{\"host\":\"" + slapd.host + "\",\"port\":" + slapd.port + ",\"ssl\":false}"),
                "test_mgrUser", Slapd.ADMIN, "test_mgrPassword", Slapd.ADMIN_PASSWORD, "test_searchBase", PEOPLE,
                "test_searchFilter", "(objectClass=inetOrgPerson)", "test_userIdAttribute", "uid",
                "test_guidAttribute", "entryUUID", "test_domain", "1" };
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty("ldap_" + kv[i], kv[i + 1]);
        }
        // FileWriter opened in append mode, so these settings are added after the shipped ones
        // instead of replacing the file.
        try (Writer w = new FileWriter(home.resolve("configuration.properties").toFile(), true)) {
            p.store(w, null);
        }
        // Set before the context is built so that MainConfig's beans find the copied home.
        System.setProperty("securewinbox.home", home.toString());
        spring = new AnnotationConfigApplicationContext(MainConfig.class);
        ldap = spring.getBean(LDAPService.class);
        users = spring.getBean(UserService.class);
        // non-admins log in once the admin has an access code
        users.setAccessCode(users.getAdmin(), "Adm-Code-2024");
    }

    @AfterClass
    public static void stop() throws Exception {
        // The null check keeps a failure in start, before the context exists, from turning into a
        // NullPointerException here.
        if (spring != null) {
            spring.close();
        }
        System.clearProperty("securewinbox.home");
        slapd.close();
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 s, in domain 1, the connector's domain; it returns
     * only once the user exists and the "test" connector is not synchronizing, else null for the
     * caller's assertNotNull to report.
     */
    static User waitForUser(String uid) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            User u = users.getByUsername(1, uid);
            if (u != null && !ldap.isSynchronizing("test")) {
                return u;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void syncImportsTheContainerAddsANewEntryAndLeavesARemovedOne() throws Exception {
        // the connector's scheduled run (5 s after the start) imports the container's users
        User alice = waitForUser("alice");
        assertNotNull("alice not synchronized", alice);
        assertEquals("uid=alice," + PEOPLE, alice.getDn());
        assertEquals("Smith", alice.getLastName());
        assertEquals("test", alice.getConnector());
        assertTrue(alice.getSync());
        assertNotNull(waitForUser("bob"));
        assertNull(users.getByUsername(1, "carol"));

        // Looked up as "TEST" while everything else uses "test", and the returned connector works,
        // so this lookup does not need the exact case.
        LDAPSyncConnector connector = ldap.getConnector("TEST");
        try (LDAPConnectionExt conn = connector.getConnection()) {
            LDAPAttributeSet attrs = new LDAPAttributeSet();
            attrs.add(new LDAPAttribute("objectClass", "inetOrgPerson"));
            attrs.add(new LDAPAttribute("cn", "Dave New"));
            attrs.add(new LDAPAttribute("sn", "New"));
            attrs.add(new LDAPAttribute("uid", "dave"));
            // The entry is added and another deleted directly in the directory through the
            // connector's own connection, before asking for a new run.
            conn.add(new LDAPEntry("uid=dave," + PEOPLE, attrs));
            conn.delete("uid=bob," + PEOPLE);
        }
        ldap.synchronizeNow("test");
        User dave = waitForUser("dave");
        assertNotNull("dave not synchronized", dave);
        assertEquals("New", dave.getLastName());
        // a user whose entry is gone is left as it was: the sync only walks the entries it finds
        User bob = users.getByUsername(1, "bob");
        assertTrue(bob.getEnabled() && bob.getSync());
        // The local user is still enabled, but with the directory entry gone the login fails.
        assertEquals(Verifier.RESULT_INVALID, login("bob", "bob-pw"));
        // The same id after the new run shows it updated the existing user instead of creating
        // another.
        assertEquals(alice.getId(), users.getByUsername(1, "alice").getId());
    }

    /** The /private/api/connector/test/{dn} browser as the server's router calls it. */
    static String browse(String dn, String op) throws Exception {
        // The resource is built by hand: autowired from the context, given the connector and dn
        // attributes the router would set, and initialised; op in the query picks list or read.
        LDAPUsersResource res = new LDAPUsersResource();
        spring.getAutowireCapableBeanFactory().autowireBean(res);
        Request req = new Request(Method.GET, "http://localhost/private/api/connector/test/?op=" + op);
        req.getAttributes().put("connector", "test");
        req.getAttributes().put("dn", dn);
        res.init(new Context(), req, new Response(req));
        return res.cmd().getText();
    }

    @Test
    public void browsesTheConnectorsContainer() throws Exception {
        // Listing at an empty dn lists the search base's children, each with its full dn, rdn and
        // name.
        assertTrue(browse("", "list").contains(
                "{\"dn\":\"uid=alice," + PEOPLE + "\",\"rdn\":\"uid=alice\",\"name\":\"alice\""));
        // A read given only the rdn finds the entry under the connector's search base.
        String alice = browse("uid=alice", "read");
        assertTrue(alice, alice.contains("\"cn\":\"Alice Smith\"") && alice.contains("\"mail\":\"alice@example.test\""));
        // A missing entry yields an error text in the reply, not an exception.
        assertTrue(browse("uid=nobody", "read").contains("Error reading LDAP object"));
    }

    /** A login as the server's AuthVerifier checks it. */
    static int login(String uid, String password) {
        return login(new AuthVerifier(users, ldap, spring.getBean(Config.class)), uid, password);
    }

    static int login(AuthVerifier verifier, String uid, String password) {
        Request request = new Request();
        request.getClientInfo().setAddress("127.0.0.1");
        Response.setCurrent(new Response(request));
        try {
            return verifier.verify(uid, password.toCharArray());
        } finally {
            Response.setCurrent(null);
        }
    }

    @Test
    public void loginVerifiesTheDirectoryPasswordAndRefusesAWrongOne() throws Exception {
        assertNotNull(waitForUser("alice"));
        assertEquals(Verifier.RESULT_INVALID, login("alice", "bob-pw"));
        assertEquals(Verifier.RESULT_VALID, login("alice", "alice-pw"));
        // the directory password is stored, so the next login matches it locally
        assertNotNull(users.getByUsername(1, "alice").getPassword());
        // An unknown username is refused even with another user's right password.
        assertEquals(Verifier.RESULT_INVALID, login("nobody", "alice-pw"));
    }

    @Test
    public void aLoginThroughTheDirectoryClearsTheFailedAttempts() throws Exception {
        User alice = waitForUser("alice");
        assertNotNull(alice);
        // the stored password is older than the directory's, so the right one is checked there
        users.setPassword(alice.getId(), "old-pw".toCharArray());
        AuthVerifier verifier = new AuthVerifier(users, ldap, spring.getBean(Config.class));
        // The loop makes maxAttempts − 1 wrong logins, one short of the limit: with maxAttempts 5
        // it makes 4, so the next good login has to succeed and reset the count.
        int maxAttempts = spring.getBean(Config.class).getInt("maxLoginAttempts");
        for (int i = 1; i < maxAttempts; i++) {
            assertEquals(Verifier.RESULT_INVALID, login(verifier, "alice", "bob-pw"));
        }
        assertEquals(Verifier.RESULT_VALID, login(verifier, "alice", "alice-pw"));
        // one more mistake after the good login is the first of a new count, not a ban
        assertEquals(Verifier.RESULT_INVALID, login(verifier, "alice", "bob-pw"));
        assertEquals(Verifier.RESULT_VALID, login(verifier, "alice", "alice-pw"));
    }
}
