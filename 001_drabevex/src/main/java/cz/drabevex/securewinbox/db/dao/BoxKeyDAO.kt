/*
 * Stores and looks up BOX_KEYS rows, each keyed by a box id and user id pair built in primaryKey.
 * Rows are only inserted, read, tested for existence and deleted; the class has no update, so a
 * stored key changes only by deleting and inserting again.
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
class BoxKeyDAO @Autowired constructor(configuration: Configuration) : DAO(configuration) {

    fun select(cond: Condition): List<BoxKey> {
        return selectFrom(BOX_KEYS).where(cond).fetchInto(BoxKey::class)
    }

    fun selectOne(boxId: Int, userId: Int): BoxKey? {
        return selectFrom(BOX_KEYS).where(primaryKey(boxId, userId)).fetchOneInto(BoxKey::class)
    }

    /**
     * Delegates to the inherited exists(table, condition) with the box-and-user condition.
     */
    fun exists(boxId: Int, userId: Int): Boolean {
        return exists(BOX_KEYS, primaryKey(boxId, userId))
    }

    /**
     * Only created is stamped, overwriting whatever the caller set, and the passed BoxKey is
     * changed in place.
     */
    fun insert(boxKey: BoxKey) {
        boxKey.created = DateUtil.timestamp()
        val rec = newRecord(BOX_KEYS) as BoxKeysRecord
        rec.from(boxKey)
        rec.insert()
    }

    fun delete(boxId: Int, userId: Int) {
        delete(BOX_KEYS).where(primaryKey(boxId, userId)).execute()
    }

    private fun primaryKey(boxId: Int, userId: Int): Condition {
        return BOX_KEYS.BOX_ID.eq(boxId)
                .and(BOX_KEYS.USER_ID.eq(userId))
    }

}
