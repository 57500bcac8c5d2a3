/*
 * Flyway migration whose body does nothing, so applying it changes no data.
 */
package cz.drabevex.securewinbox.db.sql.h2

import org.flywaydb.core.api.migration.jdbc.JdbcMigration
import java.sql.Connection

class V1_16_2__Repair_Permissions : JdbcMigration {

    override fun migrate(connection: Connection) {
        // do nothing
    }
}
