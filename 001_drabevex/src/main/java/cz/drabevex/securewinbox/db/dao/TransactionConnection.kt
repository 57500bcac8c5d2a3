package cz.drabevex.securewinbox.db.dao

import java.sql.Connection
import org.jooq.tools.jdbc.DefaultConnection

/**
 * Wrapper which delegates methods to the underlying connection but skips the close method,
 * so the original connection is not released.
 */
class TransactionConnection(delegate: Connection) : DefaultConnection(delegate) {

    /**
     * Intentionally empty: the enclosing transaction keeps ownership and closes the connection.
     */
    override fun close() {
    }

}
