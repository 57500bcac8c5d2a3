package cz.drabevex.securewinbox.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.securewinbox.config.enums.DiagnosticLogMode;

import java.io.File;
import java.util.Properties;

import org.jooq.SQLDialect;
import org.junit.Test;

public class SecureWinboxBootConfigTest {

	private final SecureWinboxBootConfig config = new SecureWinboxBootConfig(new BasicFilePathProvider(new File("home").getAbsolutePath()));

	@Test
	public void loadsShippedConfigurationWithTypedValuesAndDefaults() throws Exception {
		assertEquals(true, config.load(new File("home", "configuration.properties").getPath()));
		assertEquals(SQLDialect.H2, config.getEnum("sqlDialect", SQLDialect.class));
		assertEquals(DiagnosticLogMode.DEFAULT, config.getEnum("diagnosticLogMode", DiagnosticLogMode.class));
		assertEquals(10, config.getInt("configVersion"));
		assertEquals(7, config.getInt("backupDays"));
		assertEquals(new File("home", "backup").getAbsolutePath(), new File(config.get("backupFilePath")).getAbsolutePath());
	}

	@Test
	public void rejectsValuesOfTheWrongType() {
		for (String[] bad : new String[][] { { "sqlDialect", "NO_SUCH_DB" }, { "smtpPort", "25a" } }) {
			Properties p = new Properties();
			p.setProperty(bad[0], bad[1]);
			try {
				config.load(p);
				fail(bad[0] + "=" + bad[1] + " loaded");
			} catch (ConfigValueException e) {
				assertEquals(bad[0], e.getKey());
			}
		}
	}
}
