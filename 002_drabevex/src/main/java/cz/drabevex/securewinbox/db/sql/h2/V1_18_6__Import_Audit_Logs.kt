/*
 * Reads zipped audit logs from the log directory and records, for each password read from a shared
 * safe, that the user has accessed that box. The Flyway entry point wraps the JDBC connection in
 * an H2 jOOQ configuration and runs Migration. Migration first loads the existing box/user pairs
 * from BOX_META, then streams every line of every matching zip through a CSV reader. It resolves
 * each line to a user ID and box ID with cached lookups and inserts only pairs not yet known. The
 * row counter and the two lookup caches live on the Migration instance and span the whole run.
 */
package cz.drabevex.securewinbox.db.sql.h2

import com.fasterxml.jackson.databind.ObjectReader
import com.fasterxml.jackson.dataformat.csv.CsvMapper
import com.fasterxml.jackson.dataformat.csv.CsvSchema

import cz.drabevex.securewinbox.db.fetchInteger
import cz.drabevex.securewinbox.db.schema.Tables.BOXES
import cz.drabevex.securewinbox.db.schema.Tables.BOX_META
import cz.drabevex.securewinbox.db.schema.Tables.DOMAINS
import cz.drabevex.securewinbox.db.schema.Tables.USERS
import cz.drabevex.securewinbox.utils.DateUtil.parseLogDate
import cz.drabevex.securewinbox.utils.FileUtil

import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Paths
import java.sql.Connection
import java.sql.Timestamp

