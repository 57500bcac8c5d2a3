/*
 * Checks the password manager built by the Spring configuration against in-memory repositories. It
 * covers box keys shared between users, passwords stored encrypted, access-code checks, and a
 * white box whose key is split among officers and opened only with all three of their codes. One
 * Repos instance is registered as a singleton, so the configuration can autowire it for each
 * repository role it implements. The tests then read its maps to see what the manager stored. The
 * context is built once for the class and closed after it, so both tests share the same Repos
 * state.
 */
package cz.drabevex.passwords.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.tiemens.secretshare.engine.SecretShare;
import com.tiemens.secretshare.exceptions.SecretShareException;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.BoxKey;
import cz.drabevex.passwords.core.BoxKeyRepository;
import cz.drabevex.passwords.core.EncryptedUserKeyPair;
import cz.drabevex.passwords.core.PasswordRepository;
import cz.drabevex.passwords.core.UserKeyPairRepository;
import cz.drabevex.passwords.core.WhiteAdminRepository;
import cz.drabevex.passwords.core.ex.InvalidAccessCodeException;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.services.AuditService;
import cz.drabevex.securewinbox.spring.PasswordManagerBeansConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The manager as PasswordManagerBeansConfig makes it, its repositories autowired from small
 * in-memory ones.
 */
public class DefaultPasswordManagerTest {
	private static AnnotationConfigApplicationContext context;
	private static PasswordManager<Integer, Integer, User> manager;
	private static Repos repos;

	@BeforeClass
	@SuppressWarnings("unchecked")
	public static void setUp() {
		context = new AnnotationConfigApplicationContext();
		repos = new Repos();
		context.getBeanFactory().registerSingleton("repos", repos);
		// Registered directly so the configuration finds an AuditService bean without building one
		// itself.
		context.getBeanFactory().registerSingleton("auditService", new AuditService(null, null));
		context.register(PasswordManagerBeansConfig.class);
		// refresh creates the beans, so both singletons have to be registered before this call.
		context.refresh();
		manager = context.getBean(PasswordManager.class);
	}

	@AfterClass
	public static void tearDown() {
		context.close();
	}

	/**
	 * Makes a fresh User and a key pair protected by the given code, which the manager saves
	 * through saveKeyPair.
	 */
	private static User user(String code) {
		User user = new User();
		manager.createUserKeyPair(new AccessCode<>(user, code));
		return user;
	}

	@Test
	public void boxKeySharedToAUserEncryptsAndDecryptsPasswordsAndNeedsTheRightAccessCode() {
		User alice = user("alice-code");
		User bob = user("bob-code");
		// Box 1 lists both users as shared, and the test shows that creating the box key this way
		// lets bob load it with his own code.
		repos.shared.put(1, Arrays.asList(alice, bob));
		manager.createSafeBoxKey(1, new AccessCode<>(alice, "alice-code"));

		try (DecryptedBoxKey<Integer, User> bobsKey = manager.loadBoxKey(1, new AccessCode<>(bob, "bob-code"))) {
			// This is the only setPassword call in the class, so the ciphertext lands at index 0
			// of passwords and lastPassword maps account 7 to it.
			manager.setPassword(7, "s3cret", bobsKey);
		}
		// The stored text differs from the clear text, so it was encrypted before saving.
		assertNotEquals("s3cret", repos.passwords.get(0));
		try (DecryptedBoxKey<Integer, User> alicesKey = manager.loadBoxKey(1, new AccessCode<>(alice, "alice-code"))) {
			// Alice reads what bob wrote: account 7 leads through lastPassword to index 0.
			assertEquals("s3cret", manager.getDecryptedPassword(7, alicesKey));
		}
		try {
			// A code that is valid for alice is still refused when presented for bob.
			manager.loadBoxKey(1, new AccessCode<>(bob, "alice-code"));
			fail("a wrong access code must be refused");
		} catch (InvalidAccessCodeException expected) {
		}
	}

