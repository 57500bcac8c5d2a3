/*
 * Runs Main's database features end to end on copies of the shipped home: a JSON export imported
 * by JsonImportTask inside the ImportConfig context, and a dump made with --dumpdb that is
 * restored into a new copy with --recoverdb. Contexts are opened in try-with-resources so each
 * closes, releasing the database, before Main or the next context opens it. The import test first
 * makes a real key pair with the program's password manager, so the exported user carries keys the
 * importer can accept, then follows each imported row through the box tree by name.
 */
package cz.drabevex.securewinbox.db;

import static cz.drabevex.securewinbox.db.schema.Tables.ACCOUNTS;
import static cz.drabevex.securewinbox.db.schema.Tables.ACLS;
import static cz.drabevex.securewinbox.db.schema.Tables.BOXES;
import static cz.drabevex.securewinbox.db.schema.Tables.BOX_KEYS;
import static cz.drabevex.securewinbox.db.schema.Tables.BOX_TAGS;
import static cz.drabevex.securewinbox.db.schema.Tables.PASSWORDS;
import static cz.drabevex.securewinbox.db.schema.Tables.TAGS;
import static cz.drabevex.securewinbox.db.schema.Tables.USERS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.db.dao.UserDAO;
import cz.drabevex.securewinbox.db.pojos.SafeUser;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxesRecord;
import cz.drabevex.securewinbox.db.tasks.JsonImportTask;
import cz.drabevex.securewinbox.server.ImportConfig;
import cz.drabevex.securewinbox.server.Main;
import cz.drabevex.securewinbox.services.BoxService;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.UserService;
import cz.drabevex.securewinbox.spring.BaseConfig;
import cz.drabevex.securewinbox.spring.DbConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** Main's database options on a copy of the shipped home: the JSON import as ImportConfig wires it, dump and recover. */
public class DbImportDumpTest {

	@After
	public void clearHome() {
		// The property points Spring at a copied home; clearing it keeps later tests from starting
		// on this test's copy.
		System.clearProperty("securewinbox.home");
	}

