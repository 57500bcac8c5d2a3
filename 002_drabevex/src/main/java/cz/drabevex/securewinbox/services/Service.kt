/*
 * Base for services: fetches the DAO's jOOQ configuration once and runs caller tasks through
 * Transaction.transaction with it.
 */
package cz.drabevex.securewinbox.services

import cz.drabevex.securewinbox.db.Transaction
import cz.drabevex.securewinbox.db.dao.DAO
import org.jooq.Configuration

open class Service(dao: DAO) {
    val configuration: Configuration = dao.getConfiguration()

    fun <V> transaction(task: () -> V): V = Transaction.transaction(configuration) { task() }
}
