/*
 * Checks the configuration model against a schema with a plain section, an instance template with
 * encrypted keys, and a hidden encrypted section. Setting values marks sections as modified, and a
 * save followed by a load round-trips them. Encrypted values open only with the right password,
 * and a password change re-encrypts them. schema() builds a fresh Config on each call, so a saved
 * file can be read into an independent instance. The last test points the LDAP validator at a
 * local socket that accepts connections but never answers.
 */
package cz.drabevex.libs.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.ldap.ServerAddress;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sections declared the way SecureWinboxConfig declares them.
 */
public class ConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Required keys with defaults, a comma-separated multivalue, a template whose instances are
	 * named by swbInstanceID and whose encrypted keys use the sectionPassword value, and a hidden
	 * encrypted key with an empty default.
	 */
	private static Config schema() {
		Config c = new Config();
		ConfigSection cs = c.newSection("general");
		cs.add("webAddress", "0.0.0.0").setRequired();
		cs.add("webPort", 8800).setRequired();
		cs.add("trustedProxies").setMultivalue().setMultiValueSeparator(',');
		ConfigSection swb = c.newSectionTemplate("swb");
		swb.setInstanceIDKey("swbInstanceID");
		swb.setEncryptionPasswordKey("sectionPassword");
		swb.addEncrypted("adminUser", "Administrator");
		ConfigSection hidden = c.newSection("swbHidden");
		hidden.addEncrypted("passwordToken", "").setHidden();
		return c;
	}

	/**
	 * Arguments alternate key and value; an odd count fails at kv[i + 1], and a non-String key
	 * fails the cast.
	 */
	private static ConfigValues values(Config c, Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return new ConfigValues(c, m);
	}

	@Test
	public void changedSectionAndNewInstanceAreWrittenBackAndReadAgain() throws Exception {
		Config c = schema();
		c.set("general", values(c, "webPort", 18080, "trustedProxies", Arrays.asList("10.0.0.1", "a,b")), new Messages());
		c.set("swb", values(c, "swbInstanceID", "DEFAULT", "adminUser", "root", "sectionPassword", "secret"), new Messages());
		assertTrue(c.isModified());
		// The modified sections are listed as general, then swb.
		assertEquals(Arrays.asList("general", "swb"), Arrays.asList(c.getModifiedSections().toArray()));
		File f = new File(tmp.getRoot(), "configuration.properties");
		c.save(f.getPath());

		Config read = schema();
		// read is a fresh schema, so every value checked below comes from the file; webAddress was
		// never set and reads back its default.
		assertTrue(read.load(f.getPath()));
		assertEquals(18080, read.getInt("webPort"));
		assertEquals("0.0.0.0", read.get("webAddress"));
		assertEquals(Arrays.asList("10.0.0.1", "a,b"), read.getValues("trustedProxies"));
		ConfigSection swb = read.getInstance("swb", "DEFAULT");
		// adminUser was encrypted with the section password given at set time; any other password
		// throws GeneralSecurityException.
		assertEquals("root", swb.get("adminUser", "secret".toCharArray()));
		try {
			swb.get("adminUser", "wrong".toCharArray());
			fail("decrypted with a wrong password");
		} catch (GeneralSecurityException e) {
			// expected
		}
	}

	@Test
	public void passwordChangeReencryptsAndEmptyValuesStayEmpty() throws Exception {
		Config c = schema();
		// The hidden key starts as its empty default and reads back as an empty plain string.
		assertEquals("", c.get("passwordToken"));
		c.set("passwordToken", "SC_TOKEN", "".toCharArray());
		c.newSectionFromTemplate("swb", "A");
		// Changing the password from "" to "new" has to re-encrypt both the hidden token and the
		// default value in the instance created from the template.
		c.setPassword("".toCharArray(), "new".toCharArray());
		assertEquals("SC_TOKEN", c.get("passwordToken", "new".toCharArray()));
		assertEquals("Administrator", c.getInstance("swb", "A").get("adminUser", "new".toCharArray()));
	}

	@Test
	public void newInstanceEncryptsTheDefaultsNotGivenWithTheSectionPassword() throws Exception {
		Config c = schema();
		// adminUser is not given, so the new instance stores its default "Administrator" encrypted
		// with the section password.
		c.set("swb", values(c, "swbInstanceID", "A", "sectionPassword", "secret"), new Messages());
		assertEquals("Administrator", c.getInstance("swb", "A").get("adminUser", "secret".toCharArray()));
	}

	@Test
	public void multivalueReadsQuotedJsonObjectsAsUpgradesWriteThem() throws Exception {
		// A quoted JSON object with escaped inner quotes, then a plain item; parse removes the
		// quoting and the escapes.
		String v = "\"{\\\"host\\\":\\\"ldap1\\\",\\\"port\\\":\\\"389\\\",\\\"ssl\\\":false}\",plain";
		assertEquals(Arrays.asList("{\"host\":\"ldap1\",\"port\":\"389\",\"ssl\":false}", "plain"), Multivalue.parse(v, ','));
		// Items holding the separator, a leading space and a quote survive make followed by parse
		// unchanged.
		assertEquals(Arrays.asList("a,b", " c", "d\"e"), Multivalue.parse(Multivalue.make(Arrays.asList("a,b", " c", "d\"e"), ','), ','));
	}

	@Test(timeout = 20000)
	public void ldapValidatorTimeoutCoversConnectAndBindToAServerThatNeverAnswers() throws Exception {
		// the listening socket takes the connections but never reads or answers
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Config c = new Config();
			Messages msg = new Messages();
			// Both addresses use the same silent port; they differ only in the third constructor
			// argument.
			ConfigValues v = values(c, "servers", Arrays.asList(new ServerAddress("127.0.0.1", silent.getLocalPort(), false),
					new ServerAddress("127.0.0.1", silent.getLocalPort(), true)), "user", "cn=admin", "password", "secret");
			// With a 500 ms timeout the validation fails instead of hanging, and it leaves one
			// message per server, so 2.
			assertFalse(new LDAPValidator("servers", "user", "password").setTimeout(500, TimeUnit.MILLISECONDS).validate(c, null, v, msg));
			assertEquals(2, msg.getMessages().size());
		}
	}
}
