/*
 * In a full context, creates two safe boxes owned by one user and a record with a password in the
 * first box. It adds two attributes by different routes: one with the user's access code and one
 * with the first box's decrypted key. After the record moves to the second box, the attributes
 * read back with the access code and the password decrypts with the second box's key. A wrong
 * access code is refused.
 */
package cz.drabevex.securewinbox.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.ex.PasswordsException;
import cz.drabevex.passwords.manager.DecryptedBoxKey;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.beans.RecordAttribute;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.pojos.SafeBox;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.MainConfig;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A record's attributes, stored with their IVs (or plain), and its password follow the record to
 * another safe box, re-encrypted with that box's key.
 */
public class BoxRecordMoveTest {

	@Test
	@SuppressWarnings("unchecked")
	public void attributesAndPasswordFollowTheRecordToAnotherSafeBox() throws Exception {
		TestHome.copy();
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(MainConfig.class)) {
			BoxService boxes = spring.getBean(BoxService.class);
			AccountService accounts = spring.getBean(AccountService.class);
			AttributeService attributes = spring.getBean(AttributeService.class);
			BoxRecordService records = spring.getBean(BoxRecordService.class);
			// Fetching the generic PasswordManager bean by its raw class is why the method
			// suppresses the unchecked warning.
			PasswordManager<Integer, Integer, User> passwords = spring.getBean(PasswordManager.class);

			AccessCode<User> code = TestHome.newUser(spring, "Ops", "bob", "Bob-Code-2024");
			User user = code.getUser();

			SafeBox from = new SafeBox("Servers", null, user, false);
			boxes.saveSafeBox(from, code);
			SafeBox to = new SafeBox("Archive", null, user, false);
			boxes.saveSafeBox(to, code);
			SafeAccount record = new SafeAccount("root@db1", from.getId(), user.getId());
			accounts.createAccount(record, "s3cret-Pw", code);
			// A plain String value, saved through the access code.
			attributes.save(record, Collections.singletonMap("pin", "1234"), code);
			// The try block closes the decrypted key once the attribute is saved.
			try (DecryptedBoxKey<Integer, User> key = passwords.loadBoxKey(from.getId(), code)) {
				// A RecordAttribute with false as its first argument, saved through the already
				// decrypted key instead of the access code.
				attributes.save(record, Collections.singletonMap("color", new RecordAttribute(false, "blue")), key);
			}

			// Both the record and the target box are reloaded from the store, so the move works on
			// stored state rather than on the objects built above.
			records.move(accounts.loadAccount(record.getId()), boxes.loadSafeBox(to.getId()), code);

			SafeAccount moved = accounts.loadAccount(record.getId());
			assertEquals(to.getId(), moved.getParentId());
			Map<String, String> read = attributes.get(moved, code);
			assertEquals("1234", read.get("pin"));
			assertEquals("blue", read.get("color"));
			// The password opens with the target box's key, so it was re-encrypted for that box.
			assertEquals("s3cret-Pw", passwords.getDecryptedPassword(record.getId(), passwords.loadBoxKey(to.getId(), code)));
			try {
				// Reading needs the right code: a wrong one throws PasswordsException.
				attributes.get(moved, new AccessCode<>(code.getUser(), "wrong"));
				fail("attributes were read with a wrong access code");
			} catch (PasswordsException expected) {
			}
		} finally {
			UserContext.clear();
			System.clearProperty("securewinbox.home");
		}
	}
}
