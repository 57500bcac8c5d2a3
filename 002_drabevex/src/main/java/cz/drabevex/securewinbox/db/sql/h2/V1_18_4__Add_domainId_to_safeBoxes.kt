/*
 * Sets each owned box's DOMAIN_ID to the domain of its owning user, as an H2 Flyway migration run
 * through jOOQ on the supplied connection. A single UPDATE does the work, and its row count is
 * logged. Any exception is logged and then rethrown as a RuntimeException.
 */
package cz.drabevex.securewinbox.db.sql.h2

import cz.drabevex.securewinbox.db.schema.Tables.BOXES
import cz.drabevex.securewinbox.db.schema.Tables.USERS
import java.sql.Connection
import org.flywaydb.core.api.migration.jdbc.JdbcMigration
import org.jooq.Configuration
import org.jooq.SQLDialect
import org.jooq.impl.DSL
import org.jooq.impl.DSL.select
import org.jooq.impl.DefaultConfiguration
import org.jooq.impl.DefaultConnectionProvider
import org.slf4j.LoggerFactory

class V1_18_4__Add_domainId_to_safeBoxes : JdbcMigration {

    override fun migrate(connection: Connection) {
        val configuration = DefaultConfiguration().apply {
            set(SQLDialect.H2)
            set(DefaultConnectionProvider(connection))
        }
        try {
            Migration(configuration).migrate()
        } catch (e: Exception) {
            log.error("UPGRADE: migration failed", e)
            throw RuntimeException("Migration: ${this.javaClass.simpleName}failed")
        }
    }


    class Migration(configuration: Configuration) {
        val db = DSL.using(configuration)

        fun migrate() {
            log.info("UPGRADE: update boxes - adding domain id")

            // The subquery is correlated per box, so a box with OWNER_USER_ID 7 takes USERS.DOMAIN
            // of user 7; if no such user exists, the subquery yields no row and DOMAIN_ID becomes
            // NULL. Boxes without an owner are not touched, and the count includes every row the
            // WHERE clause matched.
            val count = db.update(BOXES)
                    .set(BOXES.DOMAIN_ID, select(USERS.DOMAIN).from(USERS).where(USERS.ID.eq(BOXES.OWNER_USER_ID)))
                    .where(BOXES.OWNER_USER_ID.isNotNull)
                    .execute()

            log.info("UPGRADE: updated $count boxes")
        }
    }

    companion object {
        val log = LoggerFactory.getLogger(V1_18_4__Add_domainId_to_safeBoxes::class.java)!!
    }

}