	@Test
	public void whiteBoxOpensForAQuorumOfOfficersOnly() {
		User owner = user("owner-code");
		List<AccessCode<User>> officers = new ArrayList<>();
		// Each officer gets its own code and is listed in repos.officers. getNewPublicInfo then
		// builds the split from officers.size() and 3, which the test treats as 3 of 3.
		for (int i = 0; i < 3; i++) {
			officers.add(new AccessCode<>(user("officer-" + i), "officer-" + i));
			repos.officers.add(officers.get(i).getUser());
		}
		// Box 100 is recorded as the owner's white box; getBoxKey in Repos handles id 100
		// specially.
		repos.whiteBoxes.put(owner, 100);
		manager.createSafeBoxKey(100, new AccessCode<>(owner, "owner-code"));
		String encrypted;
		try (DecryptedUserKeyPair<User> ownerKeys = manager.decryptUserKeyPair(new AccessCode<>(owner, "owner-code"));
				DecryptedBoxKey<Integer, User> ownersKey = manager.loadBoxKey(100, ownerKeys)) {
			// Splits the white box key among the officers; this needs the owner's decrypted pair,
			// which is still open inside the try.
			manager.createWhiteBoxAdminKeys(ownerKeys);
			encrypted = manager.encryptPassword("in the envelope", ownersKey);
		}

		try {
			// Two of three shares are rejected by the secret-sharing library, and the next check
			// confirms no unlocked key was saved.
			manager.openWhiteBox(owner, officers.subList(0, 2));
			fail("two shares of a 3-of-3 split must not open the white box");
		} catch (SecretShareException expected) {
		}
		assertEquals(null, repos.unlocked.get(owner));

		manager.openWhiteBox(owner, officers);
		// With all three codes the box opens. loadBoxKey then reaches the unlocked key through the
		// special case for box 100 in getBoxKey.
		try (DecryptedBoxKey<Integer, User> officersKey = manager.loadBoxKey(100, officers.get(0))) {
			assertEquals("in the envelope", manager.decryptPassword(encrypted, officersKey));
		}
	}

