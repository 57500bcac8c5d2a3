/*
 * Flyway Java migration for H2 that wraps the given JDBC connection in a jOOQ configuration and
 * runs the nested Migration. That class ORs bit 1024 into BOX_ACL of every user and domain, and
 * adds 256 or 512 where hasPerm matches permission 2 or 4. If a root box exists, it also ORs 1024
 * into that box's ACL rights. Any exception is logged and replaced by a RuntimeException, so
 * Flyway stops the run.
 */
package cz.drabevex.securewinbox.db.sql.h2

import cz.drabevex.securewinbox.db.dao.BoxDAO
import cz.drabevex.securewinbox.db.hasPerm
import cz.drabevex.securewinbox.db.schema.Tables.ACLS
import cz.drabevex.securewinbox.db.schema.Tables.DOMAINS
import cz.drabevex.securewinbox.db.schema.Tables.USERS
import org.flywaydb.core.api.migration.jdbc.JdbcMigration
import org.jooq.Configuration
import org.jooq.DSLContext
import org.jooq.SQLDialect
import org.jooq.impl.DSL
import org.jooq.impl.DefaultConfiguration
import org.jooq.impl.DefaultConnectionProvider
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.sql.Connection

class V1_14_1__Create_Private_Permission : JdbcMigration {

    companion object {
        val log: Logger = LoggerFactory.getLogger(V1_14_1__Create_Private_Permission::class.java)
    }

    /**
     * DefaultConnectionProvider makes every jOOQ and BoxDAO statement run on this same
     * Flyway-supplied connection.
     */
    override fun migrate(connection: Connection) {
        val configuration = DefaultConfiguration()
        configuration.set(SQLDialect.H2)
        configuration.set(DefaultConnectionProvider(connection))
        try {
            Migration(configuration).migrate()
        } catch (e: Exception) {
            log.error("UPGRADE: migration failed", e)
            throw RuntimeException("Migration: " + this.javaClass.simpleName + "failed")
        }
    }


    /**
     * Builds a DSLContext and a BoxDAO from one configuration, so both issue their statements on
     * the migration's connection.
     */
    class Migration(configuration: Configuration) {
        val db: DSLContext = DSL.using(configuration)
        val boxDAO = BoxDAO(configuration)

        /**
         * bitOr only sets bits, so values already holding a bit stay unchanged. For example,
         * BOX_ACL 6 becomes 1030 after the first update, and 1286 if hasPerm then matches
         * permission 2.
         */
        fun migrate() {
            log.info("UPGRADE: updating users and domains")
            // every user and domain gets permission bit 1024
            db.update(USERS)
                    .set(USERS.BOX_ACL, USERS.BOX_ACL.bitOr(1024))
                    .execute()
            db.update(DOMAINS)
                    .set(DOMAINS.BOX_ACL, DOMAINS.BOX_ACL.bitOr(1024))
                    .execute()

            // holders of permission 2 get bit 256
            db.update(USERS)
                    .set(USERS.BOX_ACL, USERS.BOX_ACL.bitOr(256))
                    .where(hasPerm(2, USERS.BOX_ACL))
                    .execute()

            db.update(DOMAINS)
                    .set(DOMAINS.BOX_ACL, DOMAINS.BOX_ACL.bitOr(256))
                    .where(hasPerm(2, DOMAINS.BOX_ACL))
                    .execute()

            // holders of permission 4 get bit 512
            db.update(USERS)
                    .set(USERS.BOX_ACL, USERS.BOX_ACL.bitOr(512))
                    .where(hasPerm(4, USERS.BOX_ACL))
                    .execute()

            db.update(DOMAINS)
                    .set(DOMAINS.BOX_ACL, DOMAINS.BOX_ACL.bitOr(512))
                    .where(hasPerm(4, DOMAINS.BOX_ACL))
                    .execute()

            // This check runs after the user and domain updates, so those stay applied even when
            // it returns early.
            if (!boxDAO.hasRootBox()) {
                log.info("UPGRADE: there is no root box => skipping migration")
                return
            }

            log.info("UPGRADE: updating root box ACL")
            // Only ACL rows whose BOX_ID equals the root box id change, and both stored rights
            // columns get bit 1024.
            db.update(ACLS)
                    .set(ACLS.RIGHTS, ACLS.RIGHTS.bitOr(1024))
                    .set(ACLS.EFFECTIVE_RIGHTS, ACLS.EFFECTIVE_RIGHTS.bitOr(1024))
                    .where(ACLS.BOX_ID.eq(boxDAO.rootBoxId))
                    .execute()
            log.info("UPGRADE: finished")
        }
    }

}
