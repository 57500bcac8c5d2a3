/*
 * Before each test a full context starts, in which alice owns a shared group holding a shared safe
 * box. She grants bob SHARE and READ on the group only, and bob then holds the safe box key
 * through the group. The two tests take those rights away in different ways, by revoking them on
 * the group or by making the safe box private, and check that bob's key is gone. The fields carry
 * the context and boxes from setup into the tests, and @After closes the context and resets the
 * thread and home state.
 */
package cz.drabevex.securewinbox.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.DecryptedUserKeyPair;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.pojos.SafeBox;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.server.MainConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Box keys follow the rights: bob gets the rights of a shared safe box through its group, and
 * loses the safe box key when those rights go.
 */
public class PermissionKeysTest {

	private AnnotationConfigApplicationContext spring;
	private BoxService boxes;
	private PermissionService permissions;
	private AccessCode<User> aliceCode;
	private User bob;
	private SafeBox group;
	private SafeBox safeBox;

	@Before
	@SuppressWarnings("unchecked")
	public void aliceSharesAGroupWithBob() throws Exception {
		TestHome.copy();
		spring = new AnnotationConfigApplicationContext(MainConfig.class);
		boxes = spring.getBean(BoxService.class);
		permissions = spring.getBean(PermissionService.class);
		UserService users = spring.getBean(UserService.class);
		DomainService domains = spring.getBean(DomainService.class);
		PasswordManager<Integer, Integer, User> passwords = spring.getBean(PasswordManager.class);

		aliceCode = TestHome.newUser(spring, "Ops", "alice", "Alice-Code-2024");
		User alice = aliceCode.getUser();
		// bob is created directly in alice's domain rather than through TestHome.newUser.
		User newBob = users.newUser(domains.getReadOnly(alice.getDomain()));
		newBob.setUsername("bob");
		newBob.setUuid("bob-uuid");
		users.save(newBob);
		// bob's access code is set after the first save, and the user is read back so the field
		// holds the stored user rather than the object built here.
		users.setAccessCode(newBob, "Bob-Code-2024");
		bob = users.get(newBob.getId());

		group = new SafeBox("Servers", null, alice, false);
		group.setType(BoxType.SAFEBOX_GROUP);
		boxes.saveSafeBox(group, aliceCode);
		safeBox = new SafeBox("Db", null, alice, false, group, BoxType.SAFEBOX);
		boxes.saveSafeBox(safeBox, aliceCode);
		try (DecryptedUserKeyPair<User> aliceKeys = passwords.decryptUserKeyPair(aliceCode)) {
			// The grant needs alice's decrypted key pair, which is closed right after. The rights
			// go on the group, not on the safe box.
			permissions.grantPerms(bob, group, Permissions.SHARE.plus(Permissions.READ), aliceKeys);
		}
		// bob holds a key for the safe box without any grant on it, only through the group.
		assertTrue(boxes.hasKeyForBoxAndUser(safeBox.getId(), bob.getId()));
	}

	@After
	public void close() {
		spring.close();
		UserContext.clear();
		System.clearProperty("securewinbox.home");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void revokingTheGroupRightsTakesTheSafeBoxKey() throws Exception {
		PasswordManager<Integer, Integer, User> passwords = spring.getBean(PasswordManager.class);
		try (DecryptedUserKeyPair<User> aliceKeys = passwords.decryptUserKeyPair(aliceCode)) {
			// The group is reloaded before the revoke, so the revoke works on stored state.
			permissions.revokePerms(bob, boxes.loadSafeBox(group.getId()), aliceKeys);
		}
		assertFalse(boxes.hasKeyForBoxAndUser(safeBox.getId(), bob.getId()));
	}

	@Test
	public void makingTheSafeBoxPrivateTakesTheKeyBobOnlyInherited() throws Exception {
		// Same name, owner and group as before but now private. Setting the id ties the save to
		// the existing safe box.
		SafeBox changed = new SafeBox("Db", null, aliceCode.getUser(), true, group, BoxType.SAFEBOX);
		changed.setId(safeBox.getId());
		boxes.saveSafeBox(changed, aliceCode);
		// The key that bob got only through the group goes with it.
		assertFalse(boxes.hasKeyForBoxAndUser(safeBox.getId(), bob.getId()));
	}
}
