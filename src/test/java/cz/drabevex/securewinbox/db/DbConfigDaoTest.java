/*
 * Boots one Spring context with DbConfig over a fresh temporary home, then checks that all
 * migrations were applied, that the user and box DAOs round-trip rows, and that
 * Transaction.transaction undoes its writes when the work throws or the commit is refused. The
 * context, and so the database, sits in static fields shared by every test of the class, so rows
 * written by one test remain for the next. Each test therefore uses its own usernames, and only
 * the DAO test inserts boxes, so its check that no root box exists yet holds in whatever order the
 * tests run.
 */
package cz.drabevex.securewinbox.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.securewinbox.db.dao.BoxDAO;
import cz.drabevex.securewinbox.db.dao.UserDAO;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.spring.DbConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationState;
import org.jooq.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.datasource.DelegatingDataSource;

public class DbConfigDaoTest {

	/** Every migration, SQL or Java/Kotlin, in the order Flyway must apply them. */
	private static final List<String> VERSIONS = Arrays.asList("1", "1.1", "1.11.1", "1.14.1", "1.16.1",
			"1.16.2", "1.18.1", "1.18.4", "1.18.6", "1.22", "1.23", "1.25", "1.49", "1.67", "1.70");

	/**
	 * Temporary application home; the H2 database lives under its DbConfig.DB_DIR subdirectory.
	 */
	private static Path home;
	private static AnnotationConfigApplicationContext spring;

	@BeforeClass
	public static void openFreshDatabase() throws Exception {
		home = Files.createTempDirectory("swb-home");
		spring = new AnnotationConfigApplicationContext();
		// The provider is registered before DbConfig so that DbConfig's beans resolve their paths
		// under the temporary home, as the migration test's JDBC URL assumes.
		spring.registerBean(FilePathProvider.class, () -> new BasicFilePathProvider(home.toString()));
		spring.register(DbConfig.class);
		// The migration test runs no migration itself, so creating DbConfig's beans here is what
		// has to bring the new database to its newest version.
		spring.refresh();
	}

	@AfterClass
	public static void close() {
		spring.close();
	}

	@Test
	public void freshDatabaseReachesNewestVersionWithEveryMigrationApplied() {
		// This second Flyway only reads the schema history of the database the context created; it
		// never calls migrate.
		Flyway flyway = new Flyway();
		flyway.setLocations("classpath:cz/drabevex/securewinbox/db/sql/h2");
		// The URL must name the same file DbConfig uses; H2 would otherwise open a new empty
		// database, and the applied list would come back empty.
		flyway.setDataSource("jdbc:h2:" + home.resolve(DbConfig.DB_DIR) + "/data", "sa", "");
		List<String> applied = new ArrayList<>();
		for (MigrationInfo info : flyway.info().applied()) {
			// The script name is the failure message, so a failed migration is named in the
			// report.
			assertEquals(info.getScript(), MigrationState.SUCCESS, info.getState());
			applied.add(info.getVersion().getVersion());
		}
		assertEquals(VERSIONS, applied);
		// No pending entries means no migration in the location is newer than the recorded
		// history.
		assertEquals(0, flyway.info().pending().length);
	}

