/*
 * Starts the full context on a copied home and checks that the scheduled backup is among the
 * registered tasks. It then runs a manual backup into that home and opens the zip to look for the
 * database file and the key folders. At the end it deletes the home directory and clears the home
 * property.
 */
package cz.drabevex.securewinbox.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.securewinbox.TestHome;
import cz.drabevex.securewinbox.server.MainConfig;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.scheduling.config.ScheduledTaskHolder;

/**
 * The backup that the context schedules every half hour, on a fresh home: every key folder it
 * copies is there, so the archive is written whole.
 */
public class BackupServiceTest {

	@Test
	public void backupOfAFreshHomeHoldsTheDatabaseAndEveryKeyFolder() throws Exception {
		Path home = TestHome.copy();
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(MainConfig.class)) {
			// Joins the text of every scheduled task from every ScheduledTaskHolder bean, so the
			// check matches the method name whatever trigger the task uses.
			String scheduled = spring.getBeansOfType(ScheduledTaskHolder.class).values().stream()
					.flatMap(h -> h.getScheduledTasks().stream()).map(Object::toString).collect(Collectors.joining(" "));
			assertTrue(scheduled, scheduled.contains("BackupService.scheduledBackupDb"));
			Messages messages = new Messages();
			// The target directory is the home itself and the name is "backup", which ends up as
			// backup.zip there, as the lines below open it.
			spring.getBean(BackupService.class).manualBackupDb(home.toString(), "backup", "", false, null, null, null, messages);
			// The run must report exactly one message.
			assertEquals(1, messages.getMessages().size());
			// The cast picks the ClassLoader overload, since a bare null would be ambiguous with
			// the Map overload that newer JDKs also provide.
			try (FileSystem zip = FileSystems.newFileSystem(home.resolve("backup.zip"), (ClassLoader) null)) {
				assertTrue(Files.exists(zip.getPath("/db/passwords/data.mv.db")));
				assertTrue(Files.isDirectory(zip.getPath("/keys/proxyHttpsKeystore")));
				// These paths are checked as directories, so a folder counts even when it is
				// empty.
				assertTrue(Files.isDirectory(zip.getPath("/files/kshield/apiCert")));
			}
		} finally {
			System.clearProperty("securewinbox.home");
			FileUtils.deleteQuietly(home.toFile());
		}
	}
}
