/*
 * Runs the application in one of several modes chosen by the command-line options: with no options
 * (or only --devel) it migrates the database if needed and then starts the server, and otherwise
 * it runs a single maintenance task. Migration exports an old Berkeley DB store to
 * dbupgrade/export.json through the old release's jars in an isolated class loader. It then moves
 * the old db directory aside and imports the JSON through a Spring context built from
 * ImportConfig. Dump and recover run H2 SCRIPT and RUNSCRIPT commands over a connection from the
 * jOOQ configuration. The license and JCE checks report their result only through the process exit
 * code, 0 for success and 1 otherwise.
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
import java.security.Security;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;
import org.jooq.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Application entry point.
 */
public final class Main {

    static final Logger log = LoggerFactory.getLogger(Main.class);

    public static void launchThreads(int numThreads, int numSeconds) {
        List<Thread> threads = new ArrayList<>();

        for (int i = 0; i < numThreads; i++) {
            Thread thread = new Thread(() -> {
                long endTimeMillis = System.currentTimeMillis() + numSeconds * 1000;
                while (System.currentTimeMillis() < endTimeMillis) {
                    // Busy-wait loop to prevent the thread from exiting prematurely
                }
            });
            thread.start();
            threads.add(thread);
        }

        // Wait for all threads to finish before exiting the main thread
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Application entry point.
     * 
     * @param args application arguments.
     */
    public static void main(String[] args) throws Exception {

        // enable unlimited JCE Security Policy
        Security.setProperty("crypto.policy", "unlimited");

        // --devel is matched anywhere in the argument list, but dispatch below reads the option
        // from args[0] and its value from args[1].
        if(Arrays.asList(args).contains("--devel")){
            AppInfo.DEVELOPMENT_MODE = true;
        }

        // The server path is taken only for no arguments or for "--devel" alone; for example, "-d
        // backup.zip" reaches dumpDb("backup.zip"), "-d" alone logs the missing-name error, and an
        // unrecognised option matches no branch and does nothing.
        if (args.length == 0 || (args.length == 1 && AppInfo.DEVELOPMENT_MODE)) {
            if (tryUpgradeDb()) {
                startSecureWinBox();
            } else {
                log.error("Aborting {} startup.", AppInfo.getDisplayName());
                // Reached only when the JSON import threw, so the server is not started on a
                // partly migrated database.
                return;
            }
        } else {
            String option = args[0];
            if (isImportDb(option)) {
                if (args.length == 2) {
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
                // The result is ignored because this mode only migrates and never starts the
                // server.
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
     * Returns whether the server may start: true when data.mv.db already exists, when neither the
     * old store nor an export file exists, when the export fails, or when the import succeeds;
     * false only when the import throws.
     */
    private static boolean tryUpgradeDb() {
        try {
            // Check if DB upgrade is required!
            FilePathProvider filePathProvider = FileUtil.getFilePathProvider();
            String berkeleyDb = filePathProvider.getPath("db/passwords/00000000.jdb");
            String h2Db = filePathProvider.getPath("db/passwords/data.mv.db");
            if (new File(h2Db).exists()) return true; // db already migrated => just start server
            boolean berkeleyDbExists = new File(berkeleyDb).exists();
            // An export file without the old store is still imported, so a run that stopped after
            // the export and the move finishes its import on the next start.
            String exportFileName = filePathProvider.getPath("dbupgrade/export.json");
            boolean exportFileExists = new File(exportFileName).exists();
            if (!berkeleyDbExists && !exportFileExists) return true; // upgrade not required

            // Backup configuration.properties to dbupgrade/configuration.properties
            tryBackupConfigFile(filePathProvider);

            if (berkeleyDbExists) {
                if (!exportBerkeleyDB(filePathProvider, exportFileName)) {
                    return true; // export failed => skip import
                }
            }

            return importDb(exportFileName);
            
        } catch (UnsupportedEncodingException e) {
            log.error("db upgrade check failed: " + e.getMessage());
            return true;
        }
    }

    /**
     * The file is re-checked because the export may have produced nothing, in which case the
     * import is skipped and startup goes on.
     */
    private static boolean importDb(String exportFileName) {
        try {
            if (new File(exportFileName).exists()) {
                log.info("Importing '" + exportFileName + "' into new database...");
                // run db import
                doImportDb(exportFileName);
                log.info("DB import completed.");
            } else {
                log.warn("no '" + exportFileName + "' found => skipping db upgrade!");
            }
            return true; // start server
        } catch (Exception e) {
            log.error("DB import failed: " + e.getMessage(), e);
            return false; // do not start server!
        }
    }

    /**
     * Returns false on any export failure so that tryUpgradeDb skips the import; the old files are
     * moved only after the export call has returned normally.
     */
    private static boolean exportBerkeleyDB(FilePathProvider filePathProvider, String exportFileName) {
        // export BDB data
        log.info("Exporting existing DB to '" + exportFileName + "'...");
        boolean ret;
        try {
            // export BDB to JSON
            export26Db(exportFileName);

            // move db files to dbupgrade dir
            move26Files(filePathProvider);

            // export done - import json to H2
            ret = true;
        } catch (InvocationTargetException e) {
            // The reflected exportDb call wraps its own exceptions, so the cause is logged instead
            // of the wrapper.
            ret = exportFailed(exportFileName, e.getCause());
        } catch (Exception e) {
                ret = exportFailed(exportFileName, e);
        }
        return ret;
    }

    /**
     * Deleting the partial export matters because tryUpgradeDb treats an existing export.json as
     * data to import on the next run.
     */
    private static boolean exportFailed(String exportFileName, Throwable e) {
        log.error("DB export failed!", e);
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
            // backup failed, but we can try it manually
            log.warn("Failed to make configuration.properties backup! " + e.getMessage(), e);
        }
    }

    /**
     * Moves the whole db directory to dbupgrade/db and drops the old fulltext index and the
     * Berkeley DB jar; each failure is logged and not rethrown.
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
            // Any earlier dbupgrade/db is removed first so that the rename has a free target.
            FileUtils.deleteDirectory(dbBackupDir);
            log.info("Moving old DB files to '" + dbBackupDir.getAbsolutePath() + "'.");
            if (!new File(filePathProvider.getPath("db")).renameTo(dbBackupDir)) {
                log.error("Error moving old DB files!");
            }
            log.info("Deleting unused libraries.");
            // If deleteDirectory throws, the catch below skips both the rename and this jar
            // deletion.
            deleteLib(filePathProvider, "je-5.0.58.jar");
        } catch (IOException e) {
            log.warn("Failed to remove existing directory '" + dbBackupDir.getAbsolutePath() + "' "
                            + e.getMessage());
        }
    }

    private static void deleteLib(FilePathProvider filePathProvider, String jarFileName) {
        File jarFile = new File(filePathProvider.getPath("lib/" + jarFileName));
        if (!jarFile.delete()) {
            log.warn("Failed to delete '" + jarFile.getAbsolutePath() + "'!");
        }
    }

    /**
     * The Restlet logger facade property is set before start so Restlet logs through SLF4J; any
     * startup exception ends the process with exit code 1.
     */
    private static void startSecureWinBox() {
        System.setProperty("org.restlet.engine.loggerFacadeClass",
                        "org.restlet.ext.slf4j.Slf4jLoggerFacade");
        try {
            SecureWinboxControl.get().start();
        } catch (Exception e) {
            log.error("Failed to start " + AppInfo.getDisplayName() + "! " + e.getMessage(), e);
            System.exit(1);
        }
    }

    /**
     * Loads the old release's Main from dbupgrade/securewinbox.jar and its libraries and calls its
     * exportDb(String) to write the JSON export.
     */
    private static void export26Db(String exportFileName)
                    throws ClassNotFoundException, SecurityException, NoSuchMethodException,
                    IllegalArgumentException, IllegalAccessException, InvocationTargetException,
                    IOException {
        FilePathProvider filePathProvider = FileUtil.getFilePathProvider();
        List<URL> jarList = new ArrayList<>(50);
        boolean foundRequiredLibs = addLibs(jarList, filePathProvider, LIBS_261);
        // The RuntimeException is caught by exportBerkeleyDB, which logs it and deletes any export
        // file.
        if (!foundRequiredLibs) {
            throw new RuntimeException(
                            "Database upgrade failed. You need to install SecureWinBox 2.6.1 before upgrading to 2.7.0!");
        }
        URL[] jars = jarList.toArray(new URL[jarList.size()]);
        // A null parent means classes are looked up in the listed jars and not on the running
        // application's class path, so the same-named Main resolves to the old class; the try
        // block closes the loader and its jar files.
        try (URLClassLoader child = new URLClassLoader(jars, null)) {
            Class<?> classToLoad =
                            Class.forName("cz.drabevex.securewinbox.server.Main", true, child);
            Method method = classToLoad.getDeclaredMethod("exportDb", String.class);
            // The null receiver is used because exportDb is invoked as a static method.
            method.invoke(null, exportFileName);
        }
    }


    /**
     * Stops at the first missing file and returns false, leaving jarList holding only the jars
     * found before it.
     */
    private static boolean addLibs(List<URL> jarList, FilePathProvider filePathProvider,
                    String[] libs)
                    throws MalformedURLException {
        boolean ret = true;
        for (String libPath : libs) {
            File libFile = new File(filePathProvider.getPath(libPath));
            if (!libFile.exists()) {
                log.error("Required SWB 2.6.1 library '" + libFile.getAbsolutePath()
                                + "' not found!");
                ret = false;
                break;
            }
            jarList.add(libFile.toURI().toURL());
        }
        return ret;
    }

    /**
     * The Spring context is closed when the try block ends; failures are logged and rethrown so
     * that importDb can return false and main can propagate the exception.
     */
    private static void doImportDb(String importFilePath) throws Exception {
        try (AnnotationConfigApplicationContext spring =
                new AnnotationConfigApplicationContext()) {

            spring.register(ImportConfig.class);
            spring.refresh();

            JsonImportTask importService = spring.getBean(JsonImportTask.class);
            importService.importJson(importFilePath);

        } catch (Exception e) {
            log.error("Error importing records from '" + importFilePath + "'! " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Writes the database to a zip-compressed SQL script that includes DROP statements and omits
     * settings; errors are only logged, so the process still ends normally.
     */
    private static void dumpDb(String dumpFilePath) {
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(
                        BaseConfig.class, DbConfig.class)) {

            Configuration configuration = spring.getBean(Configuration.class);
            try (Connection conn = configuration.connectionProvider().acquire()) {
                try (Statement stm = conn.createStatement()) {
                    // escape quotes so the path stays a single SQL string literal
                    stm.execute("SCRIPT NOSETTINGS DROP TO '" + dumpFilePath.replace("'", "''")
                            + "' compression zip");
                }
            }

        } catch (Exception e) {
            log.error("Error dumping DB to '" + dumpFilePath + "'! " + e.getMessage(), e);
        }
    }

    /**
     * Runs a zip-compressed SQL script, such as one written by dumpDb, against the database set up
     * by DbConfig.
     */
    private static void recoverDb(String dumpFilePath) {
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(
                        BaseConfig.class, DbConfig.class)) {

            Configuration configuration = spring.getBean(Configuration.class);
            try (Connection conn = configuration.connectionProvider().acquire()) {
                try (Statement stm = conn.createStatement()) {
                    // escape quotes so the path stays a single SQL string literal
                    stm.execute("RUNSCRIPT FROM '" + dumpFilePath.replace("'", "''") + "' compression zip");
                }
            }

        } catch (Exception e) {
            log.error("Error dumping DB to '" + dumpFilePath + "'! " + e.getMessage(), e);
        }
    }

    /**
     * Exits with 0 when AES keys of at least 256 bits are allowed and with 1 otherwise, including
     * when AES is not available; the crypto.policy property set in main applies to this check.
     */
    private static void checkJce() {
        try {
            if (Cipher.getMaxAllowedKeyLength("AES") >= 256) {
                System.exit(0);
            }
        } catch (NoSuchAlgorithmException e) {}
        System.exit(1);
    }

    /**
     * Exits with 0 only when LicenseService reports valid licenses; a false result or any
     * exception gives exit code 1.
     */
    private static void checkLicenses() {
        try {
            FilePathProvider filePathProvider = FileUtil.getFilePathProvider();
            String basePath = filePathProvider.getPath("");
            String licensesPath = filePathProvider.getPath("license");
            LicenseService licenseService =
                            new LicenseService(licensesPath, basePath, "db/passwords");
            if (licenseService.checkLicenses()) {
                System.exit(0);
            }
        } catch (Exception e) {
            log.error("Error while checking licenses", e);
        }
        System.exit(1);
    }

    private Main() {}

    /**
     * Paths relative to the FilePathProvider that must all exist before the old export can run;
     * the list includes the je jar that move26Files deletes once the export has succeeded.
     */
    private static final String[] LIBS_261 =
                    {"", "dbupgrade/securewinbox.jar", "lib/activation-1.1.1.jar",
                                    "lib/bcpkix-jdk15on-1.47.jar", "lib/bcprov-jdk15on-1.47.jar",
                                    "lib/commons-codec-1.6.jar", "lib/commons-fileupload-1.2.2.jar",
                                    "lib/commons-io-2.0.1.jar", "lib/commons-logging-1.1.1.jar",
                                    "lib/commons-net-3.0.1.jar", "lib/freemarker-2.3.19.jar",
                                    "lib/httpclient-4.2.3.jar", "lib/httpcore-4.2.3.jar",
                                    "lib/httpmime-4.2.3.jar", "lib/jackson-core-asl-1.9.8.jar",
                                    "lib/jackson-mapper-asl-1.9.8.jar", "lib/je-5.0.58.jar",
                                    "lib/jjson-0.1.0.jar", "lib/jldap-ldap-20091007.jar",
                                    "lib/jldap-utilities-20091007.jar", "lib/jsslutils-1.0.5.jar",
                                    "lib/logback-classic-1.0.7.jar", "lib/logback-core-1.0.7.jar",
                                    "lib/lucene-core-3.6.1.jar", "lib/mail-1.4.5.jar",
                                    "lib/netty-3.5.11.Final.jar", "lib/org.restlet-2.1.4.jar",
                                    "lib/org.restlet.ext.crypto-2.1.4.jar",
                                    "lib/org.restlet.ext.fileupload-2.1.4.jar",
                                    "lib/org.restlet.ext.freemarker-2.1.4.jar",
                                    "lib/org.restlet.ext.jackson-2.1.4.jar",
                                    "lib/org.restlet.ext.simple-2.1.4.jar",
                                    "lib/org.restlet.ext.slf4j-2.1.4.jar",
                                    "lib/org.restlet.ext.ssl-2.1.4.jar",
                                    "lib/passwords-manager-2.0.jar", "lib/servlet-api-2.5.jar",
                                    "lib/simple-4.1.21.jar", "lib/slf4j-api-1.6.4.jar",
                                    "lib/stajistics-core-0.3.jar", "lib/stringsearch-2.0.jar",
                                    "lib/tdp-lib-commons-1.0.200.jar",
                                    "lib/wstrust-client-3.0.6.jar", "lib/zxing-core-2.1.jar",
                                    "lib/zxing-javase-2.1.jar"};
}