	@Test
	public void daosStoreAndReadBackUserAndBox() {
		Configuration configuration = spring.getBean(Configuration.class);
		UserDAO userDAO = new UserDAO(configuration);
		BoxDAO boxDAO = new BoxDAO(configuration);

		User user = userDAO.newUser(null, "alice", "uuid-1", "cn=alice");
		// insert writes the generated id back into the pojo, which the select below relies on.
		userDAO.insert(user);
		assertNotNull(user.getId());
		User readUser = userDAO.selectOne(user.getId());
		assertEquals("alice", readUser.getUsername());
		assertEquals("cn=alice", readUser.getDn());
		// Neither value is passed to newUser, so they come from its defaults or from the table's
		// column defaults.
		assertEquals(Integer.valueOf(22), readUser.getBoxAcl());
		assertTrue(readUser.getEnabled());

		// The root is a box inserted without a parent id; once it exists, hasRootBox turns true
		// and selectRootBoxId returns its id.
		assertFalse(boxDAO.hasRootBox());
		Box root = new Box();
		root.setName("root");
		root.setOwnerUserId(user.getId());
		root.setDeleted(false);
		root.setPrivateBox(false);
		root.setType(BoxType.SAFEBOX_GROUP);
		boxDAO.insert(root);
		assertTrue(boxDAO.hasRootBox());
		assertEquals(root.getId(), Integer.valueOf(boxDAO.selectRootBoxId()));

		// The created timestamp is not passed here, so the non-null value read back is filled in
		// by newBox or by the database.
		Box box = boxDAO.newBox("mail", "", user.getId(), true, root.getId(), BoxType.SAFEBOX);
		boxDAO.insert(box);
		Box readBox = boxDAO.selectOne(box.getId());
		assertEquals("mail", readBox.getName());
		assertEquals(root.getId(), readBox.getParentId());
		assertEquals(BoxType.SAFEBOX, readBox.getType());
		assertTrue(readBox.getPrivateBox());
		assertNotNull(readBox.getCreated());
	}

	@Test
	public void failedTransactionRollsBackWhatItsDaosWrote() {
		Configuration configuration = spring.getBean(Configuration.class);
		UserDAO userDAO = new UserDAO(configuration);
		try {
			// The cast picks the Call overload; the lambda inserts and then throws, and the
			// transaction must hand that failure on as a TransactionException.
			Transaction.transaction(configuration, (Transaction.Call<Void>) () -> {
				userDAO.insert(userDAO.newUser(null, "bob", null, null));
				throw new IllegalStateException("abort");
			});
			// Reached only if transaction returns normally; an AssertionError is not a
			// TransactionException, so it escapes the catch below and fails the test.
			throw new AssertionError("the failure must reach the caller");
		} catch (TransactionException expected) {
		}
		// Read through the same configuration after the rollback; an empty result shows the insert
		// was undone.
		assertTrue(userDAO.select(cz.drabevex.securewinbox.db.schema.Tables.USERS.USERNAME.eq("bob")).isEmpty());
	}

	@Test
	public void commitThatTheDatabaseRefusesReachesTheCaller() {
		Configuration configuration = spring.getBean(Configuration.class);
		DataSource dataSource = spring.getBean(DataSource.class);
		// Every connection of this data source fails its commit with an SQLException.
		DataSource refusingCommit = new DelegatingDataSource(dataSource) {
			@Override
			public Connection getConnection() throws SQLException {
				Connection connection = super.getConnection();
				// A JDK dynamic proxy: commit throws, and every other Connection method goes to
				// the real connection.
				return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
						(proxy, method, args) -> {
							if (method.getName().equals("commit")) {
								throw new SQLException("commit failed");
							}
							try {
								return method.invoke(connection, args);
							} catch (InvocationTargetException e) {
								// Unwraps the reflective wrapper so callers see the connection's
								// own SQLException, not an InvocationTargetException.
								throw e.getCause();
							}
						});
			}
		};
		// derive leaves the shared configuration untouched, so only this DAO and this transaction
		// draw connections from the refusing data source.
		Configuration refusing = configuration.derive(new TransactionAwareConnectionProvider(refusingCommit));
		UserDAO userDAO = new UserDAO(refusing);
		try {
			Transaction.transaction(refusing, (Transaction.Call<Void>) () -> {
				userDAO.insert(userDAO.newUser(null, "carol", null, null));
				return null;
			});
			throw new AssertionError("the failed commit must reach the caller");
		} catch (TransactionException expected) {
		}
		// Checked through the unaltered configuration, so the result shows the row was not kept
		// when its commit failed.
		assertTrue(new UserDAO(configuration).select(cz.drabevex.securewinbox.db.schema.Tables.USERS.USERNAME.eq("carol")).isEmpty());
	}
}
