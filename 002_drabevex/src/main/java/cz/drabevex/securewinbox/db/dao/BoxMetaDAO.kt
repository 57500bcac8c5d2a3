/*
 * Keeps per-user state about each box in BOX_META, one row per box and user. It stores a
 * last-visit time, two separate watch flags and an accessed flag. Single rows are found by box id
 * and user id. The bulk methods `updateAccess` and `disableWatch` change every matching row at
 * once.
 */
package cz.drabevex.securewinbox.db.dao

import cz.drabevex.securewinbox.db.fetchIntegers
import cz.drabevex.securewinbox.db.fetchOneInto
import cz.drabevex.securewinbox.db.schema.Tables.BOX_META
import cz.drabevex.securewinbox.db.schema.tables.pojos.BoxMeta
import cz.drabevex.securewinbox.db.schema.tables.records.BoxMetaRecord
import cz.drabevex.securewinbox.utils.DateUtil
import org.jooq.Condition
import org.jooq.Configuration
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class BoxMetaDAO @Autowired constructor(configuration: Configuration): DAO(configuration) {

    /**
     * Returns null when that user has no row for the box.
     */
    fun selectOne(boxId: Int, userId: Int): BoxMeta? = fetchOneInto<BoxMeta, BoxMetaRecord>(
            selectFrom(BOX_META).where(primaryKey(boxId, userId)))

    /**
     * The two conditions are combined with AND, so only users whose WATCHED flag is true for this
     * box are returned.
     */
    fun selectWatchers(boxId: Int) = fetchIntegers(select(BOX_META.USER_ID).from(BOX_META).where(
            BOX_META.BOX_ID.eq(boxId), BOX_META.WATCHED.isTrue))

    /**
     * Same query but on the separate WATCHED_ACCESSES flag, so a user may be listed here and not
     * by `selectWatchers`.
     */
    fun selectWatchersAccesses(boxId: Int) = fetchIntegers(select(BOX_META.USER_ID).from(BOX_META).where(
            BOX_META.BOX_ID.eq(boxId), BOX_META.WATCHED_ACCESSES.isTrue))

    /**
     * Both update and insert stamp `lastVisit` with the current time, overwriting any value the
     * caller set.
     */
    fun update(meta: BoxMeta) {
        meta.lastVisit = DateUtil.timestamp()
        val rec = selectFrom(BOX_META).where(primaryKey(meta)).fetchOne()
        rec.from(meta)
        rec.update()
    }

    fun insert(meta: BoxMeta) {
        meta.lastVisit = DateUtil.timestamp()
        val rec = newRecord(BOX_META)
        rec.from(meta)
        rec.insert()
    }

    fun delete(meta: BoxMeta) = delete(meta.boxId, meta.userId)

    fun delete(boxId: Int, userId: Int) {
        delete(BOX_META).where(primaryKey(boxId, userId)).execute()
    }

    /**
     * Filters on box id only, so the flag is set on the rows of every user of that box.
     */
    fun updateAccess(boxId: Int, acc: Boolean) {
        update(BOX_META).set(BOX_META.ACCESSED, acc).where(BOX_META.BOX_ID.eq(boxId)).execute()
    }

    /**
     * Filters on user id only, clearing both watch flags across all of that user's boxes.
     */
    fun disableWatch(userId: Int) {
        update(BOX_META).set(BOX_META.WATCHED, false).set(BOX_META.WATCHED_ACCESSES, false).where(
                BOX_META.USER_ID.eq(userId)).execute()
    }

    private fun primaryKey(meta: BoxMeta): Condition = primaryKey(meta.boxId, meta.userId)
    private fun primaryKey(boxId: Int, userId: Int): Condition = BOX_META.BOX_ID.eq(boxId).and(
            BOX_META.USER_ID.eq(userId))
}
