/*
 * Fills BOX_META access records from the audit history, first from the swb-audit-*.log CSV files
 * in the log directory and then from the AUDIT_RECORDS table, as an H2 Flyway migration. The outer
 * class binds jOOQ to the migration's connection and turns any failure into a RuntimeException.
 * The inner Migration holds one run's state: the existing box/user pairs, name-to-id caches and an
 * insert counter. Both passes share the pair map and feed updateMetaData, so the file pass must
 * run before the database pass.
 */
package cz.drabevex.securewinbox.db.sql.h2

import com.fasterxml.jackson.dataformat.csv.CsvMapper
import com.fasterxml.jackson.dataformat.csv.CsvSchema
import cz.drabevex.securewinbox.db.fetchInteger
import cz.drabevex.securewinbox.db.schema.Tables.AUDIT_RECORDS
import cz.drabevex.securewinbox.db.schema.Tables.BOXES
import cz.drabevex.securewinbox.db.schema.Tables.BOX_META
import cz.drabevex.securewinbox.db.schema.Tables.DOMAINS
import cz.drabevex.securewinbox.db.schema.Tables.USERS
import cz.drabevex.securewinbox.utils.DateUtil
import cz.drabevex.securewinbox.utils.FileUtil
import java.nio.file.Files
import java.nio.file.Paths
import java.sql.Connection
import java.sql.Timestamp
import org.flywaydb.core.api.migration.jdbc.JdbcMigration
import org.jooq.Configuration
import org.jooq.SQLDialect
import org.jooq.impl.DSL
import org.jooq.impl.DSL.exists
import org.jooq.impl.DSL.select
import org.jooq.impl.DefaultConfiguration
import org.jooq.impl.DefaultConnectionProvider
import org.slf4j.LoggerFactory

class V1_18_1__Import_Audit_Logs : JdbcMigration {

    override fun migrate(connection: Connection) {
        // Every jOOQ statement below runs on the JDBC connection that Flyway passes in, using the
        // H2 dialect.
        val configuration = DefaultConfiguration().apply {
            set(SQLDialect.H2)
            set(DefaultConnectionProvider(connection))
        }
        try {
            Migration(configuration).migrate()
        } catch (e: Exception) {
            log.error("UPGRADE: migration failed", e)
            // The cause is logged above but not attached to the thrown exception, whose message
            // carries only the class name.
            throw RuntimeException("Migration: ${this.javaClass.simpleName} failed")
        }
    }

    /**
     * A new instance is built per migrate call, so the caches and the counter start empty on each
     * run.
     */
    class Migration(configuration: Configuration) {

        val db = DSL.using(configuration)

        /**
         * The log files have no header row, so columns are matched by position: the first CSV
         * field of a line is read as "date" and the seventh as "account".
         */
        val schema = CsvSchema.builder()
                .addColumn("date")
                .addColumn("src")
                .addColumn("ip_address")
                .addColumn("username")
                .addColumn("action")
                .addColumn("safebox")
                .addColumn("account")
                .build()!!

        /**
         * Reads one CSV line into a map keyed by the schema's column names.
         */
        val csvReader = CsvMapper().reader(Map::class.java).with(schema)!!

        /**
         * Number of BOX_META rows inserted; only updateMetaData increments it.
         */
        var count = 0

        /**
         * Both caches also store 0 for names that were not found, so a name that repeats is
         * queried only once.
         */
        val userMap = mutableMapOf<String, Int>()
        val boxMap = mutableMapOf<String, Int>()

        fun migrate() {
            log.info("UPGRADE: update passwords access metadata from SWB audit log files")

            // Maps each box id to the user ids that already have a BOX_META row for it.
            // updateMetaData adds each pair it inserts.
            val boxesMap = boxesWithMetaData()

            updateMetaDataFromAuditLogFiles(boxesMap)

            updateMetaDataFromAuditLogDb(boxesMap)

            log.info("UPGRADE: updated $count records")
        }

        /**
         * Groups the rows by box id and keeps only the user ids, as mutable sets that
         * updateMetaData can extend; boxes with no BOX_META rows are absent until getOrPut adds
         * them.
         */
        private fun boxesWithMetaData(): MutableMap<Int, MutableSet<Int>> {
            return db.select(BOX_META.BOX_ID, BOX_META.USER_ID).from(BOX_META)
                    .fetch()
                    .intoGroups(BOX_META.BOX_ID) { it.value2() }
                    .mapValuesTo(mutableMapOf()) { it.value.toMutableSet() }
        }

