/*
 * Wraps a jOOQ Cursor so it can be iterated directly and closed with use.
 */
package cz.drabevex.securewinbox.db

import org.jooq.Cursor
import org.jooq.Record
import java.io.Closeable

class DbCursor<R: Record>(val cursor: Cursor<R>) : Closeable, Iterable<R> {
    override fun close() {
        cursor.close()
    }

    override fun iterator(): Iterator<R> = cursor.iterator()
}
