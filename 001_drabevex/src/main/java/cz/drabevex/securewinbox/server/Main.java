/*
 * Starts the application or runs one maintenance command chosen by the first argument. With no
 * arguments, tryUpgradeDb first migrates an old Berkeley DB password store to the H2 database, and
 * the server starts only if that migration does not fail. The upgrade backs up the configuration,
 * exports the old store to JSON by running the old program's own exportDb from jars loaded in an
 * isolated class loader, moves the old files aside, and then imports the JSON through a Spring
 * context. The dump, recover, license and JCE commands work on their own, and the last two end the
 * JVM with exit code 0 or 1.
 */
package cz.drabevex.securewinbox.server;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.securewinbox.AppInfo;
import cz.drabevex.securewinbox.db.tasks.JsonImportTask;
import cz.drabevex.securewinbox.services.LicenseService;
import cz.drabevex.securewinbox.spring.BaseConfig;
import cz.drabevex.securewinbox.spring.DbConfig;
import cz.drabevex.securewinbox.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;
import org.jooq.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class Main {

	static final Logger log = LoggerFactory.getLogger(Main.class);
	
	public static void main(String[] args) throws Exception {
		// No arguments means a normal start. An unrecognised first argument matches no branch
		// below, so main returns without doing anything.
		if (args.length == 0) {
			if (tryUpgradeDb()) {
				startSecureWinBox();
			} else {
				log.error("Aborting {} startup.", AppInfo.getDisplayName());
			}
		}
		else {
			String option = args[0];
			if (isImportDb(option)) {
				// Only exactly two arguments are accepted, so a third argument also aborts with
				// the "Missing db name" message.
				if (args.length == 2) {
					// Any exception from the import is rethrown by doImportDb and propagates out
					// of main.
					doImportDb(args[1]);
				} else {
					log.error("Missing db name.\nAborting {} data import.", AppInfo.getDisplayName());
				}
			} else if (isDumpDb(option)) {
				if (args.length == 2) {
					dumpDb(args[1]);
				} else {
					log.error("Missing db name.\nAborting {} db dump.", AppInfo.getDisplayName());
				}		
			} else if (isRecoverDb(option)) {
				if (args.length == 2) {
					recoverDb(args[1]);
				} else {
					log.error("Missing db name.\nAborting {} db recovery.", AppInfo.getDisplayName());
				}	
			} else if (isUpgrade(option)) {
				// The boolean result is ignored here because no server is started after an
				// explicit upgrade.
				tryUpgradeDb();
			} else if (isCheckLicense(option)) {
				checkLicenses();
			} else if (isJceCheck(option)) {
				checkJce();
			}
		}
	}

	private static boolean isUpgrade(String option) {
		return "--upgrade".equals(option) || "-u".equals(option);
	}
	private static boolean isDumpDb(String option) {
		return "--dumpdb".equals(option) || "-d".equals(option);
	}
	private static boolean isRecoverDb(String option) {
		return "--recoverdb".equals(option) || "-r".equals(option);
	}
	private static boolean isImportDb(String option) {
		return "--importdb".equals(option) || "-i".equals(option);
	}
	private static boolean isCheckLicense(String option) {
		return "--check-license".equals(option) || "-ch".equals(option);
	}
	private static boolean isJceCheck(String option) {
		return "--jcecheck".equals(option) || "-j".equals(option);
	}

	/**
	 * Returns false only when the JSON import fails. A finished or unnecessary upgrade, a failed
	 * export and an encoding error from the path provider all return true, so startup still goes
	 * ahead.
	 */
	private static boolean tryUpgradeDb() {
		try {
			FilePathProvider filePathProvider = FileUtil.getFilePathProvider();
			final String berkeleyDb = filePathProvider.getPath("db/passwords/00000000.jdb");
			final String h2Db = filePathProvider.getPath("db/passwords/data.mv.db");
			// This check comes first, so once the H2 file exists every later start skips the whole
			// upgrade, even if old files are still there.
			if (new File(h2Db).exists()) {
				// h2 db already exists => no upgrade needed
				return true;
			}
			boolean berkeleyDbExists = new File(berkeleyDb).exists();

			String exportFileName = filePathProvider.getPath("dbupgrade/export.json");
			boolean exportFileExists = new File(exportFileName).exists();

			if (!berkeleyDbExists && !exportFileExists) {
				// no berkeleyDb found and no data to import => no upgrade
				return true;
			}

			// The configuration is backed up before any export or file move. A failed copy is only
			// logged.
			tryBackupConfigFile(filePathProvider);

			// When there is no Berkeley store but an export file is present, export is skipped and
			// the existing JSON is imported directly.
			if (berkeleyDbExists) {
				if (!exportBerkeleyDB(filePathProvider, exportFileName)) {
					return true;  // even though export failed, we can continue and doesn't want to abort SWB startup
				}
			}
			// importDb returns false only when the import throws, and that is the only case in
			// which startup is aborted.
			return importDb(exportFileName);
		} catch (UnsupportedEncodingException e) {
			log.error("db upgrade check failed: " + e.getMessage());
			return true;
		}
	}

	/**
	 * A missing export file is logged and counts as success, so startup continues with an empty
	 * new database.
	 */
	private static boolean importDb(String exportFileName) {
		try {
			if (new File(exportFileName).exists()) {
				log.info("Importing '" + exportFileName + "' into new database...");
				doImportDb(exportFileName);
				log.info("DB import completed.");
			} else {
				log.warn("no '" + exportFileName + "' found => skipping db upgrade!");
			}
			return true;
		} catch (Exception e) {
			log.error("DB import failed: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * move26Files runs only after export26Db returns normally, so the old files stay in place
	 * whenever the export fails.
	 */
	private static boolean exportBerkeleyDB(FilePathProvider filePathProvider, String exportFileName) {
		log.info("Exporting existing DB to '" + exportFileName + "'...");
		boolean ret;
		try {
			export26Db(exportFileName);
			move26Files(filePathProvider);
			ret = true;
		} catch (InvocationTargetException e) {
			// Reflection wraps any exception thrown inside the old exportDb, so the cause is
			// unwrapped to log the real error.
			ret = exportFailed(exportFileName, e.getCause());
		} catch (Exception e) {
			ret = exportFailed(exportFileName, e);
		}
		return ret;
	}

	private static boolean exportFailed(String exportFileName, Throwable e) {
		log.error("DB export failed!", e);
		// The export file is deleted so that a partial JSON file is not left in dbupgrade after a
		// failed export.
		if (!new File(exportFileName).delete()) {
			log.error("DB export failed to delete export file: '" + exportFileName + "'!");
		}
		return false;
	}

	private static void tryBackupConfigFile(FilePathProvider filePathProvider) {
		File configFile = new File(filePathProvider.getPath("configuration.properties"));
		try {
			FileUtils.copyFile(configFile, new File(filePathProvider.getPath("dbupgrade/configuration.properties")));
		} catch (IOException e) {
			log.warn("Failed to make configuration.properties backup! " + e.getMessage(), e);
		}
	}

	/**
	 * Clears the old Lucene index, moves the whole db directory to dbupgrade/db, and deletes the
	 * old Berkeley DB jar. If an older dbupgrade/db cannot be deleted, the IOException skips both
	 * the move and the jar deletion.
	 */
	private static void move26Files(FilePathProvider filePathProvider) {
		File dbBackupDir = new File(filePathProvider.getPath("dbupgrade/db"));
		try {
			log.info("Deleting old Lucene fulltext index.");
			FileUtils.deleteDirectory(new File(filePathProvider.getPath("db/passwords.lucene")));
		} catch (IOException e1) {
			log.warn("Failed to delete old Lucene index.");
		}

		try {
			// Clears the rename target first, because File.renameTo generally fails when the
			// destination already exists.
			FileUtils.deleteDirectory(dbBackupDir);
			log.info("Moving old DB files to '" + dbBackupDir.getAbsolutePath() + "'.");
			// Once the db directory has been renamed, the Berkeley file checked in tryUpgradeDb is
			// gone, so the next start does not export again.
			if (!new File(filePathProvider.getPath("db")).renameTo(dbBackupDir)) {
				log.error("Error moving old DB files!");
			}
			log.info("Deleting unused libraries.");
			// This jar is also listed in LIBS_261. After it is deleted, a later call to addLibs
			// would report it as missing.
			deleteLib(filePathProvider, "je-5.0.58.jar");
		}  catch (IOException e) {
			log.warn("Failed to remove existing directory '" + dbBackupDir.getAbsolutePath() + "' " + e.getMessage());
		}
	}

	private static void deleteLib(FilePathProvider filePathProvider, String jarFileName) {
		File jarFile = new File(filePathProvider.getPath("lib/" + jarFileName));
		if (!jarFile.delete()) {
			log.warn("Failed to delete '" + jarFile.getAbsolutePath() + "'!");
		}
	}

	private static void startSecureWinBox() {
		// The property is set before start so that Restlet logs through SLF4J.
		System.setProperty("org.restlet.engine.loggerFacadeClass", "org.restlet.ext.slf4j.Slf4jLoggerFacade");
		try {
			SecureWinboxControl.get().start();
		} catch (Exception e) {
			log.error("Failed to start " + AppInfo.getDisplayName() + "! " + e.getMessage(), e);
			// A failed start ends the JVM with exit code 1.
			System.exit(1);
		}
	}

	private static void export26Db(String exportFileName)
			throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException, IOException {
		FilePathProvider filePathProvider = FileUtil.getFilePathProvider();
		List<URL> jarList = new ArrayList<>(50);
		
		// addLibs stops at the first missing jar and returns false, which aborts the export with a
		// RuntimeException.
		boolean foundRequiredLibs = addLibs(jarList, filePathProvider, LIBS_261);
		
		if (!foundRequiredLibs) {
			throw new RuntimeException("Database upgrade failed. You need to install SecureWinBox 2.6.1 before upgrading to 2.7.0!");
		}
		
		URL[] jars = jarList.toArray(new URL[jarList.size()]);
		// A null parent limits the loader to the listed jars plus bootstrap classes. This lets the
		// old classes with the same names as the current ones, such as this Main, load without
		// clashing. Try-with-resources closes the loader and releases its open jar files before
		// move26Files deletes one of them.
		try (URLClassLoader child = new URLClassLoader(jars, null)) {
			Class<?> classToLoad = Class.forName("cz.drabevex.securewinbox.server.Main", true, child);
			Method method = classToLoad.getDeclaredMethod("exportDb", String.class);
			// exportDb is invoked as a static method, so the receiver is null. Any exception it
			// throws arrives wrapped in an InvocationTargetException.
			method.invoke(null, exportFileName);
		}
	}

	private static boolean addLibs(List<URL> jarList, FilePathProvider filePathProvider, String[] libs) throws MalformedURLException {
		boolean ret = true;
		for (String libPath : libs) {
			File libFile = new File(filePathProvider.getPath(libPath));
			if (!libFile.exists()) {
				log.error("Required SWB 2.6.1 library '" + libFile.getAbsolutePath() + "' not found!");
				ret = false;
				break;
			}
			// Each existing file is added as a file: URL, in array order, so the earlier entries
			// take precedence on the child classpath.
			jarList.add(libFile.toURI().toURL());
		}
		return ret;
	}

	/**
	 * Builds a short-lived Spring context from ImportConfig only for the import, and the context
	 * is closed again when the import ends. The error is logged and rethrown so that importDb can
	 * turn it into a false result.
	 */
	private static void doImportDb(String importFilePath) throws Exception {
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext()) {
			spring.register(ImportConfig.class);
			spring.refresh();
			JsonImportTask importService = spring.getBean(JsonImportTask.class);

			importService.importJson(importFilePath);
		} catch (Exception e) {
			log.error("Error importing records from '" + importFilePath + "'! " + e.getMessage(), e);
			throw e;
		}
	}

	private static void dumpDb(String dumpFilePath) {
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(BaseConfig.class, DbConfig.class)) {
			Configuration configuration = spring.getBean(Configuration.class);
			try (Connection conn = configuration.connectionProvider().acquire()) {
				try (Statement stm = conn.createStatement()) {
					// Uses H2's SCRIPT command to write a zip-compressed SQL script. DROP adds
					// drop statements in front of each create, so running the script replaces the
					// existing tables. Each single quote is doubled to keep the path inside the
					// SQL string literal, so a path dump's.zip is sent as 'dump''s.zip'.
					stm.execute("SCRIPT NOSETTINGS DROP TO '" + dumpFilePath.replace("'", "''") + "' compression zip");
				}
			}
		} catch (Exception e) {
			// Failures are only logged, so the process still ends normally.
			log.error("Error dumping DB to '" + dumpFilePath + "'! " + e.getMessage(), e);
		}
	}

	private static void recoverDb(String dumpFilePath) {
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(BaseConfig.class, DbConfig.class)) {
			Configuration configuration = spring.getBean(Configuration.class);
			try (Connection conn = configuration.connectionProvider().acquire()) {
				try (Statement stm = conn.createStatement()) {
					// RUNSCRIPT runs a zip-compressed script, such as one written by dumpDb,
					// against the configured database. It uses the same quote doubling as the
					// dump.
					stm.execute("RUNSCRIPT FROM '" + dumpFilePath.replace("'", "''") + "' compression zip");
				}
			}
		} catch (Exception e) {
			log.error("Error dumping DB to '" + dumpFilePath + "'! " + e.getMessage(), e);
		}
	}

	private static void checkJce() {
		try {
			// Exit code 0 means AES keys of 256 bits are allowed by the installed crypto policy. A
			// lower limit or a missing AES algorithm reaches the exit with code 1 below.
			if (Cipher.getMaxAllowedKeyLength("AES") >= 256) {
				System.exit(0);
			}
		} catch (NoSuchAlgorithmException e) {
		}
		System.exit(1);
	}
	private static void checkLicenses() {
		FilePathProvider filePathProvider;
		try {
			filePathProvider = FileUtil.getFilePathProvider();
			String basePath = filePathProvider.getPath("");
			String licensesPath = filePathProvider.getPath("license");
			// The license directory, the base directory and the db/passwords path are passed in
			// that order.
			LicenseService licenseService = new LicenseService(licensesPath, basePath, "db/passwords");
			// Exit code 0 only when the check passes. A failed check or any exception ends with
			// exit code 1.
			if (licenseService.checkLicenses()) {
				System.exit(0);
			}
		} catch(Exception e) {
			log.error("Error while checking licenses", e);
		}
		System.exit(1);
	}

	private Main() {}
	// SWB 2.6.1 classpath used to export the old Berkeley DB
	private static final String LIBS_261[] = new String[] {
		"",
		"dbupgrade/securewinbox.jar",
		"lib/activation-1.1.1.jar",
		"lib/bcpkix-jdk15on-1.47.jar",
		"lib/bcprov-jdk15on-1.47.jar",
		"lib/commons-codec-1.6.jar",
		"lib/commons-fileupload-1.2.2.jar",
		"lib/commons-io-2.0.1.jar",
		"lib/commons-logging-1.1.1.jar",
		"lib/commons-net-3.0.1.jar",
		"lib/freemarker-2.3.19.jar",
		"lib/httpclient-4.2.3.jar",
		"lib/httpcore-4.2.3.jar",
		"lib/httpmime-4.2.3.jar",
		"lib/jackson-core-asl-1.9.8.jar",
		"lib/jackson-mapper-asl-1.9.8.jar",
		"lib/je-5.0.58.jar",
		"lib/jjson-0.1.0.jar",
		"lib/jldap-ldap-20091007.jar",
		"lib/jldap-utilities-20091007.jar",
		"lib/jsslutils-1.0.5.jar",
		"lib/logback-classic-1.0.7.jar",
		"lib/logback-core-1.0.7.jar",
		"lib/lucene-core-3.6.1.jar",
		"lib/mail-1.4.5.jar",
		"lib/netty-3.5.11.Final.jar",
		"lib/org.restlet-2.1.4.jar",
		"lib/org.restlet.ext.crypto-2.1.4.jar",
		"lib/org.restlet.ext.fileupload-2.1.4.jar",
		"lib/org.restlet.ext.freemarker-2.1.4.jar",
		"lib/org.restlet.ext.jackson-2.1.4.jar",
		"lib/org.restlet.ext.simple-2.1.4.jar",
		"lib/org.restlet.ext.slf4j-2.1.4.jar",
		"lib/org.restlet.ext.ssl-2.1.4.jar",
		"lib/passwords-manager-2.0.jar",
		"lib/servlet-api-2.5.jar",
		"lib/simple-4.1.21.jar",
		"lib/slf4j-api-1.6.4.jar",
		"lib/stajistics-core-0.3.jar",
		"lib/stringsearch-2.0.jar",
		"lib/tdp-lib-commons-1.0.200.jar",
		"lib/wstrust-client-3.0.6.jar",
		"lib/zxing-core-2.1.jar",
		"lib/zxing-javase-2.1.jar"
	};

}