        private fun updateMetaDataFromAuditLogDb(boxesMap: MutableMap<Int, MutableSet<Int>>) {
            val AR = AUDIT_RECORDS.`as`("AR")
            // Keeps only records whose box still exists in BOXES.
            val existsBoxCond = exists(select(BOXES.ID).from(BOXES).where(AR.BOX_ID.eq(BOXES.ID)))
            val existsUserCond = exists(select(USERS.ID).from(USERS).join(DOMAINS).on(USERS.DOMAIN.eq(DOMAINS.ID))
                    .where(AR.USERNAME.eq(DOMAINS.NAME.concat("\\").concat(USERS.USERNAME))))
            val result = db.select(AR.TIMESTAMP, AR.USERNAME, AR.OWNER_ID, AR.BOX_ID).from(AR)
                    .where(AR.ACTION.`in`("GET PASSWORD", "VIEW ACCOUNT", "DOWNLOAD FILE"), existsBoxCond, existsUserCond, AR.SOURCE.eq("SAFE"))
                    .fetch()

            result.forEach {
                val userId = lookUpUser(it.value2())
                val boxId = it.value4()
                val timestamp = it.value1()
                // A null owner becomes 0, which never equals a user id that passed the check in
                // updateMetaData, so WATCHED is false.
                val ownerId = it.value3() ?: 0

                updateMetaData(boxesMap, boxId, userId, timestamp, ownerId)
            }
        }

        private fun updateMetaDataFromAuditLogFiles(boxesMap: MutableMap<Int, MutableSet<Int>>) {
            val filePathProvider = FileUtil.getFilePathProvider()
            // If the provider's "log" directory does not exist, no file is read and only the
            // database pass adds rows.
            val logsPath = Paths.get(filePathProvider.getPath("log"))
            if (Files.notExists(logsPath)) {
                log.info("UPGRADE: There are no SWB audit log files -> skipping import")
                return
            }

            // get all swb-audit-*.log files in the logs directory
            Files.list(logsPath).use { logFiles -> logFiles
                    .filter { it.fileName.toString().startsWith("swb-audit-") && it.fileName.toString().endsWith(".log") }
                    .flatMap(Files::lines)
                    .map {
                        // Each line is parsed on its own, and an exception here ends the migration
                        // through the wrapper in migrate(connection).
                        val entry: Map<String, String> = csvReader.readValue(it)
                        entry
                    }
                    .filter { it["src"] == "SAFE" }
                    .filter { it["action"] == "GET PASSWORD" }
                    .filter { it["username"] != null && it["safebox"] != null && it["account"] != null }
                    .filter { it["safebox"] != "PRIVATE" && it["account"] != "PRIVATE" }
                    .forEach {
                        // Nulls were filtered out above, so the elvis defaults only satisfy the
                        // map's nullable type.
                        val userId = lookUpUser(it["username"] ?: "")
                        val boxId = lookUpAccount(it["safebox"] ?: "", it["account"] ?: "")
                        val timestamp = Timestamp(DateUtil.parseLogDate(it["date"]).time)
                        // File entries carry no owner, so the owner id 0 leaves WATCHED false for
                        // them.
                        updateMetaData(boxesMap, boxId, userId, timestamp, 0)
                    }
            }
        }

        private fun updateMetaData(boxesMap: MutableMap<Int, MutableSet<Int>>, boxId: Int, userId: Int, timestamp: Timestamp, ownerId: Int) {
            // Adding the user to the box's set means each box/user pair without a BOX_META row is
            // inserted at most once, so the first matching entry wins. Files run before the
            // database, so a file entry takes precedence. An id of 0 means a lookup found nothing,
            // and the entry is skipped.
            if (userId > 0 && boxId > 0 && boxesMap.getOrPut(boxId) { mutableSetOf() }.add(userId)) {
                // Each new row records a single visit at the log entry's timestamp.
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

        fun lookUpUser(username: String) = userMap.getOrPut(username, {
            db.select(USERS.ID).from(USERS)
                    .join(DOMAINS).on(USERS.DOMAIN.eq(DOMAINS.ID))
                    .where(DOMAINS.NAME.concat("\\").concat(USERS.USERNAME).eq(username))
                    .fetchInteger() ?: 0
        })

        /**
         * The key joins both names, for example "Finance/Bank"; the result is the id of the box
         * named account whose parent box is named safebox, or 0.
         */
        fun lookUpAccount(safebox: String, account: String) = boxMap.getOrPut("$safebox/$account", {
            val SB = BOXES.`as`("SB")
            val ACC = BOXES.`as`("ACC")
            db.select(ACC.ID).from(ACC)
                    .join(SB).on(ACC.PARENT_ID.eq(SB.ID))
                    .where(SB.NAME.eq(safebox), ACC.NAME.eq(account))
                    .fetchInteger() ?: 0
        })

    }

    companion object {
        /**
         * Shared by the outer class and Migration.
         */
        val log = LoggerFactory.getLogger(V1_18_1__Import_Audit_Logs::class.java)!!
    }
}
