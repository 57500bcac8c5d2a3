/*
 * Adds Kotlin extensions to jOOQ ResultQuery. Both forEach helpers stream rows through a lazily
 * fetched cursor that pulls 1000 rows at a time, wrap it in DbCursor, and close it with use even
 * when stopping early. The remaining helpers are shorthands for fetching into a class or into
 * single Int or String values.
 */
package cz.drabevex.securewinbox.db

import kotlin.reflect.KClass
import org.jooq.Record
import org.jooq.Record1
import org.jooq.ResultQuery

inline fun <R: Record, reified T: Any> ResultQuery<R>.forEach(task: (T) -> Unit) {
    cursor().use {
        for (record in it) {

            task(record.into(T::class.java))

            // Thread.interrupted also clears the interrupt flag, so after this break the caller no
            // longer sees the interrupt.
            if (Thread.interrupted())
                break;
        }
    }
}

inline fun <R: Record> ResultQuery<R>.forEachRecord(task: (R) -> Unit) {
    cursor().use {
        for (r in it) {
            task(r)

            if (Thread.interrupted())
                break;
        }
    }
}

fun <R: Record> ResultQuery<R>.cursor() = DbCursor(this.fetchSize(1000).fetchLazy())

fun <R: Record, E: Any> ResultQuery<R>.fetchInto(type: KClass<E>): List<E> = this.fetchInto(type.java)
fun <R: Record, E: Any> ResultQuery<R>.fetchOneInto(type: KClass<out E>): E? = this.fetchOneInto(type.java)

fun ResultQuery<Record1<Int>>.fetchIntegers() : List<Int> = this.fetchInto(Int::class.java)
fun ResultQuery<Record1<Int>>.fetchInteger() : Int? = this.fetchOne()?.value1()
fun ResultQuery<Record1<String>>.fetchString() : String? = this.fetchOne()?.value1()
