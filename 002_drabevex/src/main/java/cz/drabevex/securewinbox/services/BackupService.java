/*
 * Makes zip backups of the database together with configuration, ticket and key files, either on a
 * half-hourly schedule or on a manual request. The scheduled path reads its settings from config,
 * checks the configured time window, names the archive by backup date and skips if that archive
 * already exists. The manual path names the archive from a caller-supplied timestamp. Both paths
 * call doBackupToFile, which has the database write the archive and then reopens it as a zip file
 * system to move the data and add files. Both paths can then apply an owner, a group and POSIX
 * permissions, and both hold backupLock so they never write an archive at the same time.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.logging.LogUtils;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.tickets.TicketService;
import cz.drabevex.securewinbox.utils.FileUtil;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.jooq.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

public class BackupService extends ServiceBase {

	private static final Logger log = LoggerFactory.getLogger(BackupService.class);

	@Resource
	protected Config config;
	@Resource
	protected FilePathProvider filePathProvider;
	@Resource
	private TicketService ticketService;

	public BackupService(final Configuration configuration,
			final Configuration longTransactionConfiguration) {
		super(configuration, longTransactionConfiguration);
	}

	@Scheduled(cron = "0 0,30 * * * ?") // runs at minute 0 and 30 of every hour
	public void scheduledBackupDb() {
		// Shares the static lock with manualBackupDb, so a scheduled run waits for a manual backup
		// in progress.
		synchronized (backupLock) {
			if (!config.getBoolean("backupEnabled", true)) {
				log.debug("Scheduled backup is disabled.");
				return;
			}

			// LocalTime.parse throws on a malformed value, so the run fails before any file is
			// touched.
			final LocalTime cfgStartTime = LocalTime.parse(config.get("backupStartTime"));
			final LocalTime cfgEndTime = LocalTime.parse(config.get("backupEndTime"));

			final LocalDateTime now = LocalDateTime.now();
			if (!isBackupTimeNow(now, cfgStartTime, cfgEndTime)) {
				log.debug("Not backup time now (based on configuration) - skipping backup.");
				return;
			}

			final String dumpFilePath = config.get("backupFilePath");
			final String dumpFileName = config.get("backupFileName");
			final int backupDays = config.getInt("backupDays");
			final boolean overwritePerms = config.getBoolean("backupFileOverwritePerms");
			final String ownerUserStr = config.get("backupFileOwner");
			final String ownerPosixGroupStr = config.get("backupFilePosixGroup");
			final String posixPermsStr = config.get("backupFilePosixPerms");

			// With a window that starts before midnight, for example a start of 22:00, a run at
			// 01:30 is labelled with the previous day's date, so one night's window produces one
			// archive name.
			final String dateOfBackup = dateOfBackup(now, cfgStartTime);

			scheduledBackupDb(dumpFilePath, dumpFileName, dateOfBackup,
					overwritePerms, ownerUserStr, ownerPosixGroupStr, posixPermsStr, backupDays);
		}
	}

	/**
	 * Unlike the scheduled path, IOExceptions propagate to the caller, a partly written archive is
	 * left in place, and old backups are not pruned. An existing file with the same name stops the
	 * backup with an error message.
	 */
	public void manualBackupDb(final String dumpFilePath, final String dumpFileName, String timestamp, final boolean overwritePerms,
			final String ownerUserStr, final String ownerPosixGroupStr, final String posixPermsStr, Messages messages) throws IOException {
		synchronized (backupLock) {
			final Path archive;
			if (ValueUtil.isNotBlank(timestamp)) {
				archive = Paths.get(dumpFilePath, dumpFileName + "-" + timestamp + ".zip");
			} else {
				archive = Paths.get(dumpFilePath, dumpFileName + ".zip");
			}
			if (archive.toFile().exists()) {
				messages.addError(Localized.msg("m:backup.file.already.exist", archive));
				return;
			}

			log.info("Starting manual backup to file '" + archive + "' ...");

			doBackupToFile(archive);

			if (overwritePerms) {
				overwritePerms(archive, ownerUserStr, ownerPosixGroupStr, posixPermsStr);
			}

			log.info("Manual backup finished");
			messages.addSuccess(Localized.msg("m:backup.manual.finished", archive));
		}
	}

	private void scheduledBackupDb(final String dumpFilePath, final String dumpFileName, final String dateOfBackup,
			final boolean overwritePerms, final String ownerUserStr, final String ownerPosixGroupStr, final String posixPermsStr,
			final int backupDays) {
		// The existence check below makes the cron run, which fires every 30 minutes, produce at
		// most one archive per backup date.
		final Path archive = Paths.get(dumpFilePath, dumpFileName + "-" + dateOfBackup + ".zip");
		if (archive.toFile().exists()) {
			log.debug("Backup file '" + archive + "' already exists - skipping backup.");
			return;
		}

		log.info("Starting backup to file '" + archive + "' ...");

		// Separates a failure while the archive is built, where the partial file is deleted and
		// nothing else runs, from a failure while pruning old files, where the archive is kept and
		// permissions are still applied.
		boolean archiveComplete = false;
		try {
			doBackupToFile(archive);
			archiveComplete = true;
			deleteOldBackupFiles(dumpFilePath, dumpFileName, backupDays);
		} catch (RuntimeException | IOException e) {
			LogUtils.logError(log, "BACKUP: SecureAnyBox backup failed", e);
			if (!archiveComplete) {
				try {
					Files.deleteIfExists(archive);
				} catch (IOException ex) {
					LogUtils.logError(log, "BACKUP: Removal of incomplete backup file failed", ex);
				}
				return;
			}
		}

		if (overwritePerms) {
			overwritePerms(archive, ownerUserStr, ownerPosixGroupStr, posixPermsStr);
		}

		log.info("Backup finished");
	}

	private void overwritePerms(final Path archive, final String ownerUserStr, final String ownerPosixGroupStr,
			final String posixPermsStr) {
		// Permissions and group are set only where the default file system offers the POSIX view;
		// the owner change is attempted on every system.
		final boolean isPosix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
		if (isPosix) { // try posix support (linux servers)
			setFilePerms(archive, posixPermsStr);
			setFileGroupOwner(archive, ownerPosixGroupStr);
		}
		setFileUserOwner(archive, ownerUserStr);
	}

	private void doBackupToFile(final Path archive) throws IOException {
		// The rest of the method relies on this statement leaving a zip archive with data.mv.db at
		// its root.
		db().execute("BACKUP TO '" + archive + "'");

		// Changes made through the zip file system are written to the archive when the
		// try-with-resources block closes it.
		try (final FileSystem zipfs = FileSystems.newFileSystem(archive, Thread.currentThread().getContextClassLoader())) {
			// The directory must exist before the move into it can succeed.
			Files.createDirectories(zipfs.getPath("/db/passwords"));
			Files.move(zipfs.getPath("/data.mv.db"), zipfs.getPath("/db/passwords/data.mv.db")); // přesun souboru s DB do /db/passwords

			// The main configuration file is copied unconditionally, while the prev and good
			// copies and the tickets file are added only if they exist.
			final Path configFile = Paths.get(filePathProvider.getPath("configuration.properties"));
			final Path configFileDest = zipfs.getPath("/", "configuration.properties");
			FileUtil.copy(configFile, configFileDest); // úschova konfiguračního souboru do záložního archivu

			final Path configFilePrev = Paths.get(filePathProvider.getPath("configuration.prev"));
			if (Files.exists(configFilePrev)) {
				final Path configFilePrevDest = zipfs.getPath("/", "configuration.prev");
				FileUtil.copy(configFilePrev, configFilePrevDest); // úschova konfiguračního souboru do záložního archivu
			}

			final Path configFileGood = Paths.get(filePathProvider.getPath("configuration.good"));
			if (Files.exists(configFileGood)) {
				final Path configFileGoodDest = zipfs.getPath("/", "configuration.good");
				FileUtil.copy(configFileGood, configFileGoodDest); // úschova konfiguračního souboru do záložního archivu
			}

			final Path ticketsFile = Paths.get(ticketService.getTicketsFilePath());
			if (Files.exists(ticketsFile)) {
				final Path ticketsFileDest = zipfs.getPath("/", FileUtil.getFileName(ticketsFile));
				FileUtil.copy(ticketsFile, ticketsFileDest); // úschova souboru s ticket codes do záložního archivu
			}

			// Files.list throws if a keys directory is missing, which fails the whole backup and,
			// on the scheduled path, deletes the archive.
			backupKeys(zipfs, "keys/httpsKeystore"); // úschova klíčů aplikace
			backupKeys(zipfs, "keys/regHttpsKeystore");
			backupKeys(zipfs, "keys/proxyHttpsKeystore");
			backupKeys(zipfs, "files/kshield/apiCert");
		}
	}

	// Smaže obsah složky backupy - smaže všechny zazipované zálohy mimo těch nejnovějších - ponechá pouze vybraný počet záloh
	private void deleteOldBackupFiles(final String dumpFilePath, final String dumpFileName, final int backupDays) throws IOException {
		// The TreeMap keeps names in sorted order, and the names differ only by an ISO yyyy-MM-dd
		// date, so firstKey is always the oldest backup. For example, with backupDays 7 and 9
		// matching files, the loop deletes the two oldest.
		final SortedMap<String, Path> backupFiles = new TreeMap<>();
		final List<Path> oldBackupFiles = new ArrayList<>();
		// walkFileTree also descends into subdirectories, so matching files there are counted and
		// pruned too.
		Files.walkFileTree(Paths.get(dumpFilePath), new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
				Objects.requireNonNull(file);
				final String fileName = FileUtil.getFileName(file);
				// Only names of the form name-YYYY-MM-DD.zip count, so manual archives without a
				// suffix, or with a timestamp in another format, are never pruned.
				if (fileName.matches("^" + dumpFileName + "[-][0-9]{4}[-][0-9]{2}[-][0-9]{2}\\.zip$")) {
					backupFiles.put(fileName, file);
				} else if (fileName.matches("^secureanybox-db-[0-9]+\\.zip$")) { // staré zálohy databáze
					oldBackupFiles.add(file);
				}
				return FileVisitResult.CONTINUE;
			}
		});
		// A backupDays of 0 deletes every dated backup, including the one just written.
		while (backupFiles.size() > backupDays) {
			final String key = backupFiles.firstKey();
			Files.delete(backupFiles.get(key));
			backupFiles.remove(key);
		}
		// Files matching the older naming pattern are removed only once the full number of dated
		// backups is present.
		if (backupFiles.size() == backupDays) {
			// smazat staré zálohy databáze, pokud je již k dispozici plný počet nových záloh
			if (!oldBackupFiles.isEmpty()) {
				for (final Path file : oldBackupFiles) {
					Files.delete(file);
				}
			}
		}
	}

	/**
	 * Both bounds are inclusive. With start 22:00 and end 06:00, a run at 23:30 passes through the
	 * OR branch and a run at 12:00 fails. Equal bounds accept every run.
	 */
	private boolean isBackupTimeNow(final LocalDateTime currentDateTime, final LocalTime cfgStartTime, final LocalTime cfgEndTime) {
		if (cfgStartTime.equals(cfgEndTime)) { // kontinuální backup - spouštět v každý naplánovaný interval
			return true;
		} else {
			// Truncating to minutes keeps the end minute inclusive even when the run starts a few
			// seconds after the cron time.
			final LocalTime now = currentDateTime.toLocalTime().truncatedTo(ChronoUnit.MINUTES);
			if (cfgStartTime.isBefore(cfgEndTime)) { // interval je v rámci jednoho dne
				return now.compareTo(cfgStartTime) >= 0 && now.compareTo(cfgEndTime) <= 0;
			} else { // interval překračuje rozmezí dvou dní
				return now.compareTo(cfgStartTime) >= 0 || now.compareTo(cfgEndTime) <= 0;
			}
		}
	}

	private String dateOfBackup(final LocalDateTime currentDateTime, final LocalTime cfgStartTime) {
		final LocalTime now = currentDateTime.toLocalTime();
		// Any time at or after the start belongs to today's backup, and anything earlier belongs
		// to yesterday's.
		final boolean today = now.compareTo(cfgStartTime) >= 0;
		final LocalDate retDate;
		if (today) {
			retDate = currentDateTime.toLocalDate();
		} else {
			retDate = currentDateTime.toLocalDate().minusDays(1);
		}
		return retDate.format(DateTimeFormatter.ISO_LOCAL_DATE);
	}

	/**
	 * A blank name skips the change. Lookup or set failures are logged, not thrown, so the backup
	 * still counts as finished.
	 */
	private void setFileUserOwner(final Path archive, final String ownerUserStr) {
		if (ValueUtil.isNotBlank(ownerUserStr)) {
			log.debug("BACKUP: Modifying owner of file '" + archive.toFile().getName() + "' to '" + ownerUserStr + "'");
			try {
				final UserPrincipal newUserPrincipal = FileSystems.getDefault().getUserPrincipalLookupService()
						.lookupPrincipalByName(ownerUserStr);
				System.out.println("aktuaální user: " + Files.getOwner(archive, LinkOption.NOFOLLOW_LINKS));
				Files.setOwner(archive, newUserPrincipal);
			} catch (IOException e) {
				LogUtils.logError(log, "BACKUP: Modification of file owner failed", e);
			}
		}
	}

	private void setFileGroupOwner(final Path archive, final String ownerGroupStr) {
		if (ValueUtil.isNotBlank(ownerGroupStr)) {
			log.debug("BACKUP: Modifying group of file '" + archive.toFile().getName() + "' to '" + ownerGroupStr + "'");
			try {
				final GroupPrincipal newGroupPrincipal = FileSystems.getDefault().getUserPrincipalLookupService()
						.lookupPrincipalByGroupName(ownerGroupStr);
				// A null view would raise a NullPointerException, which is caught and logged here
				// because RuntimeException is included.
				Files.getFileAttributeView(archive, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(newGroupPrincipal);
			} catch (RuntimeException | IOException e) {
				LogUtils.logError(log, "BACKUP: Modification of file group failed", e);
			}
		}
	}

	private void setFilePerms(final Path archive, final String posixPermsStr) {
		if (ValueUtil.isNotBlank(posixPermsStr)) {
			log.debug("BACKUP: Modifying permissions of file '" + archive.toFile().getName() + "' to '" + posixPermsStr + "'");
			try {
				// PosixFilePermissions.fromString expects a nine-character form such as rw-r-----,
				// and an invalid string throws IllegalArgumentException, which is logged.
				Files.setPosixFilePermissions(archive, PosixFilePermissions.fromString(posixPermsStr));
			} catch (RuntimeException | IOException e) {
				LogUtils.logError(log, "BACKUP: Modification of file permissions failed", e);
			}
		}
	}

	/**
	 * Only the direct entries of the directory are listed. Each one is copied under the same
	 * relative path inside the archive.
	 */
	private void backupKeys(final FileSystem zipfs, final String keysDir) throws IOException {
		final Path keysPath = Paths.get(filePathProvider.getPath(keysDir));
		final String zipKeysDir = "/" + keysDir;
		Files.createDirectories(zipfs.getPath(zipKeysDir));
		try (final Stream<Path> stream = Files.list(keysPath)) {
			stream.forEach((file) -> {
				final Path dest = zipfs.getPath(zipKeysDir, FileUtil.getFileName(file));
				FileUtil.copy(file, dest); // úschova klíčů aplikace
			});
		}
	}

	/**
	 * Being static, the lock is shared by every instance of this service.
	 */
	private static final Object backupLock = new Object();

}
