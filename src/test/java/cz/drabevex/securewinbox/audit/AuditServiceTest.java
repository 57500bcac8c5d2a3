/*
 * Writes three audit events through the Spring-built AuditService and reads them back with user
 * and event filters. It then ages one record so that manual archiving moves only that record into
 * a zip, and checks that two loopback syslog sockets got each event in CSV and CEF form. A
 * temporary copy of the home directory has syslog targets appended, and the securewinbox.home
 * property points the context at it. The context has to be built after that file and property
 * exist, and the finally block undoes the session, the property and the copy.
 */
package cz.drabevex.securewinbox.audit;

import static cz.drabevex.securewinbox.db.schema.Tables.AUDIT_RECORDS;
import static org.junit.Assert.assertEquals;

import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.logging.AuditEventAdministration;
import cz.drabevex.logging.AuditLogArchiveStats;
import cz.drabevex.logging.AuditLogLine;
import cz.drabevex.logging.AuditLogLineParser;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.MainConfig;
import cz.drabevex.securewinbox.services.AuditService;
import cz.drabevex.securewinbox.services.UserService;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jooq.impl.DSL;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Audit events written through AuditService as the Spring context wires it: read back from the
 * database by user and event, archived by age, and sent to syslog targets as CSV and CEF lines.
 */
public class AuditServiceTest {

