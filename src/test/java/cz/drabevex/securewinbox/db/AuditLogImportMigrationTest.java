/*
 * Builds a fresh database through DbConfig under a temporary home and adds two users in the System
 * domain and a box under a root group box. It then writes "GET PASSWORD" audit records by both
 * users for that box, where bob already has box metadata. Running the V1_18_1 migration on a raw
 * connection must give alice an accessed metadata record with visit count 1 and leave bob's visit
 * count at 5.
 */
package cz.drabevex.securewinbox.db;

import static cz.drabevex.securewinbox.db.schema.Tables.AUDIT_RECORDS;
import static cz.drabevex.securewinbox.db.schema.Tables.BOX_META;
import static cz.drabevex.securewinbox.db.schema.Tables.DOMAINS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.securewinbox.db.dao.BoxDAO;
import cz.drabevex.securewinbox.db.dao.UserDAO;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxMetaRecord;
import cz.drabevex.securewinbox.db.sql.h2.V1_18_1__Import_Audit_Logs;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.spring.DbConfig;
import cz.drabevex.securewinbox.utils.DateUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import javax.sql.DataSource;

import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** The V1_18_1 upgrade step on a fresh database: audit records of password reads become access metadata. */
public class AuditLogImportMigrationTest {

	@Test
	public void passwordReadsInTheAuditDatabaseBecomeAccessMetadataOfTheirBoxes() throws Exception {
		Path home = Files.createTempDirectory("swb-home");
		// The context holds only the file path provider and DbConfig, so the database is created
		// under the empty temporary home.
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext()) {
			spring.registerBean(FilePathProvider.class, () -> new BasicFilePathProvider(home.toString()));
			spring.register(DbConfig.class);
			spring.refresh();
			Configuration configuration = spring.getBean(Configuration.class);
			DSLContext db = DSL.using(configuration);
			UserDAO userDAO = new UserDAO(configuration);
			// Looks up the id of the System domain, which the fresh database already contains.
			Integer system = db.select(DOMAINS.ID).from(DOMAINS).where(DOMAINS.NAME.eq("System")).fetchOne().value1();
			// The new users are assigned to the System domain before they are inserted.
			User alice = userDAO.newUser(null, "alice", null, null);
			alice.setDomain(system);
			userDAO.insert(alice);
			User bob = userDAO.newUser(null, "bob", null, null);
			bob.setDomain(system);
			userDAO.insert(bob);

			BoxDAO boxDAO = new BoxDAO(configuration);
			// A non-private group box owned by alice, the parent of the mail box.
			Box root = new Box();
			root.setName("root");
			root.setOwnerUserId(alice.getId());
			root.setDeleted(false);
			root.setPrivateBox(false);
			root.setType(BoxType.SAFEBOX_GROUP);
			boxDAO.insert(root);
			Box mail = boxDAO.newBox("mail", "", alice.getId(), false, root.getId(), BoxType.SAFEBOX);
			boxDAO.insert(mail);

			// bob has visited the box before; alice has only read its password
			db.insertInto(BOX_META).set(BOX_META.BOX_ID, mail.getId()).set(BOX_META.USER_ID, bob.getId())
					.set(BOX_META.LAST_VISIT, DateUtil.timestamp()).set(BOX_META.VISIT_COUNT, 5).execute();
			for (String username : new String[] { "System\\alice", "System\\bob" }) {
				db.insertInto(AUDIT_RECORDS).set(AUDIT_RECORDS.TIMESTAMP, DateUtil.timestamp()).set(AUDIT_RECORDS.SOURCE, "SAFE")
						.set(AUDIT_RECORDS.CLIENT, "WEB").set(AUDIT_RECORDS.USERNAME, username).set(AUDIT_RECORDS.ACTION, "GET PASSWORD")
						.set(AUDIT_RECORDS.DESCRIPTION, "").set(AUDIT_RECORDS.BOX_ID, mail.getId()).execute();
			}

			try (Connection connection = spring.getBean(DataSource.class).getConnection()) {
				// The migration runs on a connection of its own, outside the jOOQ configuration.
				new V1_18_1__Import_Audit_Logs().migrate(connection);
			}

			BoxMetaRecord aliceMeta = db.selectFrom(BOX_META).where(BOX_META.BOX_ID.eq(mail.getId()), BOX_META.USER_ID.eq(alice.getId())).fetchOne();
			// Alice's single password read creates her metadata record, marked accessed, with a
			// visit count of 1.
			assertTrue(aliceMeta != null && aliceMeta.getAccessed());
			assertEquals(Integer.valueOf(1), aliceMeta.getVisitCount());
			// Bob's existing count of 5 is kept; his password read does not add to it.
			assertEquals(Integer.valueOf(5), db.select(BOX_META.VISIT_COUNT).from(BOX_META)
					.where(BOX_META.BOX_ID.eq(mail.getId()), BOX_META.USER_ID.eq(bob.getId())).fetchOne().value1());
		}
	}
}
