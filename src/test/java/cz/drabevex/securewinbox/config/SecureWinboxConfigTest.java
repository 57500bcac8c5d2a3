/*
 * Builds SecureWinboxConfig in a small Spring context over the checked-in home directory. Empty
 * enum sources stand for the domain, user and user tag instance lists, and messages come from the
 * "messages" bundle. The config is started and then reads home/configuration.properties with typed
 * getters. Section validators are run through ConfigValues built from a section's current values
 * with some replaced, and a changed section is saved and read back by a second config. Properties
 * of an unversioned file are passed through V2, V3 and V4 in turn, each stamped with its version,
 * and loaded into the current config.
 */
package cz.drabevex.securewinbox.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.EnumSource;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.api.ResourceBundleProvider;
import cz.drabevex.securewinbox.config.enums.WebHTTPMode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.jooq.SQLDialect;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The server configuration: home/configuration.properties read through SecureWinboxConfig, its
 * validators, a changed section written back, and older files read through V2, V3 and V4.
 */
public class SecureWinboxConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Paths resolve under the checked-in home directory, made absolute.
	 */
	private final FilePathProvider paths = new BasicFilePathProvider(new File("home").getAbsolutePath());

	/**
	 * An enum source with no values and no default, used so that instance-backed settings accept
	 * nothing.
	 */
	private static EnumSource none() {
		return new EnumSource() {
			public String[] getValues() { return new String[0]; }
			public boolean hasValue(String value) { return false; }
			public boolean hasDefaultValue() { return false; }
			public String getDefaultValue() { return null; }
			public String getLocalizedValue(String srcKey, String value) { return value; }
		};
	}

	/** The config as Spring builds and starts it, with empty instance lists. */
	private SecureWinboxConfig started() {
		// Each call builds its own context, so configs from two calls share no state.
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		// Registers the three instance lists as beans by name with empty values.
		for (String name : new String[] { "domainInstances", "userInstances", "usertagInstances" }) {
			ctx.registerBean(name, EnumSource.class, SecureWinboxConfigTest::none);
		}
		// Only the locale lookup returns a bundle; the user-based and default lookups return null.
		ctx.registerBean(ResourceBundleProvider.class, () -> new ResourceBundleProvider() {
			public ResourceBundle getBundle(Locale l) { return ResourceBundle.getBundle("messages", l); }
			public ResourceBundle getBundle(cz.drabevex.securewinbox.db.schema.tables.pojos.User u) { return null; }
			public ResourceBundle getBundle() { return null; }
		});
		ctx.registerBean(SecureWinboxConfig.class, () -> new SecureWinboxConfig(paths));
		ctx.refresh();
		SecureWinboxConfig config = ctx.getBean(SecureWinboxConfig.class);
		// start runs after refresh, once the config bean is built.
		config.start();
		return config;
	}

	/**
	 * Copies each key of the section with its current typed value; tests replace some values and
	 * validate the map.
	 */
	private static Map<String, Object> sectionValues(ConfigSection cs) {
		Map<String, Object> vals = new HashMap<>();
		for (ConfigValue v : cs.getValues()) {
			vals.put(v.getKey(), cs.get(v.getKey()));
		}
		return vals;
	}

	@Test
	public void loadsHomeConfigurationWithTypedValues() throws Exception {
		SecureWinboxConfig config = started();
		// load returns true once the home file is read; the typed getters below parse its values.
		assertTrue(config.load(paths.getPath(SecureWinboxConfig.CONFIGURATION_PROPERTIES)));
		assertEquals("127.0.0.1", config.get("webAddress"));
		assertEquals(18080, config.getInt("webPort"));
		assertEquals(WebHTTPMode.ENABLED, config.getEnum("webHTTPMode", WebHTTPMode.class));
		assertEquals(SQLDialect.H2, config.getEnum(SecureWinboxConfig.SQL_DIALECT_KEY, SQLDialect.class));
		assertFalse(config.getBoolean(SecureWinboxConfig.KSHIELD_ENABLED_KEY));
		assertEquals(SecureWinboxConfig.DEFAULT_BACKUP_DAYS, config.getInt(SecureWinboxConfig.BACKUP_DAYS_KEY));
		assertTrue(config.validate());

		Properties bad = new Properties();
		bad.setProperty("webPort", "80a");
		// webPort=80a cannot be parsed as an int, so load throws ConfigValueException naming that
		// key.
		bad.setProperty("configVersion", "7");
		try {
			config.load(bad);
			fail("webPort=80a loaded");
		} catch (ConfigValueException e) {
			assertEquals("webPort", e.getKey());
			// the service decides by the version of the file that failed to load
			assertEquals(7, config.getInt("configVersion"));
		}
	}

	@Test
	public void storedLdapInstanceWithItsDirectoryDownIsValidButSavingItIsRefused() throws Exception {
		// A port picked by TestHome.freePorts, so no directory server is listening on it.
		int closed = TestHome.freePorts(1)[0];
		SecureWinboxConfig config = started();
		config.load(paths.getPath(SecureWinboxConfig.CONFIGURATION_PROPERTIES));
		// Creates an ldap instance section "dir" pointing at the closed port, with manager
		// credentials.
		ConfigSection dir = config.newSectionFromTemplate("ldap", "dir");
		dir.set("ldapServers", Multivalue.escapeValue("{\"host\":\"127.0.0.1\",\"port\":" + closed + ",\"ssl\":false}"));
		dir.set("mgrUser", "cn=admin,dc=example,dc=test");
		dir.set("mgrPassword", "secret");
		// the start and applyConfig check: an offline directory is no invalid configuration
		assertTrue(config.validate());
		Messages msg = new Messages();
		// Validating the section's own values does try the server and fails, reporting the error
		// under ldapServers.
		assertFalse(config.validate(dir.getKey(), new ConfigValues(config, dir, sectionValues(dir)), msg));
		assertEquals("ldapServers", msg.getMessages().get(0).getKey());
	}

	@Test
	public void generalSectionValidatorsRejectWithTheirMessages() throws Exception {
		SecureWinboxConfig config = started();
		ConfigSection general = config.getSection("general");
		Map<String, Object> vals = sectionValues(general);
		// "localhost" is not an IP address, and redirectToHttps conflicts with the loaded
		// webHTTPMode, giving the two messages below in this order.
		vals.put("webAddress", "localhost");
		vals.put("redirectToHttps", true);
		Messages msg = new Messages();
		assertFalse(config.validate("general", new ConfigValues(config, general, vals), msg));
		List<String> errors = new ArrayList<>();
		for (Message m : msg.getMessages()) {
			errors.add(m.getKey() + ": " + m.getMessage());
		}
		assertEquals(List.of("webAddress: m:errors.address.is.not.valid.ip",
				"webHTTPMode: m:errors.webHTTPMode.incompatible.redirectToHttps"), errors);
		vals.put("webAddress", "127.0.0.1");
		// With plain HTTP disabled an HTTPS keystore has to be set, which the values lack.
		vals.put("webHTTPMode", WebHTTPMode.DISABLED.name());
		msg = new Messages();
		assertFalse(config.validate("general", new ConfigValues(config, general, vals), msg));
		assertEquals("m:errors.httpsKeystore.mustBeSet.webHTTPMode.false", msg.getMessages().get(0).getMessage());
	}

	@Test
	public void changedSectionIsWrittenBack() throws Exception {
		SecureWinboxConfig config = started();
		config.load(paths.getPath(SecureWinboxConfig.CONFIGURATION_PROPERTIES));
		ConfigSection general = config.getSection("general");
		Map<String, Object> vals = sectionValues(general);
		// The changed values must validate before set stores them and marks the section modified.
		vals.put("webPort", 18081);
		vals.put("webHostnames", List.of("localhost", "vault.local"));
		Messages msg = new Messages();
		assertTrue(config.validate("general", new ConfigValues(config, general, vals), msg));
		config.set("general", new ConfigValues(config, general, vals), msg);
		// Only the general section is listed as modified.
		assertEquals(List.of("general"), new ArrayList<>(config.getModifiedSections()));
		File file = new File(tmp.getRoot(), SecureWinboxConfig.CONFIGURATION_PROPERTIES);
		config.save(file.getPath());

		// A fresh config loads the saved file: changed values are read back and unchanged ones
		// such as webAddress are kept.
		SecureWinboxConfig read = started();
		assertTrue(read.load(file.getPath()));
		assertEquals(18081, read.getInt("webPort"));
		assertEquals(List.of("localhost", "vault.local"), read.getValues("webHostnames"));
		assertEquals("127.0.0.1", read.get("webAddress"));
	}

	@Test
	public void olderFileIsReadThroughV2V3AndV4IntoTheCurrentForm() throws Exception {
		// Properties with no configVersion, as in a first version file; the syslog instance is
		// given only a host.
		Properties v1 = new Properties();
		v1.setProperty("webPort", "8801");
		v1.setProperty("syslog_instances", "main");
		v1.setProperty("syslog_main_syslogHost", "logs.example");
		SecureWinboxConfigV2 v2 = new SecureWinboxConfigV2(paths, v1);
		v2.set("configVersion", "2");
		// Each step takes the properties made by the previous one and is stamped with its own
		// version number.
		SecureWinboxConfigV3 v3 = new SecureWinboxConfigV3(paths, v2.makeProperties());
		v3.set("configVersion", "3");
		SecureWinboxConfigV4 v4 = new SecureWinboxConfigV4(paths, v3.makeProperties());
		v4.set("configVersion", "4");
		Properties v4props = v4.makeProperties();
		// Going through V4 adds the kshieldServerURL value that the older properties lacked.
		assertEquals("http://127.0.0.1:8485", v4props.getProperty("kshieldServerURL"));

		SecureWinboxConfig config = started();
		config.load(v4props);
		assertEquals(8801, config.getInt("webPort"));
		assertEquals(4, config.getInt("configVersion"));
		assertEquals("logs.example", config.getInstance("syslog", "main").get("syslogHost"));
		// The port of the syslog instance, never set in the older properties, reads as 514.
		assertEquals(514, config.getInstance("syslog", "main").getInt("syslogPort"));
	}
}
