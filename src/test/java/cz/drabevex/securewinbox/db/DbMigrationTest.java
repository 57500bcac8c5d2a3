package cz.drabevex.securewinbox.db;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationState;
import org.junit.Test;

public class DbMigrationTest {

	/** Every migration, SQL or Java/Kotlin, in the order Flyway must apply them. */
	private static final List<String> VERSIONS = Arrays.asList("1", "1.1", "1.11.1", "1.14.1", "1.16.1",
			"1.16.2", "1.18.1", "1.18.4", "1.18.6", "1.22", "1.23", "1.25", "1.49", "1.67", "1.70");

	@Test
	public void freshDatabaseReachesNewestVersionWithEveryMigrationApplied() throws Exception {
		Path home = Files.createTempDirectory("swb-db");
		Flyway flyway = new Flyway();
		flyway.setLocations("classpath:cz/drabevex/securewinbox/db/sql/h2");
		flyway.setDataSource("jdbc:h2:" + home.resolve("db/passwords") + "/data", "sa", "");
		flyway.setValidateOnMigrate(false);
		flyway.migrate();

		List<String> applied = new ArrayList<>();
		for (MigrationInfo info : flyway.info().applied()) {
			assertEquals(info.getScript(), MigrationState.SUCCESS, info.getState());
			applied.add(info.getVersion().getVersion());
		}
		assertEquals(VERSIONS, applied);
		assertEquals(0, flyway.info().pending().length);
	}
}
