/*
 * Wraps a jOOQ Cursor so its records can be iterated and the cursor released in use blocks.
 */
package cz.drabevex.securewinbox.db

import java.io.Closeable

import org.jooq.Cursor
import org.jooq.Record

/**
 * Wrapper for jOOQ's Cursor object.
 */
class DbCursor<R : Record>(val cursor : Cursor<R>) : Closeable, Iterable<R> {
    override fun close() {
        cursor.close()
    }

    /**
     * Records are read from the open cursor, so iterate before calling close.
     */
    override fun iterator() : Iterator<R> =
        cursor.iterator()
}
