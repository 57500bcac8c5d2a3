/*
 * Creates a user and a safe box in a full application context and tries to create a record with a
 * wrong access code. It then creates the same record with the right code. Counting the box's
 * records afterwards shows the refused attempt left nothing behind that would block or double the
 * second one.
 */
package cz.drabevex.securewinbox.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.pojos.SafeBox;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.MainConfig;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A record whose password cannot be set is not created, so it can be created again.
 */
public class AccountServiceCreateTest {

	@Test
	public void aRecordRefusedForAWrongAccessCodeCanBeCreatedAgain() throws Exception {
		TestHome.copy();
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(MainConfig.class)) {
			BoxService boxes = spring.getBean(BoxService.class);
			AccountService accounts = spring.getBean(AccountService.class);
			AccessCode<User> code = TestHome.newUser(spring, "Ops", "bob", "Acc-Code-2024");
			User user = code.getUser();
			SafeBox safeBox = new SafeBox("Servers", null, user, false);
			boxes.saveSafeBox(safeBox, code);

			// Any exception counts as the refusal, because the catch does not pin its type.
			try {
				accounts.createAccount(new SafeAccount("root@db1", safeBox.getId(), user.getId()), "s3cret-Pw",
						new AccessCode<>(user, "wrong"));
				fail("a record was created with a wrong access code");
			} catch (Exception expected) {
			}
			// A new object with the same name, box and owner as the refused one.
			SafeAccount record = new SafeAccount("root@db1", safeBox.getId(), user.getId());
			accounts.createAccount(record, "s3cret-Pw", code);

			// Exactly one record exists, so the refused attempt left no row behind.
			assertEquals(1, accounts.listBySafeBox(safeBox.getId()).size());
		} finally {
			UserContext.clear();
			System.clearProperty("securewinbox.home");
		}
	}
}
