/*
 * Flyway runs this H2 migration on a connection, which is wrapped into a jOOQ configuration.
 * Migration then copies each owning user's domain onto the boxes that user owns.
 */
package cz.drabevex.securewinbox.db.sql.h2

import cz.drabevex.securewinbox.db.schema.Tables.BOXES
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

class V1_18_4__Add_domainId_to_safeBoxes: JdbcMigration {

    class Migration(
        configuration: Configuration
    ) {

        val db: DSLContext = DSL.using(configuration)

        fun migrate() {
//              set domainId of user-owned boxes based on USERS table
            log.info("UPGRADE: update boxes - adding domain id")
            // Correlated subquery: for each box, it takes the DOMAIN of the USERS row whose ID
            // equals the box's OWNER_USER_ID. If no such user exists, the subquery yields no row
            // and DOMAIN_ID is set to null.
            val updated = db.update(BOXES)
                .set(
                    BOXES.DOMAIN_ID,
                    DSL.select(USERS.DOMAIN)
                        .from(USERS)
                        .where(USERS.ID.eq(BOXES.OWNER_USER_ID))
                )
                .where(BOXES.OWNER_USER_ID.isNotNull())
                .execute()
            // The count covers every box that has an owner. Boxes with a null OWNER_USER_ID are
            // filtered out and left unchanged.
            log.info("UPGRADE: updated $updated boxes")
        }

    }

    companion object {
        val log: Logger = LoggerFactory.getLogger(V1_18_4__Add_domainId_to_safeBoxes::class.java)
    }

    override fun migrate(connection: Connection) {
        val configuration = DefaultConfiguration()
        configuration.set(SQLDialect.H2)
        configuration.set(DefaultConnectionProvider(connection))

        try {
            Migration(configuration).migrate()
        } catch (ex: Exception) {
            // Errors are logged with their cause and rethrown as a RuntimeException, so the
            // failure reaches Flyway.
            log.error("UPGRADE: migration failed", ex)
            throw RuntimeException("Migration: ${javaClass.simpleName}" + "failed")
        }

    }
}
