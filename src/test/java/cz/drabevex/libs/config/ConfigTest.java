package cz.drabevex.libs.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sections declared the way SecureWinboxConfig declares them.
 */
public class ConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Config schema() {
		Config c = new Config();
		ConfigSection cs = c.newSection("general");
		cs.add("webAddress", "0.0.0.0").setRequired();
		cs.add("webPort", 8800).setRequired();
		cs.add("smtpUsername", "");
		cs.add("smtpPassword", "").setSecret();
		cs.add("trustedProxies").setMultivalue().setMultiValueSeparator(',');
		cs.addValidator(new StringRegexValidator("webAddress", "^\\d{1,3}(\\.\\d{1,3}){3}$", "m:errors.address.is.not.valid.ip"));
		cs.addValidator(new IntValueValidator("webPort", 1, 65535));
		cs.addValidator(new ConditionalValidator("smtpUsername", "", new NonEmptyStringValidator("smtpPassword", "m:cfg.err.valuemissing")).negate());
		ConfigSection swb = c.newSectionTemplate("swb");
		swb.setInstanceIDKey("swbInstanceID");
		swb.setEncryptionPasswordKey("sectionPassword");
		swb.addEncrypted("adminUser", "Administrator");
		ConfigSection hidden = c.newSection("swbHidden");
		hidden.addEncrypted("passwordToken", "").setHidden();
		return c;
	}

	private static ConfigValues values(Config c, Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return new ConfigValues(c, m);
	}

	@Test
	public void validatorsRejectBadValuesWithTheirMessages() {
		Config c = schema();
		Messages msg = new Messages();
		assertFalse(c.validate("general", values(c, "webAddress", "localhost", "webPort", "70000", "smtpUsername", "mail", "smtpPassword", ""), msg));
		assertEquals(Arrays.asList("webAddress: m:errors.address.is.not.valid.ip", "webPort: Value must be from 1 to 65535!",
				"smtpPassword: m:cfg.err.valuemissing"), errors(msg));
		Messages ok = new Messages();
		assertTrue(c.validate("general", values(c, "webAddress", "127.0.0.1", "webPort", 18080, "smtpUsername", "", "smtpPassword", ""), ok));
		assertFalse(ok.contains(Message.Severity.ERROR));
	}

	private static List<String> errors(Messages msg) {
		List<String> ret = new java.util.ArrayList<>();
		for (Message m : msg.getMessages()) {
			ret.add(m.getKey() + ": " + m.getMessage());
		}
		return ret;
	}

	@Test
	public void changedSectionAndNewInstanceAreWrittenBackAndReadAgain() throws Exception {
		Config c = schema();
		c.set("general", values(c, "webPort", 18080, "trustedProxies", Arrays.asList("10.0.0.1", "a,b")), new Messages());
		c.set("swb", values(c, "swbInstanceID", "DEFAULT", "adminUser", "root", "sectionPassword", "secret"), new Messages());
		assertTrue(c.isModified());
		assertEquals(Arrays.asList("general", "swb"), Arrays.asList(c.getModifiedSections().toArray()));
		File f = new File(tmp.getRoot(), "configuration.properties");
		c.save(f.getPath());

		Config read = schema();
		assertTrue(read.load(f.getPath()));
		assertEquals(18080, read.getInt("webPort"));
		assertEquals("0.0.0.0", read.get("webAddress"));
		assertEquals(Arrays.asList("10.0.0.1", "a,b"), read.getValues("trustedProxies"));
		ConfigSection swb = read.getInstance("swb", "DEFAULT");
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
		assertEquals("", c.get("passwordToken"));
		c.set("passwordToken", "SC_TOKEN", "".toCharArray());
		c.newSectionFromTemplate("swb", "A");
		c.setPassword("".toCharArray(), "new".toCharArray());
		assertEquals("SC_TOKEN", c.get("passwordToken", "new".toCharArray()));
		assertEquals("Administrator", c.getInstance("swb", "A").get("adminUser", "new".toCharArray()));
	}

	@Test
	public void multivalueReadsQuotedJsonObjectsAsUpgradesWriteThem() throws Exception {
		String v = "\"{\\\"host\\\":\\\"ldap1\\\",\\\"port\\\":\\\"389\\\",\\\"ssl\\\":false}\",plain";
		assertEquals(Arrays.asList("{\"host\":\"ldap1\",\"port\":\"389\",\"ssl\":false}", "plain"), Multivalue.parse(v, ','));
		assertEquals(Arrays.asList("a,b", " c", "d\"e"), Multivalue.parse(Multivalue.make(Arrays.asList("a,b", " c", "d\"e"), ','), ','));
	}
}
