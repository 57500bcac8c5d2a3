/*
 * Wraps one transactional Berkeley DB JE environment in a data directory. The constructor creates
 * the directory if needed, opens the environment with 120-second transaction and lock timeouts,
 * opens a class catalog in a database named "catalog", and prepares the configs shared by later
 * databases and entity stores. Databases, secondary databases and entity stores are opened lazily
 * by name and cached, so repeated lookups return the same handle. Work runs through a
 * TransactionRunner on the same environment, and close releases every cached handle before the
 * environment itself.
 */
package cz.drabevex.safe.berkleydb;

import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.collections.StoredSortedMap;
import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.SecondaryConfig;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.StoreConfig;
import com.sleepycat.persist.evolve.Mutations;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class BerkleyDataStore {

	private Environment env;

	private DatabaseConfig dbConfig;

	private TransactionRunner runner;

	private StoredClassCatalog catalog;

	/**
	 * Primary databases keyed by name, filled by getDb and emptied by close.
	 */
	private Map<String, Database> databases;

	/**
	 * Keyed by index name alone, not by the primary database name.
	 */
	private Map<String, SecondaryDatabase> secondaryDatabases;

	/**
	 * Entity stores keyed by store name, filled by getEntityStore.
	 */
	private Map<String, EntityStore> openedStores;

	/**
	 * Carries the Mutations passed to the constructor into every entity store opened later.
	 */
	private StoreConfig storeConfig;

	public BerkleyDataStore(String dataDirectory, Mutations mutations) throws Exception {

		this.databases = new TreeMap<String, Database>();
		this.secondaryDatabases = new TreeMap<String, SecondaryDatabase>();
		this.openedStores = new TreeMap<String, EntityStore>();

		File dir = new File(dataDirectory);
		if (!dir.exists())
			dir.mkdirs();

		// Lock waits and transactions give up after 120 seconds instead of blocking indefinitely.
		EnvironmentConfig envConfig = new EnvironmentConfig().setTransactional(true).setAllowCreate(true)
		        .setTxnTimeout(120L, TimeUnit.SECONDS).setLockTimeout(120L, TimeUnit.SECONDS);
		this.env = new Environment(new File(dataDirectory), envConfig);
		this.runner = new TransactionRunner(this.env);

		this.dbConfig = new DatabaseConfig();
		this.dbConfig.setTransactional(true);
		this.dbConfig.setAllowCreate(true);

		// The null transaction opens the catalog database with auto-commit, outside any runner
		// transaction.
		Database catalogDb = env.openDatabase(null, "catalog", this.dbConfig);

		this.catalog = new StoredClassCatalog(catalogDb);

		this.storeConfig = new StoreConfig();
		this.storeConfig.setAllowCreate(true);
		this.storeConfig.setTransactional(true);
		this.storeConfig.setMutations(mutations);
	}

	public StoredClassCatalog getCatalog() {
		return catalog;
	}

	/**
	 * Returns the entity store of the given name, opening it on first use.
	 */
	public EntityStore getEntityStore(String name) {
		EntityStore result = openedStores.get(name);
		if (result == null) {
			result = new EntityStore(env, name, storeConfig);
			openedStores.put(name, result);
		}

		return result;
	}

	/**
	 * Returns the database of the given name, opening it on first use.
	 */
	public Database getDb(String name) {
		Database result = this.databases.get(name);
		if (result == null) {
			result = env.openDatabase(null, name, dbConfig);
			databases.put(name, result);
		}
		return result;
	}

	/**
	 * The cache key is indexName only, so dbName and config matter only on the first call; the
	 * primary database is opened through getDb if needed.
	 */
	public SecondaryDatabase getSecondaryDatabase(String indexName, String dbName, SecondaryConfig config) {
		SecondaryDatabase result = this.secondaryDatabases.get(indexName);
		if (result == null) {
			result = env.openSecondaryDatabase(null, indexName, this.getDb(dbName), config);
			this.secondaryDatabases.put(indexName, result);
		}
		return result;
	}

	<Key, Value> Map<Key, Value> getSimplePersistentMap(String dbname, Class<Key> keyClazz,
	        Class<Value> valueClazz) {
		// Keys go through the JE tuple binding for keyClazz, values are serialized through the
		// class catalog; the true argument makes the map writable, so map changes write straight
		// to the database.
		Database db = this.getDb(dbname);

		TupleBinding<Key> keyBinding = TupleBinding.getPrimitiveBinding(keyClazz);
		SerialBinding<Value> dataBinding = new SerialBinding<Value>(getCatalog(), valueClazz);

		return new StoredSortedMap<Key, Value>(db, keyBinding, dataBinding, true);
	}

	public void run(TransactionWorker operation) {
		runner.run(operation);
	}

	public void run(TransactionAwareWorker operation) {
		runner.run(operation);
	}

	/**
	 * Handles are closed in order: catalog, entity stores, secondary databases, primary databases,
	 * and finally the environment, keeping secondaries closed before their primaries. A failing
	 * close of a store or database is swallowed so the rest still get closed.
	 */
	public void close() throws Exception {

		if (catalog != null) {
			this.catalog.close();
			catalog = null;
		}

		for (EntityStore db : openedStores.values()) {
			try {
				db.close();
			} catch (Exception e) {
			}
		}
		openedStores.clear();

		for (SecondaryDatabase db : secondaryDatabases.values()) {
			try {
				db.close();
			} catch (Exception e) {
			}
		}
		secondaryDatabases.clear();

		for (Database db : databases.values()) {
			try {
				db.close();
			} catch (Exception e) {
			}

		}
		databases.clear();

		// The environment is closed last, after every handle opened on it.
		if (env != null) {
			env.close();
			env = null;
		}

	}

	public TransactionRunner getRunner() {
		return runner;
	}

}
