/*
 * Holds one process-wide set of password-safe services and builds them in init, which must run
 * before the getters return anything but null. init opens the Berkeley DB store with class and
 * field mutations and upgrades its data. It then creates the Lucene index service and the services
 * that share the ModelAccessor, and sets up a BouncyCastle crypto service. That service is wired
 * with the account, user and safe-box services into the password manager, and the ACL service is
 * built on top of all of them. close releases the store and the index.
 */
package cz.drabevex.safe.service;

import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.evolve.Deleter;
import com.sleepycat.persist.evolve.Mutations;
import com.sleepycat.persist.evolve.Renamer;

import cz.drabevex.passwords.manager.CryptoServiceImpl;
import cz.drabevex.passwords.manager.DefaultPasswordManager;
import cz.drabevex.passwords.manager.SecretKeySpecFactory;
import cz.drabevex.safe.berkleydb.BerkleyDataStore;
import cz.drabevex.safe.model.Account;
import cz.drabevex.safe.model.ModelAccessor;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.safe.model.SafeBoxKey;
import cz.drabevex.safe.model.User;
import cz.drabevex.securewinbox.server.SecureWinboxServiceLocator;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeServiceLocator {

	/**
	 * Created eagerly when the class loads; the private constructor leaves every service null
	 * until init is called.
	 */
	private static final SafeServiceLocator globalInstance = new SafeServiceLocator();

	private static final Logger log = LoggerFactory.getLogger(SafeServiceLocator.class);

	private static final byte[] SALT = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

	BerkleyDataStore ds;

	ModelAccessor dao;

	IndexService indexService;

	TagService tagService;

	AccountService accountService;

	UserService userService;

	SafeBoxService safeBoxService;

	ACLService aclService;

	DefaultPasswordManager<Long, Long, User> passwordManager;

	public static SafeServiceLocator getInstance() {
		return globalInstance;
	}

	private SafeServiceLocator() {
	}

	public void init(String dbPath) throws Exception {
		// Mutations let records written under older class and field names load under the current
		// ones, for example the old Group class read as SafeBox from its version 2.
		Mutations mutations = new Mutations();
		mutations.addRenamer(new Renamer("cz.drabevex.safe.model.Group", 2, SafeBox.class.getName()));
		mutations.addRenamer(new Renamer("cz.drabevex.safe.model.GroupMembership", 0, "groupId", "safeBoxId"));
		mutations.addRenamer(new Renamer("cz.drabevex.safe.model.GroupMembership", 0, "groupKey", "key"));
		mutations.addRenamer(new Renamer("cz.drabevex.safe.model.GroupMembership", 0, SafeBoxKey.class.getName()));
		mutations.addRenamer(new Renamer(SafeBox.class.getName(), 4, "parentGroupId", "parentId"));
		mutations.addRenamer(new Renamer(Account.class.getName(), 1, "parentGroup", "parentBox"));
		mutations.addRenamer(new Renamer(Account.class.getName(), 1, "parentGroupCurrentNameIndex", "parentBoxCurrentNameIndex"));
		// Drops the certFileName field from stored Account records of version 3 instead of failing
		// on it.
		mutations.addDeleter(new Deleter(Account.class.getName(), 3, "certFileName"));
		ds = new BerkleyDataStore(dbPath, mutations);

		EntityStore store = ds.getEntityStore("passwords");

		dao = new ModelAccessor(store, ds);

		// The upgrade runs on the raw store before any service is built, so services only ever see
		// upgraded data.
		DBUpgradeService dbUpgradeService = new DBUpgradeService(dao);
		dbUpgradeService.upgrade();

		// Checked before IndexService is constructed, so the decision reflects whether the index
		// directory existed at startup.
		boolean reindex = !new File(dbPath + ".lucene").exists();

		indexService = new IndexService(dbPath + ".lucene");
		tagService = new TagService(dao);
		safeBoxService = new SafeBoxService(dao, indexService);
		accountService = new AccountService(dao, tagService, indexService, safeBoxService);
		userService = new UserService(dao, safeBoxService);

		Provider provider = new BouncyCastleProvider();
		// Group keys come from a 128-bit AES KeyGenerator, and user protection keys are derived
		// with the PBE algorithm using the salt and 1000 iterations set below.
		CryptoServiceImpl cryptoService = new CryptoServiceImpl(provider, SecureRandom.getInstance("SHA1PRNG"));
		String keyAlg = "PBEWITHSHAAND128BITAES-CBC-BC";
		cryptoService.setGroupKeyAlgorithm(keyAlg);
		cryptoService.setGroupKeyGeneratorAlgorithm("AES");
		KeyGenerator keyGen = KeyGenerator.getInstance("AES", provider);
		keyGen.init(128);
		cryptoService.setKeyGenerator(keyGen);
		cryptoService.setProtectionKeyAlgorithm("PBEWITHSHAAND128BITAES-CBC-BC");
		cryptoService.setKeyLength(128);
		cryptoService.setSalt(SALT);
		cryptoService.setIterationCount(1000);
		SecretKeySpecFactory secretKeySpecFactory = new AESSecretKeySpecFactory();
		cryptoService.setSecretKeySpecFactory(secretKeySpecFactory);
		cryptoService.init();

		passwordManager = new DefaultPasswordManager<>();
		passwordManager.setCryptoService(cryptoService);
		passwordManager.setPasswordRepository(accountService);
		passwordManager.setUserRepository(userService);
		// The password manager stores secrets through accountService, key pairs through
		// userService and group keys through safeBoxService.
		passwordManager.setGroupRepository(safeBoxService);

		// Built last because it needs the password manager.
		aclService = new ACLService(dao, safeBoxService, userService, passwordManager);

		// Reindexing starts only after every service exists, since the worker thread uses
		// safeBoxService and accountService.
		if (reindex) {
			reindexSafe();
		}
	}

	protected void reindexSafe() {
		log.info("starting password safe indexing");
		// Runs on a separate thread, so init returns before indexing ends; groups are indexed
		// before accounts, and an IOException stops the run and is only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					safeBoxService.reindexGroups();
					accountService.reindexAccounts();
					log.info("password safe indexing done");
				} catch (IOException e) {
					log.error("password safe indexing failed", e);
				}
			}
		}).start();
	}

	/**
	 * Turns a hex string into a raw AES key; 32 hex characters decode to 16 bytes, a 128-bit key.
	 */
	private static class AESSecretKeySpecFactory extends SecretKeySpecFactory {

		AESSecretKeySpecFactory() {
			super("AES");
		}

		public KeySpec createKeySpec(String keySource) throws InvalidKeyException {
			byte[] keyBytes = Hex.decode(keySource);

			KeySpec ret = new SecretKeySpec(keyBytes, "AES");
			return ret;
		}

		public SecretKey createSecretKey(String keySource) throws InvalidKeyException, InvalidKeySpecException {
			byte[] keyBytes = Hex.decode(keySource);
			return new SecretKeySpec(keyBytes, "AES");
		}
	}

	public BerkleyDataStore getDatastore() {
		return ds;
	}

	public ModelAccessor getDao() {
		return dao;
	}

	public AccountService getAccountService() {
		return accountService;
	}

	public UserService getUserService() {
		return userService;
	}

	public SafeBoxService getSafeBoxService() {
		return safeBoxService;
	}

	public ACLService getAclService() {
		return aclService;
	}

	public DefaultPasswordManager<Long, Long, User> getPasswordManager() {
		return passwordManager;
	}

	public TagService getTagService() {
		return tagService;
	}

	public IndexService getIndexService() {
		return indexService;
	}

	/**
	 * Closes the store and clears the services built on it, then closes the index; the null checks
	 * make a second call do nothing.
	 */
	public void close() throws Exception {
		if (ds != null) {
			ds.close();
			ds = null;
			dao = null;
			tagService = null;
			accountService = null;
			userService = null;
			safeBoxService = null;
			aclService = null;
		}
		if (indexService != null) {
			indexService.close();
			indexService = null;
		}
	}

	/**
	 * Returns the server's edition flag, and true when a NullPointerException is thrown while
	 * reaching the server.
	 */
	public boolean isEnterpriseEdition() {
		try {
			return SecureWinboxServiceLocator.getInstance().getServer().isEnterpriseEdition();
		} catch (NullPointerException e) {
			return true;
		}
	}
}