	/**
	 * Blocks until one datagram arrives, failing after the socket timeout. It returns the text
	 * after the "[SecureAnyBox-audit] " tag, so the syslog header before it is cut off.
	 */
	private static String received(DatagramSocket socket) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
		socket.receive(p);
		String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
		// 21 is the length of "[SecureAnyBox-audit] " including its trailing blank, so the result
		// starts at the first field of the event.
		return msg.substring(msg.indexOf("[SecureAnyBox-audit] ") + 21);
	}

	/**
	 * Joins user, action and description of each line, each line ending in ';', so a whole result
	 * list can be compared as one string.
	 */
	private static String text(List<AuditLogLine> lines) {
		StringBuilder sb = new StringBuilder();
		lines.forEach(l -> sb.append(l.getUser()).append(' ').append(l.getAction()).append(' ').append(l.getDescription()).append(';'));
		return sb.toString();
	}

	@Test
	public void eventsAreFilteredByUserAndEventArchivedByAgeAndSentAsCsvAndCef() throws Exception {
		// Copies the checked-in home into a fresh directory, so appending to its
		// configuration.properties leaves the original untouched.
		Path home = Files.createTempDirectory("swb-home");
		FileUtils.copyDirectory(new File("home"), home.toFile());
		// Port 0 lets the system pick a free port on each socket, and that port is written into
		// the syslog settings below.
		try (DatagramSocket csv = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				DatagramSocket cef = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// A 10 second timeout makes a missing datagram fail the test instead of hanging it.
			csv.setSoTimeout(10000);
			cef.setSoTimeout(10000);
			// Declares two syslog instances, csv and cef. Each gets host, audit flag, its socket's
			// port and a format named after it in upper case, e.g.
			// syslog_csv_syslogAuditLogFormat=CSV.
			String syslog = "\nsyslog_instances=csv,cef\n";
			for (String f : new String[] {"csv", "cef"}) {
				syslog += "syslog_" + f + "_syslogHost=127.0.0.1\nsyslog_" + f + "_syslogAuditLog=true\nsyslog_" + f + "_syslogPort="
						+ (f.equals("csv") ? csv : cef).getLocalPort() + "\nsyslog_" + f + "_syslogAuditLogFormat=" + f.toUpperCase() + "\n";
			}
			Files.write(home.resolve("configuration.properties"), syslog.getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
			// Must be set before the context starts, so that the configuration is read from the
			// temporary home.
			System.setProperty("securewinbox.home", home.toString());
			try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(MainConfig.class)) {
				AuditService audit = spring.getBean(AuditService.class);
				User admin = spring.getBean(UserService.class).getAdmin();
				org.restlet.Response.setCurrent(null); // outside a request: the client is stored as "" (n/a in syslog)
				// Each audit call records the user of the session set here: joe for the first
				// event, DOM\ann for the next two.
				Session.overrideSession("joe", null);
				audit.audit(AuditEventAdministration.CREATE_USER, "carl");
				Session.overrideSession("DOM\\ann", null);
				audit.audit(AuditEventAdministration.DELETE_USER, "dave");
				audit.audit(AuditEventAdministration.CREATE_USER, "eve");

				List<AuditLogLine> lines = new ArrayList<>();
				// The user filter "dom\ANN" differs in case from the stored "DOM\ann" yet matches
				// both of ann's records, newest first. The return value is the match count.
				assertEquals(2, audit.loadLines(lines, "dom\\ANN", 10, admin, true, null, null, null, "USER_MANAGEMENT"));
				assertEquals("DOM\\ann DELETE_USER m:audit.delete.user[dave];DOM\\ann CREATE_USER m:audit.create.user[eve];", text(lines));
				lines.clear();
				// The added event list keeps only DELETE_USER, leaving one of ann's two records.
				assertEquals(1, audit.loadLines(lines, "ann", 10, admin, true, null, null, Arrays.asList("DELETE_USER"), "USER_MANAGEMENT"));
				// two blanks between the words: joe's record matches neither word
				lines.clear();
				assertEquals(2, audit.loadLines(lines, "ann  dave", 10, admin, true, null, null, null, "USER_MANAGEMENT"));

				// joe's record is four years old: only it is older than the archive age (36 months)
				DSL.using(spring.getBean(org.jooq.Configuration.class)).update(AUDIT_RECORDS)
						.set(AUDIT_RECORDS.TIMESTAMP, Timestamp.valueOf(java.time.LocalDateTime.now().minusYears(4)))
						.where(AUDIT_RECORDS.USERNAME.eq("joe")).execute();
				// Only the record backdated to four years ago is archived: archived lines is 1,
				// and the zip file name is returned in the stats.
				AuditLogArchiveStats stats = audit.manualArchive(admin);
				assertEquals(1, stats.getArchivedLines());
				String archived;
				// Reads the first entry of the archive zip, which holds the archived line as text.
				try (ZipFile zip = new ZipFile(stats.getFilename())) {
					archived = IOUtils.toString(zip.getInputStream(zip.entries().nextElement()), StandardCharsets.UTF_8);
				} finally {
					// Deletes the archive in finally, so it is removed even when reading it fails.
					new File(stats.getFilename()).delete();
				}
				// Parses the archived text back into a line; its description comes back wrapped in
				// brackets, as the expected string shows.
				AuditLogLine back = new AuditLogLineParser().parse(CharBuffer.wrap(archived));
				assertEquals("joe CREATE_USER [m:audit.create.user[carl]];", text(Arrays.asList(back)));
				lines.clear();
				// An empty user filter returns every remaining record; joe's is gone because
				// archiving removed it from the database.
				audit.loadLines(lines, "", 10, admin, true, null, null, null, "USER_MANAGEMENT");
				assertEquals("DOM\\ann DELETE_USER m:audit.delete.user[dave];DOM\\ann CREATE_USER m:audit.create.user[eve];", text(lines));

				// the syslog targets got each event as it was written, in the format each names
				AuditLogLine sent = new AuditLogLineParser().parse(CharBuffer.wrap("\"17/12/2026 10:00:00\"," + received(csv)));
				assertEquals("USER_MANAGEMENT n/a joe CREATE USER [carl];", sent.getSrc() + " " + sent.getIp() + " " + text(Arrays.asList(sent)));
				// The second CSV datagram is ann's delete; the client field is n/a because no
				// request response was current.
				assertEquals("USER_MANAGEMENT,n/a,DOM\\ann,DELETE USER,dave", received(csv));
				// The CEF line carries the source and event as signature id, a readable name,
				// severity 3 and key=value extensions.
				assertEquals("CEF:0|TDP|SecureAnyBox|4.3.7|USER_MANAGEMENT.CREATE_USER|create user|3|src=n/a suser=joe act=CREATE_USER user=carl",
						received(cef));
				// CEF escapes a backslash by doubling it, so DOM\ann is sent as DOM\\ann.
				assertEquals(true, received(cef).endsWith("suser=DOM\\\\ann act=DELETE_USER user=dave"));
			}
		} finally {
			// Clears the overridden session and the home property so that later tests in the same
			// JVM start without them.
			Session.clearCurrent();
			System.clearProperty("securewinbox.home");
			FileUtils.deleteQuietly(home.toFile());
		}
	}
}
