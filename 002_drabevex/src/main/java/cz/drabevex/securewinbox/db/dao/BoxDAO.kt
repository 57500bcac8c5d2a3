/*
 * Manages rows of the BOXES table through jOOQ and maps them to Box objects. Boxes form a tree
 * under one root: the row with a null parent whose type is SAFEBOX_GROUP. Its id is looked up
 * once, on first use, and then reused as the default parent and in root checks. `newBox` only
 * builds an object in memory, so the caller must pass it to `insert` to store it.
 */
package cz.drabevex.securewinbox.db.dao

import cz.drabevex.securewinbox.db.fetchInteger
import cz.drabevex.securewinbox.db.fetchInto
import cz.drabevex.securewinbox.db.fetchOneInto
import cz.drabevex.securewinbox.db.schema.Tables.BOXES
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box
import cz.drabevex.securewinbox.db.schema.tables.records.BoxesRecord
import cz.drabevex.securewinbox.db.types.BoxType
import cz.drabevex.securewinbox.utils.DateUtil
import org.jooq.Condition
import org.jooq.Configuration
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class BoxDAO @Autowired constructor(configuration: Configuration): DAO(configuration) {
    /**
     * Loaded on first access through `selectRootBoxId` and cached for the life of this bean, so
     * reading it throws if no root row exists yet.
     */
    internal val rootBoxId: Int by lazy { selectRootBoxId() }

    fun getRootBoxId(): Int = rootBoxId

    /**
     * Returns an unsaved Box with an empty description. `id`, `created` and `modified` stay unset
     * until `insert`, and a default `parentId` reads `rootBoxId`.
     */
    fun newBox(name: String,
               passwordPattern: String,
               ownerId: Int,
               privateBox: Boolean = false,
               parentId: Int = rootBoxId,
               type: BoxType = BoxType.SAFEBOX): Box {
        val box = Box()
        with(box) {
            deleted = false
            this.name = name
            this.description = ""
            this.passwordPattern = passwordPattern
            this.ownerUserId = ownerId
            this.privateBox = privateBox
            this.parentId = parentId
            this.type = type
        }
        return box
    }

    fun select(cond: Condition) = fetchInto<Box, BoxesRecord>(selectFrom(BOXES).where(cond))

    fun selectOne(boxId: Int) = fetchOneInto<Box, BoxesRecord>(selectFrom(BOXES).where(primaryKey(boxId)))

    /**
     * Stamps `modified`, then copies every field of `box` onto the freshly fetched row. The row
     * with `box.id` is expected to exist.
     */
    fun update(box: Box) {
        box.modified = DateUtil.timestamp()
        val record = selectFrom(BOXES).where(primaryKey(box.id)).fetchOne()
        record.from(box)
        record.update()
    }

    fun insert(box: Box) {
        val now = DateUtil.timestamp()
        // Clears `id` so the database assigns a new key and no caller-supplied value is written.
        box.id = null
        box.created = now
        box.modified = now

        val record = newRecord(BOXES)
        record.from(box)
        record.insert()
        // Copies the key back from the inserted record, so the caller's object can be used with
        // `update` or `delete` afterwards.
        box.id = record.id
    }

    fun delete(boxId: Int) {
        delete(BOXES).where(BOXES.ID.eq(boxId)).execute()
    }

    private fun primaryKey(boxId: Int): Condition = BOXES.ID.eq(boxId)

    /**
     * The root is the row with a null parent and type SAFEBOX_GROUP. If no such row is found, it
     * throws instead of returning null.
     */
    fun selectRootBoxId() = fetchInteger(select(BOXES.ID).from(BOXES).where(BOXES.PARENT_ID.isNull.and(BOXES.TYPE.eq(BoxType.SAFEBOX_GROUP)))) ?:
            throw IllegalStateException("Missing Root SafeBox!")

    /**
     * Checks the same root condition but returns false instead of throwing, so it can be called
     * before `rootBoxId` is first read.
     */
    fun hasRootBox() = exists(BOXES, BOXES.PARENT_ID.isNull.and(BOXES.TYPE.eq(BoxType.SAFEBOX_GROUP)))

    /**
     * Treats 0 as the root too. For `boxId` 0 the check stops early and `rootBoxId` is never
     * loaded.
     */
    fun isRootBoxId(boxId: Int): Boolean = boxId == 0 || boxId == rootBoxId
}
