/*
 * Runs two cases against a full context and inspects the database through jOOQ. The first creates
 * a box with one record, deletes the box to the trash and destroys it, then checks that no box,
 * record, password or box key is left. The second removes a user's rights on a private group that
 * still holds a private safe box, and shows that the orphan clean-up keeps both.
 */
package cz.drabevex.securewinbox.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.pojos.SafeBox;
import cz.drabevex.securewinbox.db.schema.Tables;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.server.MainConfig;


import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Emptying the trash: destroying a deleted safe box removes it with its record, the record's
 * password and the box's key and ACL.
 */
public class BoxServiceDestroyTest {

	@Test
	public void destroyingADeletedSafeBoxRemovesItsRecordAndPassword() throws Exception {
		TestHome.copy();
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(MainConfig.class)) {
			BoxService boxes = spring.getBean(BoxService.class);
			// A DSLContext over the context's jOOQ configuration, used to count rows directly.
			DSLContext db = DSL.using(spring.getBean("configuration", org.jooq.Configuration.class));

			AccessCode<User> code = TestHome.newUser(spring, "Ops", "bob", "Acc-Code-2024");
			User user = code.getUser();

			SafeBox safeBox = new SafeBox("Old", null, user, false);
			boxes.saveSafeBox(safeBox, code);
			SafeAccount record = new SafeAccount("root@old", safeBox.getId(), user.getId());
			spring.getBean(AccountService.class).createAccount(record, "s3cret-Pw", code);
			// Password rows are keyed by the record's id, which is also a box id, so BOX_ID is
			// matched against the record.
			assertEquals(1, db.fetchCount(Tables.PASSWORDS, Tables.PASSWORDS.BOX_ID.eq(record.getId())));

			// The box goes to the trash with delete first, and destroy then runs on the deleted
			// box.
			boxes.delete(safeBox.getId(), user);
			boxes.destroy(safeBox.getId());

			assertNull(boxes.get(safeBox.getId()));
			// The record is looked up through the box service, just like its box.
			assertNull(boxes.get(record.getId()));
			assertEquals(0, db.fetchCount(Tables.PASSWORDS, Tables.PASSWORDS.BOX_ID.eq(record.getId())));
			// No key row remains for the destroyed box.
			assertEquals(0, db.fetchCount(Tables.BOX_KEYS, Tables.BOX_KEYS.BOX_ID.eq(safeBox.getId())));
		} finally {
			UserContext.clear();
			System.clearProperty("securewinbox.home");
		}
	}

	@Test
	public void orphanCleanUpKeepsAPrivateGroupWithoutRightsThatStillHoldsASafeBox() throws Exception {
		TestHome.copy();
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(MainConfig.class)) {
			BoxService boxes = spring.getBean(BoxService.class);
			AccessCode<User> code = TestHome.newUser(spring, "Ops", "bob", "Acc-Code-2024");
			User user = code.getUser();

			// Both the group and the safe box are private, and the type setter makes the first one
			// a group before it is saved.
			SafeBox group = new SafeBox("Mine", null, user, true);
			group.setType(BoxType.SAFEBOX_GROUP);
			boxes.saveSafeBox(group, code);
			SafeBox safeBox = new SafeBox("Keys", null, user, true, group, BoxType.SAFEBOX);
			boxes.saveSafeBox(safeBox, code);
			// The owner loses all rights on the group, which is left with no rights while still
			// holding the safe box.
			spring.getBean(PermissionService.class).deletePerms(user, group);

			boxes.deleteOrphanedBoxes();

			// Neither the group nor the box inside it is removed.
			assertNotNull(boxes.get(group.getId()));
			assertNotNull(boxes.get(safeBox.getId()));
		} finally {
			UserContext.clear();
			System.clearProperty("securewinbox.home");
		}
	}
}