import org.flywaydb.core.api.migration.jdbc.JdbcMigration
import org.jooq.Configuration
import org.jooq.SQLDialect
import org.jooq.impl.DSL
import org.jooq.impl.DefaultConfiguration
import org.jooq.impl.DefaultConnectionProvider
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class V1_18_6__Import_Audit_Logs : JdbcMigration {
    companion object {
        val log: Logger = LoggerFactory.getLogger(V1_18_6__Import_Audit_Logs::class.java)
    }

    override fun migrate(connection: Connection) {
        val config = DefaultConfiguration().apply {
            set(SQLDialect.H2)
            set(DefaultConnectionProvider(connection))
        }
        try {
            Migration(config).migrate()
        } catch (e: Exception) {
            // The original exception and its stack trace are logged here; the exception thrown to
            // Flyway carries only a message naming this class.
            log.error("UPGRADE: migration failed", e)
            throw RuntimeException("Migration: ${this.javaClass.simpleName}failed" )
        }
    }

    class Migration(configuration: Configuration) {
        val db = DSL.using(configuration)

        /**
         * No header row is read, so fields map to these names by position: the first field becomes
         * "date", the seventh "account".
         */
        val schema: CsvSchema = CsvSchema.builder()
                .addColumn("date")
                .addColumn("src")
                .addColumn("ip_address")
                .addColumn("username")
                .addColumn("action")
                .addColumn("safebox")
                .addColumn("account").build()
        /**
         * Reads one CSV line into a Map keyed by the schema's column names.
         */
        val csvReader: ObjectReader = CsvMapper().reader(Map::class.java).with(schema)

        /**
         * Counts inserted BOX_META rows and is reported after the import.
         */
        var count = 0

        /**
         * Caches username to user ID, including 0 for names with no match, so each name is queried
         * at most once.
         */
        val userMap = mutableMapOf<String, Int>()
        /**
         * Keyed by "safebox/account", for example "Finance/bank", and likewise holds 0 for pairs
         * with no match.
         */
        val boxMap = mutableMapOf<String, Int>()

        fun migrate() {
            log.info("UPGRADE: update passwords access metadata from zipped SWB audit log files")
            // Box ID mapped to the set of user IDs that already have a BOX_META row for that box;
            // only other pairs are inserted, and each inserted pair is added.
            val boxesMap = boxesWithMetaData()
            updateMetaDataFromZippedAuditLogFiles(boxesMap)
            log.info("UPGRADE: updated $count records")
        }

        private fun boxesWithMetaData(): MutableMap<Int, MutableSet<Int>> {
            // Groups every BOX_META user ID under its box ID.
            val map = db.select(BOX_META.BOX_ID, BOX_META.USER_ID)
                    .from(BOX_META)
                    .fetch().intoGroups(BOX_META.BOX_ID){ it.value2() }

            // Sets are mutable so each pair is added once inserted.
            return map.mapValuesTo(mutableMapOf()) { it.value.toMutableSet() }
        }

        private fun updateMetaDataFromZippedAuditLogFiles(boxesMap: MutableMap<Int, MutableSet<Int>>) {
            val filePathProvider = FileUtil.getFilePathProvider()
            val logsPath = Paths.get(filePathProvider.getPath("log"))

            // A missing log directory is not an error, so the migration finishes with zero
            // inserts.
            if (Files.notExists(logsPath)) {
                log.info("UPGRADE: There are no SWB audit log files -> skipping import")
                return
            }

            Files.list(logsPath).use { logFiles -> logFiles
                    .filter { it.fileName.toString().startsWith("swb-audit-") && it.fileName.toString().endsWith(".log.zip")  }
                    .flatMap {
                        // Opens the zip archive as a read-only file system so its entries can be
                        // listed like files.
                        val zipFs = FileSystems.newFileSystem(it, Thread.currentThread().contextClassLoader)
                        // flatMap closes each mapped stream after its elements have been consumed,
                        // so this handler closes the zip once all its lines are processed.
                        zipFs.rootDirectories.toList().stream().onClose { zipFs.close() }
                    }
                    .flatMap {
                        // Only entries directly under the archive root are listed.
                        Files.list(it)
                    }
                    .flatMap {
                        // Files.lines decodes each entry as UTF-8.
                        Files.lines(it)
                    }
                    .map {
                        // A line that fails to parse throws, which aborts the import through the
                        // catch in the outer migrate.
                        csvReader.readValue(it) as Map<*,*>
                    }
                    .filter {
                        it["src"] == "SAFE"
                    }
                    .filter {
                        it["action"] == "GET PASSWORD"
                    }
                    .filter {
                        // A line with fewer than seven fields leaves later keys absent, and those
                        // lines are dropped here.
                        it["username"] != null && it["safebox"] != null && it["account"] != null
                    }
                    .filter {
                        (it["safebox"] != "PRIVATE") && (it["account"] != "PRIVATE")
                    }
                    .forEach {
                        // Either lookup returns 0 when nothing matches, and updateMetaData then
                        // skips the line.
                        val userId = lookUpUser(it["username"] as String? ?: "")
                        val boxId = lookUpAccount(it["safebox"] as String? ?: "", it["account"] as String? ?: "")
                        val timestamp = Timestamp(parseLogDate(it["date"] as String?).time)
                        // With owner 0 and only positive user IDs inserted, WATCHED is always
                        // written as false here.
                        updateMetaData(boxesMap, boxId, userId, timestamp, 0)
                    }
            }
        }

        /**
         * Set.add returns false for a user already recorded, so only the first sighting of a pair
         * inserts a row. For example, if box 5 holds {3}, user 3 inserts nothing, while user 7
         * inserts a row and the set becomes {3, 7}.
         */
        private fun updateMetaData(boxesMap: MutableMap<Int, MutableSet<Int>>, boxId: Int, userId: Int, timestamp: Timestamp, ownerId: Int) {
            if (userId > 0 && boxId > 0) {
                if (boxesMap.getOrPut(boxId) { mutableSetOf() }.add(userId)) { // insert into BOX_META if there is user ID who has not yet accessed the password
                    db.insertInto(BOX_META)
                            .set(BOX_META.ACCESSED, true)
                            .set(BOX_META.LAST_VISIT, timestamp)
                            .set(BOX_META.BOX_ID, boxId)
                            .set(BOX_META.USER_ID, userId)
                            .set(BOX_META.VISIT_COUNT, 1)
                            .set(BOX_META.WATCHED, userId == ownerId)
                            .execute()
                    count++
                }
            }
        }

        fun lookUpUser(username: String): Int = userMap.getOrPut(username) {
                // Matches the name as domain, a single backslash, then username, for example
                // "CORP\jdoe".
                db.select(USERS.ID)
                        .from(USERS)
                        .join(DOMAINS)
                        .on(USERS.DOMAIN.eq(DOMAINS.ID))
                        .where(DOMAINS.NAME.concat("\\").concat(USERS.USERNAME).eq(username))
                        .fetchInteger() ?: 0
            }

        fun lookUpAccount(safebox: String, account: String): Int = boxMap.getOrPut("$safebox/$account") {
            val sb = BOXES.`as`("SB")
            val acc = BOXES.`as`("ACC")

            // Self-join on BOXES that finds an account box whose parent box has the safebox name.
            db.select(acc.ID)
                    .from(acc)
                    .join(sb)
                    .on(acc.PARENT_ID.eq(sb.ID))
                    .where((sb.NAME.eq(safebox)).and(acc.NAME.eq(account)))
                    .fetchInteger() ?: 0
        }
    }
}
