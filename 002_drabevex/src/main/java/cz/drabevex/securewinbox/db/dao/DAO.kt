package cz.drabevex.securewinbox.db.dao

import org.jooq.Condition
import org.jooq.Configuration
import org.jooq.DSLContext
import org.jooq.Record
import org.jooq.Record1
import org.jooq.ResultQuery
import org.jooq.Table
import org.jooq.impl.DSL

/**
 * Base of the DAOs: a jOOQ DSLContext over the given configuration, so every query runs on the
 * connection that the configuration's provider hands out (the transaction's, inside one).
 */
open class DAO(private val configuration: Configuration) : DSLContext by DSL.using(configuration) {

    fun getConfiguration(): Configuration = configuration

    inline fun <reified E : Any, R : Record> fetchInto(query: ResultQuery<R>): List<E> = query.fetchInto(E::class.java)

    inline fun <reified E : Any, R : Record> fetchOneInto(query: ResultQuery<R>): E? = query.fetchOneInto(E::class.java)

    @JvmName("fetchIntoReified")
    inline fun <reified E : Any> ResultQuery<out Record>.fetchInto(): List<E> = this.fetchInto(E::class.java)

    @JvmName("fetchOneIntoReified")
    inline fun <reified E : Any> ResultQuery<out Record>.fetchOneInto(): E? = this.fetchOneInto(E::class.java)

    fun fetchInteger(query: ResultQuery<Record1<Int>>): Int? = query.fetchOne()?.value1()

    fun fetchIntegers(query: ResultQuery<Record1<Int>>): List<Int> = query.fetchInto(Int::class.java)

    infix fun Condition.or(other: Condition): Condition = this.or(other)

    fun exists(table: Table<*>, vararg conditions: Condition): Boolean = fetchExists(table, DSL.and(*conditions))
}
