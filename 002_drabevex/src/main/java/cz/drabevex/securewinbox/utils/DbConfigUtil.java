/*
 * Holds database URL templates and records an installation timestamp in a file whose content is
 * the SHA-256 hash of that timestamp's eight big-endian bytes. createInstallationTimestamp creates
 * the file and writes the hash. resolveInstallationDate later recomputes the hash from the file's
 * own timestamps and compares it with the content, and it also requires the database file, if
 * present, to be no older. Both return null on failure instead of throwing.
 */
package cz.drabevex.securewinbox.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility spravy databaze.
 *
 */
public final class DbConfigUtil {
	/**
	 * The placeholder takes the directory that holds the H2 database named data.
	 */
	public static final String H2_URL = "jdbc:h2:%s/data;CACHE_SIZE=32768;QUERY_CACHE_SIZE=1024";
	/**
	 * The first placeholder is the host and the second is the database name.
	 */
	public static final String MYSQL_URL = "jdbc:mysql://%s/%s?useUnicode=true&characterEncoding=utf8&jdbcCompliantTruncation=false&tinyInt1isBit=true&zeroDateTimeBehavior=convertToNull&sessionVariables=sql_mode='ANSI'";
	public static final String DB_DIR = "db/passwords";
	
	public static byte[] longToBytes(long val) {
		return ByteBuffer.allocate(Long.SIZE/Byte.SIZE).putLong(val).array();
	}

	public static byte[] hash(byte[] data) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(data);
		return md.digest();
	}

	/**
	 * Uses the earlier of creation and last-modified time in milliseconds; for example, created
	 * 2000 and modified 1500 yields 1500.
	 */
	public static long getOldestTimestamp(BasicFileAttributes dbAttrs) {
		long ret = dbAttrs.creationTime().toMillis();
		if (dbAttrs.lastModifiedTime().toMillis() < ret)
			ret = dbAttrs.lastModifiedTime().toMillis();

		return ret;
	}

	public static Date createInstallationTimestamp(Path dateFile) {
		Date ret = null;

		// pokud nebylo mozne zapsat soubor, vraci null
		try {
			// createFile fails when the file already exists, so an existing timestamp file is
			// never overwritten and null is returned.
			Files.createFile(dateFile);
			BasicFileAttributes attrs = Files.readAttributes(dateFile, BasicFileAttributes.class);
			long timestamp = getOldestTimestamp(attrs);
			byte[] data = hash(longToBytes(timestamp));
			Files.write(dateFile, data);

			ret = new Date(timestamp);
		} catch (IOException | NoSuchAlgorithmException e) {
			// soubor nelze zapsat
			log.debug("Failed to write '{}'! {}", dateFile.toString(), e.getMessage());
		}
		
		return ret;
	}

	public static Date resolveInstallationDate(Path dateFile, Path dbFile) {
		Date ret = null;

		// kontroluj mozne podvrzeni souboru s datem instalace
		try {
			BasicFileAttributes attrs = Files.readAttributes(dateFile, BasicFileAttributes.class);
			long instTimestamp = getOldestTimestamp(attrs);
			byte[] data = hash(longToBytes(instTimestamp));

			byte[] ts = Files.readAllBytes(dateFile);
			if (Arrays.equals(ts, data)) {
				// kontrola i souboru db
				if (Files.exists(dbFile)) {
					BasicFileAttributes dbAttrs = Files.readAttributes(dbFile, BasicFileAttributes.class);
					long dbTimestamp = getOldestTimestamp(dbAttrs);

					// A database file older than the recorded installation makes the result stay
					// null.
					if (dbTimestamp >= instTimestamp)
						ret = new Date(instTimestamp);
				}
				else
					ret = new Date(instTimestamp);
			}
		} catch (IOException | NoSuchAlgorithmException e) {
			// soubor neprectu
			log.debug("Failed to read '{}'! {}", dateFile.toString(), e.getMessage());
		}
		
		return ret;
	}

	private static final Logger log = LoggerFactory.getLogger(DbConfigUtil.class);
	
	private DbConfigUtil() {
		throw new AssertionError();
	}
}
