package cz.drabevex.securewinbox.azure;

import static org.junit.Assert.*;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ldap.LDAPService;
import cz.drabevex.securewinbox.server.MainConfig;
import cz.drabevex.securewinbox.server.auth.AuthVerifier;
import cz.drabevex.securewinbox.services.UserService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.security.Verifier;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * An "azureAd" connector of the settings, its sign-in and Graph at the Azure AD stand-in on
 * loopback: the context's LDAPServiceImpl syncs the users of the connector's domain (in pages)
 * and the login checks a synced user's password at the stand-in.
 */
public class AzureAdSyncTest {

    static final String[] SETTINGS = { "AZURE_AUTHORITY_HOST", "securewinbox.graphUrl", "javax.net.ssl.trustStore",
        "javax.net.ssl.trustStorePassword", "securewinbox.home" };

    @Test
    public void syncsTheDomainsUsersAndTheLoginChecksThePasswordAtTheDirectory() throws Exception {
        Path dir = Files.createTempDirectory("azure-ad");
        File data = dir.resolve("directory.json").toFile();
        // With pageSize 1 the three users come back one per page, so the sync has to follow
        // paging. Eve's principal is in other.test, outside the connector's domain.
        Files.write(data.toPath(), ("{\"tenantId\":\"t1\",\"clientId\":\"swb\",\"clientSecret\":\"app-secret\","
                + "\"pageSize\":1,\"groups\":[],\"users\":["
                + "{\"id\":\"u-alice\",\"userPrincipalName\":\"alice@contoso.test\",\"password\":\"alice-pw\","
                + "\"accountEnabled\":true,\"displayName\":\"Alice Smith\",\"surname\":\"Smith\"},"
                + "{\"id\":\"u-eve\",\"userPrincipalName\":\"eve@other.test\",\"password\":\"eve-pw\","
                + "\"accountEnabled\":true,\"displayName\":\"Eve\"},"
                + "{\"id\":\"u-bob\",\"userPrincipalName\":\"bob@contoso.test\",\"password\":\"bob-pw\","
                + "\"accountEnabled\":true,\"displayName\":\"Bob Brown\",\"surname\":\"Brown\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        AzureAdStandIn standIn = new AzureAdStandIn(0, data, dir.resolve("trust.p12").toFile());
        String url = "https://127.0.0.1:" + standIn.port;
        System.setProperty("AZURE_AUTHORITY_HOST", url);
        System.setProperty("securewinbox.graphUrl", url + "/v1.0");
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Replaces the kshieldEnabled=false line of the copied home configuration with itself plus
        // the connector settings. azureAd_azure_domain=1 is the domain id that the lookups below
        // pass to getByUsername.
        Path home = TestHome.copy("kshieldEnabled=false", "kshieldEnabled=false\nazureAd_instances=azure\n"
                + "azureAd_azure_tenantId=t1\nazureAd_azure_azureAdDomain=contoso.test\nazureAd_azure_clientId=swb\n"
                + "azureAd_azure_clientSecret=app-secret\nazureAd_azure_domain=1");
        AnnotationConfigApplicationContext spring = null;
        try {
            spring = new AnnotationConfigApplicationContext(MainConfig.class);
            LDAPService ldap = spring.getBean(LDAPService.class);
            UserService users = spring.getBean(UserService.class);
            // non-admins log in once the admin has an access code
            users.setAccessCode(users.getAdmin(), "Adm-Code-2024");
            // The sync runs in the background, so the loop below polls for its result.
            ldap.synchronizeNow("azure");
            User alice = null;
            // Polls every 100 ms, at most 300 times (about 30 seconds), until alice exists and the
            // connector no longer reports a running sync.
            for (int i = 0; i < 300 && (alice == null || ldap.isSynchronizing("azure")); i++) {
                Thread.sleep(100);
                alice = users.getByUsername(1, "alice");
            }
            assertNotNull("alice not synchronized", alice);
            assertEquals("u-alice", alice.getUuid());
            assertEquals("azure", alice.getConnector());
            assertEquals("Smith", alice.getLastName());
            assertEquals("Brown", users.getByUsername(1, "bob").getLastName());
            // Eve belongs to another domain, so she is not imported.
            assertNull(users.getByUsername(1, "eve"));
            assertTrue(FileUtils.readFileToString(ldap.getSyncLogFile("azure"), StandardCharsets.UTF_8)
                    .contains("imported 'bob'"));
            Messages msgs = new Messages();
            // Diagnostics for all connectors must mention the azure connector.
            ldap.diagnose(null, msgs);
            assertTrue(msgs.getMessages().toString(), msgs.getMessages().toString().contains("connector/azure"));

            // Gives the verify calls below a current response; it is reset to null in finally.
            Response.setCurrent(new Response(new Request()));
            AuthVerifier verifier = new AuthVerifier(users, ldap, spring.getBean(Config.class));
            assertEquals(Verifier.RESULT_INVALID, verifier.verify("alice", "bob-pw".toCharArray()));
            assertEquals(Verifier.RESULT_VALID, verifier.verify("alice", "alice-pw".toCharArray()));
        } finally {
            Response.setCurrent(null);
            if (spring != null) {
                spring.close();
            }
            standIn.stop();
            for (String setting : SETTINGS) {
                System.clearProperty(setting);
            }
            FileUtils.deleteQuietly(home.toFile());
            FileUtils.deleteQuietly(dir.toFile());
        }
    }
}
