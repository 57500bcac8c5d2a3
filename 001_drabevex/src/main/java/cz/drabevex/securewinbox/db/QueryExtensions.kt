package cz.drabevex.securewinbox.db

import kotlin.reflect.KClass

import org.jooq.Record
import org.jooq.Record1
import org.jooq.ResultQuery

// Iterate over all elements this query returns by a cursor and call the provided task with each them
private inline fun <R : Record, reified T : Any> ResultQuery<R>.forEach(task: (T) -> Unit) {
    cursor().use { cursor ->
        for (rec in cursor) {
            val into = rec.into(T::class.java)
            task(into)

            // stop iterating once the thread has been interrupted
            if (Thread.interrupted()) {
                break
            }
        }
    }
}

/**
 * Being inline lets the task return early from the caller; use still closes the cursor then.
 */
inline fun <R: Record> ResultQuery<R>.forEachRecord(task: (R) -> Unit) {
    cursor().use { cursor ->
        for (rec in cursor) {
            task(rec)

            // stop iterating once the thread has been interrupted
            if (Thread.interrupted()) {
                // Thread.interrupted() clears the interrupt flag, so code after this loop no
                // longer sees the interruption.
                break
            }
        }
    }
}

// Creates a lazily fetched cursor for this query
fun <R : Record> ResultQuery<R>.cursor(): DbCursor<R> {
    // Rows are pulled from the driver in batches of 1000 instead of loading the whole result into
    // memory.
    val cursor = this.fetchSize(1000).fetchLazy()
    return DbCursor(cursor)
}

// helper for calling ResultQuery.fetchInto() with Kotlin KClass arguments
fun <R: Record, E: Any> ResultQuery<R>.fetchInto(type: KClass<E>): List<E> = this.fetchInto(type.java)

fun <R: Record, E: Any> ResultQuery<R>.fetchOneInto(type: KClass<out E>): E? = this.fetchOneInto(type.java)

fun ResultQuery<Record1<Int>>.fetchIntegers(): List<Int> =
    this.fetchInto(Int::class.java)

/**
 * Null when the query yields no row.
 */
fun ResultQuery<Record1<Int>>.fetchInteger(): Int? =
    this.fetchOne()?.value1()

fun ResultQuery<Record1<String>>.fetchString(): String? =
    this.fetchOne()?.value1()
