/*
 * Builds, reads, writes and deletes rows of the BOXES table and finds the root box, the row with
 * no parent and type SAFEBOX_GROUP. The root id is looked up on first use and cached; newBox uses
 * it as the default parent and isRootBoxId compares against it. insert lets the database assign
 * the id and copies it back into the passed Box.
 */
package cz.drabevex.securewinbox.db.dao

import cz.drabevex.securewinbox.db.fetchInto
import cz.drabevex.securewinbox.db.fetchInteger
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
class BoxDAO @Autowired constructor(configuration: Configuration) : DAO(configuration) {

    /**
     * Computed on first access by selectRootBoxId and kept for the bean's life; if that throws,
     * Kotlin's lazy keeps no value and the next access queries again.
     */
    internal val rootBoxId : Int by lazy {
        selectRootBoxId()
    }

    /**
     * Only fills a new Box in memory; nothing is stored until insert. Leaving parentId out reads
     * rootBoxId, which may query the database.
     */
    fun newBox(
            name: String,
            passwordPattern: String,
            ownerId: Int,
            privateBox: Boolean = false,
            parentId: Int = rootBoxId,
            type: BoxType = BoxType.SAFEBOX) : Box {
        val box = Box()
        box.name = name
        box.passwordPattern = passwordPattern
        box.ownerUserId = ownerId
        box.isPrivateBox = privateBox
        box.parentId = parentId
        box.type = type
        box.description = ""
        box.isDeleted = false
        return box
    }

    fun select(cond: Condition): List<Box> {
        return selectFrom(BOXES).where(cond).fetchInto(Box::class)
    }

    fun selectOne(boxId: Int): Box? {
        return selectFrom(BOXES).where(primaryKey(boxId)).fetchOneInto(Box::class)
    }

    fun update(box: Box) {
        box.modified = DateUtil.timestamp()
        // If no row has this id, fetchOne returns null and the cast throws.
        val rec = selectFrom(BOXES).where(primaryKey(box.id.toInt())).fetchOne() as BoxesRecord
        rec.from(box)
        rec.update()
    }

    fun insert(box: Box) {
        val timestamp = DateUtil.timestamp()
        // Clearing id lets the database generate the key; after insert the generated value is read
        // back from the record into box.id.
        box.id = null
        box.created = timestamp
        box.modified = timestamp
        val rec: BoxesRecord = newRecord(BOXES)
        rec.from(box)
        rec.insert()
        box.id = rec.id
    }

    fun delete(boxId: Int) {
        delete(BOXES).where(BOXES.ID.eq(boxId)).execute()
    }

    private fun primaryKey(boxId: Int): Condition {
        return BOXES.ID.eq(boxId)
    }

    fun selectRootBoxId(): Int {
        // Without such a row the result is null and an IllegalStateException is thrown.
        val boxes = select(BOXES.ID).from(BOXES).where(BOXES.PARENT_ID.isNull.and(BOXES.TYPE.eq(BoxType.SAFEBOX_GROUP))).fetchInteger()
        return boxes ?: throw IllegalStateException("Missing Root SafeBox!")
    }

    /**
     * Checks the same condition as selectRootBoxId, but answers false instead of throwing.
     */
    fun hasRootBox(): Boolean {
        return exists(BOXES, BOXES.PARENT_ID.isNull.and(BOXES.TYPE.eq(BoxType.SAFEBOX_GROUP)))
    }

    /**
     * A boxId of 0 short-circuits, so rootBoxId is not touched for it.
     */
    fun isRootBoxId(boxId : Int) : Boolean {
        return boxId == 0 || boxId == rootBoxId
    }

}
