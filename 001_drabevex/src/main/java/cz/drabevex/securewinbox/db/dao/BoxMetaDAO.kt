/*
 * Keeps per-box, per-user rows in BOX_META with flags such as WATCHED and ACCESSED and a lastVisit
 * time. Single rows are read, updated and deleted through the box-and-user condition, while
 * updateAccess and disableWatch change many rows at once by box or by user. Both insert and update
 * stamp lastVisit with the current time, so any write through them counts as a visit.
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
class BoxMetaDAO @Autowired constructor(configuration: Configuration) : DAO(configuration) {

    fun selectOne(boxId: Int, userId: Int): BoxMeta? {
        return selectFrom(BOX_META).where(primaryKey(boxId, userId)).fetchOneInto(BoxMeta::class)
    }

    /**
     * Returns ids of users whose row for this box has WATCHED true; users without a row are not
     * included.
     */
    fun selectWatchers(boxId: Int): List<Int> {
        return select(BOX_META.USER_ID)
                .from(BOX_META)
                .where(BOX_META.BOX_ID.eq(boxId))
                .and(BOX_META.WATCHED.isTrue)
                .fetchIntegers()
    }

    /**
     * If no row matches, fetchOne gives null and the cast throws before anything is written.
     */
    fun update(meta: BoxMeta) {
        meta.lastVisit = DateUtil.timestamp()
        val rec = selectFrom(BOX_META).where(primaryKey(meta)).fetchOne() as BoxMetaRecord
        rec.from(meta)
        rec.update()
    }

    fun insert(meta: BoxMeta) {
        meta.lastVisit = DateUtil.timestamp()
        val rec: BoxMetaRecord = newRecord(BOX_META)
        rec.from(meta)
        rec.insert()
    }

    fun delete(meta: BoxMeta) {
        delete(meta.boxId.toInt(), meta.userId.toInt())
    }

    fun delete(boxId: Int, userId: Int) {
        delete(BOX_META).where(primaryKey(boxId, userId)).execute()
    }

    /**
     * Sets ACCESSED on the rows of every user for this box, not just one user's.
     */
    fun updateAccess(boxId: Int, acc: Boolean) {
        update(BOX_META).set(BOX_META.ACCESSED, acc).where(BOX_META.BOX_ID.eq(boxId)).execute()
    }

    /**
     * Clears WATCHED on all of the user's rows across boxes, so selectWatchers stops returning
     * that user.
     */
    fun disableWatch(userId: Int) {
        update(BOX_META).set(BOX_META.WATCHED, false).where(BOX_META.USER_ID.eq(userId)).execute()
    }

    private fun primaryKey(meta: BoxMeta): Condition {
        return primaryKey(meta.boxId.toInt(), meta.userId.toInt())
    }

    private fun primaryKey(boxId: Int, userId: Int): Condition {
        return BOX_META.BOX_ID.eq(boxId)
                .and(BOX_META.USER_ID.eq(userId))
    }

}
