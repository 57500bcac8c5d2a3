/*
 * Stores the per-user key rows of boxes in BOX_KEYS, each identified by a box id and a user id
 * together. Rows are read, checked for existence, inserted with a creation time and deleted. No
 * method changes an existing row.
 */
package cz.drabevex.securewinbox.db.dao

import cz.drabevex.securewinbox.db.fetchInto
import cz.drabevex.securewinbox.db.fetchOneInto
import cz.drabevex.securewinbox.db.schema.Tables.BOX_KEYS
import cz.drabevex.securewinbox.db.schema.tables.pojos.BoxKey
import cz.drabevex.securewinbox.db.schema.tables.records.BoxKeysRecord
import cz.drabevex.securewinbox.utils.DateUtil
import org.jooq.Condition
import org.jooq.Configuration
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class BoxKeyDAO @Autowired constructor(configuration: Configuration): DAO(configuration) {
    fun select(cond: Condition) = fetchInto<BoxKey, BoxKeysRecord>(selectFrom(BOX_KEYS).where(cond))

    /**
     * Matches both key columns, so at most one row fits.
     */
    fun selectOne(boxId: Int, userId: Int) = fetchOneInto<BoxKey, BoxKeysRecord>(
            selectFrom(BOX_KEYS).where(primaryKey(boxId, userId)))

    /**
     * Passes the table and the two-column condition to the inherited `exists`.
     */
    fun exists(boxId: Int, userId: Int): Boolean = exists(BOX_KEYS, primaryKey(boxId, userId))

    /**
     * Sets only `created` before copying the fields into a new record.
     */
    fun insert(boxKey: BoxKey) {
        boxKey.created = DateUtil.timestamp()
        val rec = newRecord(BOX_KEYS)
        rec.from(boxKey)
        rec.insert()
    }

    fun delete(boxId: Int, userId: Int) {
        delete(BOX_KEYS).where(primaryKey(boxId, userId)).execute()
    }

    /**
     * Both columns must match. The box id alone would match the rows of every user.
     */
    private fun primaryKey(boxId: Int, userId: Int): Condition = BOX_KEYS.BOX_ID.eq(boxId).and(BOX_KEYS.USER_ID.eq(userId))
}
