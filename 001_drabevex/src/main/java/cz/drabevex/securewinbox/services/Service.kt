/*
 * Base for services: captures the DAO's jOOQ configuration at construction and runs a given lambda
 * inside a transaction on it.
 */
package cz.drabevex.securewinbox.services

import cz.drabevex.securewinbox.db.Transaction
import cz.drabevex.securewinbox.db.dao.DAO
import org.jooq.Configuration

open class Service(dao: DAO) {

    val configuration: Configuration

    init {
        configuration = dao.configuration
    }

    /**
     * Returns whatever value the lambda returns.
     */
    fun <V> transaction(task: () -> V): V = Transaction.transaction(configuration, Transaction.Call<V> { task.invoke() })
}
