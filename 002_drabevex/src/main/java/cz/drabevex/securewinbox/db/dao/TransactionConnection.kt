package cz.drabevex.securewinbox.db.dao

import org.jooq.tools.jdbc.DefaultConnection
import java.sql.Connection

class TransactionConnection(delegate: Connection) : DefaultConnection(delegate) {
    /**
     * Whoever created the delegate owns it and must close it.
     */
    override fun close() {
        // The underlying connection stays open.
        // Don't call super-class close.
    }
}
