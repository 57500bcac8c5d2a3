package cz.drabevex.securewinbox.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigValues;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * A version 1 file read through the V2 schema, as the upgrade to version 2 reads it.
 */
public class SecureWinboxConfigV2Test {

	private final BasicFilePathProvider paths = new BasicFilePathProvider("home");

	@Test
	public void readsVersion1FileAndWritesItInVersion2Form() throws Exception {
		Properties v1 = new Properties();
		v1.setProperty("webPort", "8801");
		v1.setProperty("ldapPort", "389");
		v1.setProperty("syslog_instances", "main");
		v1.setProperty("syslog_main_syslogHost", "logs.example");
		v1.setProperty("droppedOldKey", "x");
		SecureWinboxConfigV2 cfg = new SecureWinboxConfigV2(paths, v1);
		assertEquals(389, cfg.getInt("ldapPort"));
		assertEquals("cvcvdddcvccvdc", cfg.get("pattern", new char[0]));
		cfg.set("configVersion", "2");
		Properties v2 = cfg.makeProperties();
		assertEquals("2", v2.getProperty("configVersion"));
		assertEquals("8801", v2.getProperty("webPort"));
		assertEquals("logs.example", v2.getProperty("syslog_main_syslogHost"));
		assertEquals("514", v2.getProperty("syslog_main_syslogPort"));
		assertNull(v2.getProperty("droppedOldKey"));
	}

	@Test
	public void adminGroupIsRequiredOnlyForGroupTarget() {
		SecureWinboxConfigV2 cfg = new SecureWinboxConfigV2(paths);
		Map<String, Object> vals = new HashMap<>();
		vals.put("pattern", "cvcvdddcvccvdc");
		vals.put("passwordTarget", "GROUP");
		vals.put("adminGroup", "");
		Messages msg = new Messages();
		assertFalse(cfg.validate("swb", new ConfigValues(cfg, vals), msg));
		Message m = msg.getMessages().get(0);
		assertEquals("adminGroup: m:cfg.err.valuemissing", m.getKey() + ": " + m.getMessage());
		vals.put("passwordTarget", "USER");
		vals.put("adminUser", "Administrator");
		assertEquals(true, cfg.validate("swb", new ConfigValues(cfg, vals), new Messages()));
	}
}
