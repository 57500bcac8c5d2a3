/*
 * Flyway runs this H2 migration with a JDBC connection. The connection is wrapped in a jOOQ
 * configuration and handed to Migration. Migration ORs new bits into BOX_ACL on users and domains,
 * and, when a root box exists, into that box's ACL rows.
 */
package cz.drabevex.securewinbox.db.sql.h2

import cz.drabevex.securewinbox.db.dao.BoxDAO
import cz.drabevex.securewinbox.db.hasPerm
import cz.drabevex.securewinbox.db.schema.Tables.ACLS
import cz.drabevex.securewinbox.db.schema.Tables.DOMAINS
import cz.drabevex.securewinbox.db.schema.Tables.USERS
import java.sql.Connection
import org.flywaydb.core.api.migration.jdbc.JdbcMigration
import org.jooq.Configuration
import org.jooq.DSLContext
import org.jooq.SQLDialect
import org.jooq.impl.DSL
import org.jooq.impl.DefaultConfiguration
import org.jooq.impl.DefaultConnectionProvider
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class V1_14_1__Create_Private_Permission: JdbcMigration {

    class Migration(configuration: Configuration) {

        val db: DSLContext = DSL.using(configuration)

        val boxDAO = BoxDAO(configuration)

        /**
         * Order matters only around the root box check: the user and domain updates run first and
         * stay applied even when the method returns early.
         */
        fun migrate() {
            log.info("UPGRADE: updating users and domains")
            // Every row in users and domains gets bit 1024, with no condition.
            db.update(USERS)
                .set<Int>(USERS.BOX_ACL, USERS.BOX_ACL.bitOr(1024))
                .execute()
            db.update(DOMAINS)
                .set<Int>(DOMAINS.BOX_ACL, DOMAINS.BOX_ACL.bitOr(1024))
                .execute()

            // Rows for which hasPerm(2, ...) holds also get bit 256. For example, an ACL of 2
            // becomes 2 | 1024 = 1026 above, then 1026 | 256 = 1282 here, if hasPerm(2) is true
            // for it.
            db.update(USERS)
                .set<Int>(USERS.BOX_ACL, USERS.BOX_ACL.bitOr(256))
                .where(hasPerm(2, USERS.BOX_ACL))
                .execute()
            db.update(DOMAINS)
                .set<Int>(DOMAINS.BOX_ACL, DOMAINS.BOX_ACL.bitOr(256))
                .where(hasPerm(2, DOMAINS.BOX_ACL))
                .execute()

            // Same pattern, with hasPerm(4, ...) adding bit 512.
            db.update(USERS)
                .set<Int>(USERS.BOX_ACL, USERS.BOX_ACL.bitOr(512))
                .where(hasPerm(4, USERS.BOX_ACL))
                .execute()
            db.update(DOMAINS)
                .set<Int>(DOMAINS.BOX_ACL, DOMAINS.BOX_ACL.bitOr(512))
                .where(hasPerm(4, DOMAINS.BOX_ACL))
                .execute()

            if (!boxDAO.hasRootBox()) {
                log.info("UPGRADE: there is no root box => skipping migration")
                return
            }

            log.info("UPGRADE: updating root box ACL")
            // Both RIGHTS and EFFECTIVE_RIGHTS get bit 1024, and only on the ACL rows of the root
            // box.
            db.update(ACLS)
                .set<Int>(ACLS.RIGHTS, ACLS.RIGHTS.bitOr(1024))
                .set<Int>(ACLS.EFFECTIVE_RIGHTS, ACLS.EFFECTIVE_RIGHTS.bitOr(1024))
                .where(ACLS.BOX_ID.eq(boxDAO.rootBoxId))
                .execute()

            log.info("UPGRADE: finished")
        }
    }

    companion object {

        val log: Logger = LoggerFactory.getLogger(V1_14_1__Create_Private_Permission::class.java)
    }

    override fun migrate(connection: Connection) {
        val configuration = DefaultConfiguration()
        configuration.set(SQLDialect.H2)
        configuration.set(DefaultConnectionProvider(connection))

        try {
            val migration = Migration(configuration)
            migration.migrate()
        } catch (ex: Exception) {
            log.error("UPGRADE: migration failed", ex)
            throw RuntimeException("Migration: ${javaClass.simpleName}" + "failed")
        }
    }
}