	@Test
	public void jsonExportImportsUsersBoxesAndRecords() throws Exception {
		Path home = TestHome.copy();
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(ImportConfig.class)) {
			// a key pair under a real access code, made by the program's own password manager
			UserService users = spring.getBean(UserService.class);
			// The domain is set to the system domain before the first save.
			User keys = new SafeUser("keys", null, null);
			keys.setDomain(spring.getBean(DomainService.class).getSystemDomainId());
			users.save(keys);
			@SuppressWarnings("unchecked")
			PasswordManager<Integer, Integer, User> passwordManager = spring.getBean(PasswordManager.class);
			passwordManager.createUserKeyPair(new AccessCode<>(keys, "code-4711"));
			// The key pair is written to the stored user, so the user is reloaded to read the keys
			// that go into the JSON.
			keys = users.get(keys.getId());

			// The export's own id 7 stands for the user throughout: it is the owner of both boxes,
			// the user of the password, key and ACL. Its tree is a group box holding one box that
			// holds one account with three tags, one of them repeated.
			String json = "{\"users\":[{\"id\":7,\"dn\":\"cn=alice,o=test\",\"uuid\":\"a1\",\"username\":\"alice\","
					+ "\"swbAdmin\":false,\"safeboxAdmin\":false,\"publicKey\":\"" + keys.getPublicKey()
					+ "\",\"privateKey\":\"" + keys.getPrivateKey() + "\"}],"
					+ "\"boxes\":[{\"attributes\":{\"name\":\"Team\",\"privateBox\":false,\"type\":\"SAFEBOX_GROUP\","
					+ "\"passwordPattern\":\"\",\"ownerUserId\":7,\"deleted\":false},"
					+ "\"boxes\":[{\"attributes\":{\"name\":\"Mail\",\"privateBox\":false,\"type\":\"SAFEBOX\","
					+ "\"passwordPattern\":\"\",\"ownerUserId\":7,\"deleted\":false},"
					+ "\"accounts\":[{\"attributes\":{\"name\":\"smtp\",\"type\":\"ACCOUNT\",\"passwordPattern\":\"\","
					+ "\"description\":\"relay\",\"note\":\"n\",\"serverAddress\":\"mail.test\",\"login\":\"postmaster\",\"deleted\":false},"
					+ "\"tags\":[\"mail\",\"relay\",\"mail\"],"
					+ "\"passwords\":[{\"created\":\"2012-03-04T05:06:07.000+0000\",\"userId\":7,\"password\":\"c2VjcmV0\"}]}],"
					+ "\"keys\":[{\"userId\":7,\"key\":\"a2V5\"}],\"acls\":[{\"userId\":7,\"rights\":7}]}],\"acls\":[]}]}";
			Path export = home.resolve("export.json");
			Files.write(export, json.getBytes(StandardCharsets.UTF_8));
			// importJson takes the export's path as a string and writes straight into the
			// context's database.
			spring.getBean(JsonImportTask.class).importJson(export.toString());

			DSLContext db = DSL.using(spring.getBean(Configuration.class));
			User alice = users.getByUsername(null, "alice");
			assertNotNull(alice);
			assertEquals(keys.getPublicKey(), alice.getPublicKey());
			BoxesRecord team = db.selectFrom(BOXES).where(BOXES.NAME.eq("Team")).fetchOne();
			// The export's top-level box has no parent in the JSON; the importer hangs it under
			// the existing root box.
			assertEquals(Integer.valueOf(spring.getBean(BoxService.class).getRootBoxId()), team.getParentId());
			BoxesRecord mail = db.selectFrom(BOXES).where(BOXES.NAME.eq("Mail")).fetchOne();
			assertEquals(team.getId(), mail.getParentId());
			// The owner is the imported user's new id, not the 7 from the export, so the importer
			// maps exported user ids to new ones.
			assertEquals(alice.getId(), mail.getOwnerUserId());
			assertEquals("a2V5", db.select(BOX_KEYS.KEY).from(BOX_KEYS)
					.where(BOX_KEYS.BOX_ID.eq(mail.getId()), BOX_KEYS.USER_ID.eq(alice.getId())).fetchOne().value1());
			assertEquals(Integer.valueOf(7), db.select(ACLS.RIGHTS).from(ACLS)
					.where(ACLS.BOX_ID.eq(mail.getId()), ACLS.USER_ID.eq(alice.getId())).fetchOne().value1());

			BoxesRecord smtp = db.selectFrom(BOXES).where(BOXES.NAME.eq("smtp")).fetchOne();
			assertEquals(mail.getId(), smtp.getParentId());
			assertEquals("postmaster", db.select(ACCOUNTS.LOGIN).from(ACCOUNTS).where(ACCOUNTS.ID.eq(smtp.getId())).fetchOne().value1());
			// The password row records the username of the user the export gave as its userId.
			assertEquals("alice", db.select(PASSWORDS.USERNAME).from(PASSWORDS)
					.where(PASSWORDS.BOX_ID.eq(smtp.getId()), PASSWORDS.PASSWORD.eq("c2VjcmV0")).fetchOne().value1());
			// Three tags with one name repeated give two links, so a repeated tag name is linked
			// to the account only once.
			assertEquals(2, db.select(TAGS.NAME).from(BOX_TAGS).join(TAGS).on(TAGS.ID.eq(BOX_TAGS.TAG_ID))
					.where(BOX_TAGS.BOX_ID.eq(smtp.getId())).fetch().size());
		}
	}

	@Test
	public void dumpRestoresIntoAnEmptyDatabase() throws Exception {
		TestHome.copy();
		// Only the base and database configuration are started, just enough to insert a marker
		// user before the dump.
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(BaseConfig.class, DbConfig.class)) {
			UserDAO userDAO = new UserDAO(spring.getBean(Configuration.class));
			userDAO.insert(userDAO.newUser(null, "marker", "uuid-m", "cn=marker"));
		}
		// The dump's file name contains an apostrophe, so Main receives a path with a quote
		// character in it.
		Path dump = Files.createTempDirectory("swb-dump").resolve("it's.zip");
		Main.main(new String[] {"--dumpdb", dump.toString()});
		assertTrue(Files.size(dump) > 0);

		// The home is copied again before recovering, so the marker read afterwards can only come
		// from the dump.
		TestHome.copy();
		Main.main(new String[] {"--recoverdb", dump.toString()});
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(BaseConfig.class, DbConfig.class)) {
			User marker = new UserDAO(spring.getBean(Configuration.class)).select(USERS.USERNAME.eq("marker")).get(0);
			assertEquals("cn=marker", marker.getDn());
		}
	}
}