	/**
	 * Users are told apart by identity; box 100 is the white box, opened keys are handed out in
	 * its stead as BoxService does.
	 */
	static class Repos implements UserKeyPairRepository<User>, BoxKeyRepository<Integer, Integer, User>, PasswordRepository<Integer>,
			WhiteAdminRepository<Integer, User> {
		final Map<User, EncryptedUserKeyPair<User>> keyPairs = new HashMap<>();
		/**
		 * Box id to that box's keys per user. keys(box) creates the inner map on first use, so an
		 * unknown box reads as having no keys instead of failing.
		 */
		final Map<Integer, Map<User, BoxKey<Integer, User>>> boxKeys = new HashMap<>();
		/**
		 * Which users each box is shared with; the test fills it before creating a box key.
		 */
		final Map<Integer, List<User>> shared = new HashMap<>();
		final List<String> passwords = new ArrayList<>();
		/**
		 * Account id to the index in passwords of that account's latest password.
		 */
		final Map<Integer, Integer> lastPassword = new HashMap<>();
		final List<User> officers = new ArrayList<>();
		final Map<User, Integer> whiteBoxes = new HashMap<>();
		/**
		 * Opened white box keys by white box owner; after a failed open the test checks that no
		 * entry exists.
		 */
		final Map<User, BoxKey<Integer, User>> unlocked = new HashMap<>();
		/**
		 * Set by setNewPublicInfo when the manager splits a key, and read back by getPublicInfo.
		 */
		SecretShare.PublicInfo publicInfo;

		public EncryptedUserKeyPair<User> getKeyPair(User user) { return keyPairs.get(user); }
		public void saveKeyPair(EncryptedUserKeyPair<User> keyPair) { keyPairs.put(keyPair.getUser(), keyPair); }

		private Map<User, BoxKey<Integer, User>> keys(Integer box) { return boxKeys.computeIfAbsent(box, b -> new HashMap<>()); }
		public BoxKey<Integer, User> getBoxKey(Integer box, User user) {
			// For box 100 an opened white box key is preferred, but only when its user is the one
			// asking (compared by identity). Otherwise the user's own stored key for the box is
			// returned.
			BoxKey<Integer, User> opened = box == 100 ? unlocked.get(getWhiteUser()) : null;
			return opened != null && opened.getUser() == user ? opened : keys(box).get(user);
		}
		/**
		 * Takes the first white box owner, which is the owner as long as whiteBoxes holds exactly
		 * one. With an empty map, next() throws NoSuchElementException.
		 */
		private User getWhiteUser() { return whiteBoxes.keySet().iterator().next(); }
		public void deleteBoxKey(Integer box, User user) { keys(box).remove(user); }
		public void saveBoxKey(BoxKey<Integer, User> key) { keys(key.getSafebox()).put(key.getUser(), key); }
		public Integer getBoxIdByAccountId(Integer account) { return null; }
		public List<User> listSharedUsers(Integer box) { return shared.getOrDefault(box, new ArrayList<>()); }
		public List<User> listUnSharedUsers(Integer box) { return new ArrayList<>(); }
		public boolean hasAnyBoxKey(Integer box) { return !keys(box).isEmpty(); }

		public Integer getLastPasswordId(Integer account) { return lastPassword.get(account); }
		public String getPassword(Integer passwordId) { return passwords.get(passwordId); }
		/**
		 * Appends the password and returns its index, so ids start at 0 and grow by one per save.
		 */
		public Integer savePassword(Integer account, String password) {
			passwords.add(password);
			lastPassword.put(account, passwords.size() - 1);
			return passwords.size() - 1;
		}

		public Integer getWhiteBox(User user) { return whiteBoxes.get(user); }
		public boolean hasValidWhiteBoxKey(User user) { return BoxKey.isValidWhiteBoxKey(getWhiteBoxKey(user)); }
		public BoxKey<Integer, User> getWhiteBoxKey(User user) { return keys(whiteBoxes.get(user)).get(user); }
		public List<User> listWhiteUsers(User user) { return new ArrayList<>(whiteBoxes.keySet()); }
		public List<User> listWhiteAdmins(User user) { return officers; }
		public List<User> listValidWhiteAdmins(User user) { return officers; }
		public SecretShare.PublicInfo getPublicInfo(User user) { return publicInfo; }
		public SecretShare.PublicInfo getNewPublicInfo(User user) {
			// Built fresh on each call from the current officer count, with 3 as the second value
			// and the library's prime for a 384-bit payload.
			return new SecretShare.PublicInfo(officers.size(), 3, SecretShare.getPrimeUsedFor384bitSecretPayload(), "white box");
		}
		public void setNewPublicInfo(User user, SecretShare.PublicInfo pubInfo) { publicInfo = pubInfo; }
		public BoxKey<Integer, User> getUnlockedWhiteBoxKey(User user, User sharingAdmin) { return unlocked.get(user); }
		public void saveUnlockedWhiteBoxKey(User user, BoxKey<Integer, User> newKey) { unlocked.put(user, newKey); }
		public void closeUnlockedWhiteBox(User user) { unlocked.remove(user); }
		/**
		 * Clears every unlocked box, not only those the given admin opened.
		 */
		public void closeUnlockedWhiteBoxesForAdmin(User admin) { unlocked.clear(); }
		public void updateWhiteBoxesStatus(User user) {}
		public void failIfOfficerNotInitialized(User user) {}
		public void checkWhiteBoxes(User user) {}
		/**
		 * Identity comparison: two User objects with equal fields still count as different users
		 * here.
		 */
		public boolean sameUser(User u1, User u2) { return u1 == u2; }
		public String whiteBoxName(User user) { return "white box"; }
		public void enableEditableWhiteBoxes(User user) {}
		public void disableEditableWhiteBoxes(User user) {}
		public boolean isEditableWhiteBoxes(User user) { return true; }
	}
}
