/*
 * Migration with an empty body, so running it changes no data.
 */
package cz.drabevex.securewinbox.db.sql.h2

import java.sql.Connection
import org.flywaydb.core.api.migration.jdbc.JdbcMigration

class V1_16_2__Repair_Permissions: JdbcMigration {
    override fun migrate(connection: Connection) {
        // No-op migration
    }
}
