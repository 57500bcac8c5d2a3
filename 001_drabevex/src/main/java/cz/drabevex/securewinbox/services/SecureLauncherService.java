/*
 * Hands out short-lived, single-use storage IDs for account or station login data, including the
 * decrypted password, held only in memory. storeAccount and storeStation build an AccountData and
 * pass it to storeAccountData, which files it in storedAccounts under a fresh random ID.
 * loadStoreAccount gives that data back once per ID. A removal task scheduled for each entry and a
 * periodic sweep both run on the executor, so start must run before anything is stored.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.crypto.RandomKeyGenerator;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.DecryptedBoxKey;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.api.ServerLifeCycle;
import cz.drabevex.securewinbox.beans.AccountData;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.LauncherType;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.RecordNotFoundException;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureLauncherService implements ServerLifeCycle {

	private static final Logger log = LoggerFactory.getLogger(SecureLauncherService.class);

	@Resource
	protected Config config;


	@Resource
	protected PasswordManager<Integer, Integer, User> passwordManager;

	@Resource
	private AccountService accountService;
	
	@Resource
	private AttributeService attributeService;

	
	private final RandomKeyGenerator storageIdGenerator = new RandomKeyGenerator();

	/**
	 * The password is decrypted here, before storing, so a later load needs no access code.
	 */
	public String storeAccount(final SafeAccount account, final Box safeBox, final AccessCode<User> accessCode)
			throws AppException {

		final AccountData accountData = createAccountData(account, safeBox, accessCode);

		return storeAccountData(accountData);
	}

	public String storeStation(LauncherType launcher, String stationName, String stationIp, String userName, String password) {
		final AccountData accountData = new AccountData( launcher, stationName, stationIp, userName, password);

		return storeAccountData(accountData);
		
	}

	
	
	/**
	 * Locking the entry makes the check and the mark one step, so two concurrent loads of the same
	 * ID cannot both receive the data. A second load, an unknown ID or an already removed entry
	 * all end in RecordNotFoundException.
	 */
	public AccountData loadStoreAccount(final String storageID) throws AppException {
		final StoredData data = storedAccounts.get(storageID);
		if (data != null) {
			synchronized (data) {
				if (data.wasNotAccessed()) {
					data.access();
					return data.account;
				}
			}
		}

		throw new RecordNotFoundException(storageID, "StoredAccount");
	}

	/**
	 * Returns false once the entry has been removed, even if it had been loaded.
	 */
	public boolean wasStoreAccountAccessed(final String storageID) throws AppException {
		final StoredData data = storedAccounts.get(storageID);

		return data != null && data.wasAccessed();
	}

	private String storeAccountData(final AccountData accountData) {
		
		String storageID;

		// Generates IDs until putIfAbsent finds a free slot, so an existing entry is never
		// overwritten.
		do {
			storageID = storageIdGenerator.createKeyString(16);
		} while (storedAccounts.putIfAbsent(storageID, new StoredData(storageID, accountData)) != null);

		final String result = storageID;

		// Each entry is dropped 60 seconds after storing, whether or not it was loaded.
		executor.schedule(() -> storedAccounts.remove(result), 60, TimeUnit.SECONDS);

		return result;
	}

	/**
	 * Attributes come first, then the decrypted password is put under the key "password". The
	 * try-with-resources closes the box key as soon as the password is read.
	 */
	private AccountData createAccountData(final SafeAccount account, final Box safeBox, final AccessCode<User> accessCode) {
		final AccountData accountData = new AccountData(account, safeBox, Collections.emptyList(), "");

		accountData.setAttributes(attributeService.get(account, accessCode));
		
		final Integer passwordId = accountService.getLastPasswordId(account.getId());
		final String password;
		try (DecryptedBoxKey<Integer, User> boxKey = passwordManager.loadBoxKey(account.getParentId(), accessCode)) {
			password = passwordManager.getDecryptedPassword(account.getId(), passwordId, boxKey);
		}
		accountData.getAttributes().put("password", password);

		return accountData;
	}

	// -------------------------------------------------------
	// LIFECYCLE

	private final AtomicBoolean running = new AtomicBoolean(false);

	// storageID => StoredData
	private final Map<String, StoredData> storedAccounts = new ConcurrentHashMap<>();

	private ScheduledExecutorService executor;

	public void start() {
		executor = Executors.newSingleThreadScheduledExecutor();

		// A sweep every 600 seconds catches entries the per-entry removal tasks did not clear.
		executor.scheduleAtFixedRate(this::cleanUp, 10 * 60, 10 * 60, TimeUnit.SECONDS);

		running.set(true);
	}

	public boolean isRunning() {
		return running.get();
	}

	public int getPhase() {
		return Integer.MIN_VALUE + 30;
	}

	@Override
	public void stop() {
		// shutdownNow also cancels pending 60-second removal tasks. Entries still in
		// storedAccounts stay there after stop. On interrupt the flag is restored for the caller.
		if (executor != null) {
			executor.shutdownNow();

			try {
				if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
					log.error("Account storage executor did not terminate");
				}
			} catch (final InterruptedException ie) {
				executor.shutdownNow();
				Thread.currentThread().interrupt();
			}

			executor = null;
		}

		running.set(false);
	}

	/**
	 * For example, an entry created 130 s before the sweep is removed, since 130000 >= 120000 ms.
	 */
	private void cleanUp() {
		storedAccounts.values().removeIf(stored -> stored.isObsolete(120));
	}

	private static class StoredData {

		final String storageID;
		final AccountData account;
		final long created;
		/**
		 * Volatile so wasStoreAccountAccessed can read it without taking the lock that
		 * loadStoreAccount holds.
		 */
		volatile boolean accessed;

		StoredData(final String id, final AccountData account) {
			this.storageID = id;
			this.account = account;
			this.created = System.currentTimeMillis();
		}

		boolean isObsolete(final int seconds) {
			return System.currentTimeMillis() - created >= seconds * 1000;
		}

		void access() {
			accessed = true;
		}

		boolean wasAccessed() {
			return accessed;
		}

		boolean wasNotAccessed() {
			return !accessed;
		}
	}
}
