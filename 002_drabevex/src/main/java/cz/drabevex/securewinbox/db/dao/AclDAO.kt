/*
 * Reads and writes ACL rows, each identified by a box id and user id pair, through jOOQ queries on
 * the DAO base. hasPerm filters on EFFECTIVE_RIGHTS and requires every given bit to be set, and
 * several readers join USERS to keep only users that hold both a private and a public key. Every
 * writer runs its statement first and then calls onPermissionsChanged, so a
 * box.permissions.changed event follows each insert, update or delete. User-wide deletes send a
 * null box id.
 */
package cz.drabevex.securewinbox.db.dao

import cz.drabevex.securewinbox.db.fetchIntegers
import cz.drabevex.securewinbox.db.fetchInto
import cz.drabevex.securewinbox.db.fetchOneInto
import cz.drabevex.securewinbox.db.hasPerm
import cz.drabevex.securewinbox.db.schema.Tables.ACLS
import cz.drabevex.securewinbox.db.schema.Tables.BOXES
import cz.drabevex.securewinbox.db.schema.Tables.USERS
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl
import cz.drabevex.securewinbox.db.types.BoxType
import cz.drabevex.securewinbox.events.PermissionsChanged
import cz.drabevex.securewinbox.services.EventPublisher
import cz.drabevex.securewinbox.utils.DateUtil.timestamp
import org.jooq.Condition
import org.jooq.Configuration
import org.jooq.Record
import org.jooq.Result
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class AclDAO @Autowired constructor(configuration: Configuration, val events: EventPublisher) : DAO(configuration)  {

    fun select(cond: Condition) : List<Acl> = selectFrom(ACLS).where(cond).fetchInto(Acl::class)
    fun selectOne(boxId: Int, userId: Int) : Acl? = selectFrom(ACLS).where(primaryKey(boxId, userId)).fetchOneInto(Acl::class)
    /**
     * A missing ACL row yields 0, so it reads the same as having no rights.
     */
    fun selectPerms(boxId: Int, userId: Int) : Int = selectFrom(ACLS).where(primaryKey(boxId, userId)).fetchOne(ACLS.EFFECTIVE_RIGHTS) ?: 0;
    /**
     * True when at least one child box of parentBoxId has an ACL for this user whose effective
     * rights include bit value 2; limit(1) stops the count after the first match.
     */
    fun existsVisible(parentBoxId: Int, userId: Int) : Boolean =
        fetchCount(selectOne().from(BOXES).join(ACLS).on(BOXES.ID.eq(ACLS.BOX_ID)).where(BOXES.PARENT_ID.eq(parentBoxId), ACLS.USER_ID.eq(userId), hasPerm(2)).limit(1)) > 0

    fun selectByBox(boxId: Int) : List<Acl> = select(ACLS.BOX_ID.eq(boxId))

    fun selectRightsByBox(boxId: Int) : Result<Record> =
        select().from(ACLS).join(USERS).onKey().where(ACLS.BOX_ID.eq(boxId)).fetch()

    /** Returns list of users that should be granted access to new files when uploading a file to <rootbox> */
    fun selectRootboxAutoUsers(rootboxId: Int, domainId: Int) : List<Int> =
            select(ACLS.USER_ID).from(ACLS).join(USERS).onKey().where(
                    ACLS.BOX_ID.eq(rootboxId),
                    USERS.DOMAIN.eq(domainId),
                    USERS.PRIVATE_KEY.isNotNull, USERS.PUBLIC_KEY.isNotNull,
                    // share permission bit
                    hasPerm(1)
            ).fetchIntegers()

    /**
     * Same query as selectRootboxAutoUsers, but without the domain filter.
     */
    fun selectAutoUsers(boxId: Int) : List<Int> =
            select(ACLS.USER_ID).from(ACLS).join(USERS).onKey().where(
                    ACLS.BOX_ID.eq(boxId),
                    USERS.PRIVATE_KEY.isNotNull, USERS.PUBLIC_KEY.isNotNull,
                    // share permission bit
                    hasPerm(1)
            ).fetchIntegers()

    fun selectTrusteeUsersByBox(boxId: Int) : List<Int> =
            select(USERS.ID).from(USERS).join(ACLS).on(USERS.ID.eq(ACLS.USER_ID)).where(
                    ACLS.BOX_ID.eq(boxId),
                    // Get all users with some rights to a box - i.e. ACL.RIGHTS or ACL.INHERITED_RIGHTS set
                    // Doesn't consider users that only have access to the box's sub-boxes
                    ACLS.RIGHTS.isNotNull or ACLS.INHERITED_RIGHTS.gt(0),
                    // Must have keypair to be trustee of files
                    USERS.PRIVATE_KEY.isNotNull, USERS.PUBLIC_KEY.isNotNull,
                    // Must be enabled.
                    USERS.ENABLED.isTrue
            ).fetchIntegers()


    fun update(acl: Acl) {

        // The timestamp is set before the copy below, so it is written together with the other
        // fields.
        acl.modified = timestamp()

        // Loads the stored row and copies the Acl's matching fields onto it; update() then writes
        // them back under the same box and user key.
        val curRec = selectFrom(ACLS).where(primaryKey(acl)).fetchOne()
        curRec.from(acl)
        curRec.update()

        onPermissionsChanged(acl.userId, acl.boxId)
    }

    fun insert(acl: Acl) {

        // Uses one timestamp for both fields, so created and modified are equal on a new row.
        val now = timestamp()
        acl.created = now
        acl.modified = now

        val newRec = this.newRecord(ACLS)
        newRec.from(acl);
        newRec.insert()

        onPermissionsChanged(acl.userId, acl.boxId)
    }

    fun delete(acl: Acl) {
        delete(ACLS).where(primaryKey(acl)).execute()
        onPermissionsChanged(acl.userId, acl.boxId)
    }

    fun delete(boxId: Int, userId: Int) {
        delete(ACLS).where(primaryKey(boxId, userId)).execute()
        onPermissionsChanged(userId, boxId)
    }

    fun deleteForUser(userId: Int) {
        delete(ACLS).where(ACLS.USER_ID.eq(userId)).execute()
        onPermissionsChanged(userId, null)
    }

    fun deleteForUserKeepGroups(userId: Int) {
        // Removes the user's ACLs except those on boxes of type SAFEBOX_GROUP, so group access
        // survives.
        delete(ACLS).where(ACLS.USER_ID.eq(userId)).and(ACLS.BOX_ID.notIn(select(BOXES.ID).from(BOXES).where(BOXES.TYPE.eq(BoxType.SAFEBOX_GROUP)))).execute()
        onPermissionsChanged(userId, null)
    }

    /**
     * A null boxId means the change covers every box the user had rights to.
     */
    fun onPermissionsChanged(userId: Int, boxId: Int?) {
        events.send("box.permissions.changed", PermissionsChanged(boxId, userId), PermissionsChanged::class.java)
    }

    private fun primaryKey(acl: Acl) = primaryKey(acl.boxId, acl.userId)
    /**
     * Matches exactly one ACL row, because box id plus user id serves as the row's key.
     */
    private fun primaryKey(boxId: Int, userId: Int) = ACLS.BOX_ID.eq(boxId).and(ACLS.USER_ID.eq(userId))
}
