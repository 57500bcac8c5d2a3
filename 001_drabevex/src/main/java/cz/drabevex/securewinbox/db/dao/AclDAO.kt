/*
 * Reads and writes rows of the ACLS table, each identified by a box id and user id pair, and runs
 * queries that join it to BOXES or USERS to find users or child boxes matching permission and key
 * conditions. Writes stamp timestamps on the passed Acl before copying it into a jOOQ record, so
 * the caller's object is changed too. Both primaryKey overloads build the box-and-user condition
 * that the single-row reads, the update and the deletes share.
 */
package cz.drabevex.securewinbox.db.dao

import cz.drabevex.securewinbox.db.fetchInto
import cz.drabevex.securewinbox.db.fetchIntegers
import cz.drabevex.securewinbox.db.fetchOneInto
import cz.drabevex.securewinbox.db.hasPerm
import cz.drabevex.securewinbox.db.schema.Tables.ACLS
import cz.drabevex.securewinbox.db.schema.Tables.BOXES
import cz.drabevex.securewinbox.db.schema.Tables.USERS
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl
import cz.drabevex.securewinbox.db.schema.tables.records.AclsRecord
import cz.drabevex.securewinbox.utils.DateUtil
import org.jooq.Condition
import org.jooq.Configuration
import org.jooq.Record
import org.jooq.Result
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class AclDAO @Autowired constructor(configuration: Configuration) : DAO(configuration) {

    fun select(cond: Condition): List<Acl> {
        return selectFrom(ACLS).where(cond).fetchInto(Acl::class)
    }

    fun selectOne(boxId: Int, userId: Int): Acl? {
        return selectFrom(ACLS).where(primaryKey(boxId, userId)).fetchOneInto(Acl::class)
    }

    /**
     * Returns the EFFECTIVE_RIGHTS column of the one row for this box and user; a missing row or a
     * null column both give 0.
     */
    fun selectPerms(boxId: Int, userId: Int): Int {
        val result = selectFrom(ACLS).where(primaryKey(boxId, userId)).fetchOne(ACLS.EFFECTIVE_RIGHTS)
        return result ?: 0
    }

    /**
     * True when at least one direct child of parentBoxId has an ACLS row for the user passing
     * hasPerm(2); limit(1) keeps the counted subquery to at most one row, so the count is 0 or 1.
     */
    fun existsVisible(parentBoxId: Int, userId: Int): Boolean {
        val cnt = fetchCount(selectOne()
                .from(BOXES)
                .join(ACLS).on(BOXES.ID.eq(ACLS.BOX_ID))
                .where(BOXES.PARENT_ID.eq(parentBoxId))
                .and(ACLS.USER_ID.eq(userId))
                .and(hasPerm(2))
                .limit(1))
        return cnt > 0
    }

    fun selectByBox(boxId: Int): List<Acl> {
        return select(ACLS.BOX_ID.eq(boxId))
    }

    /**
     * Joins on the foreign key between ACLS and USERS and returns untyped records carrying columns
     * of both tables, one for each user with a row for the box.
     */
    fun selectRightsByBox(boxId: Int): Result<Record> {
        return select()
                .from(ACLS)
                .join(USERS).onKey()
                .where(ACLS.BOX_ID.eq(boxId))
                .fetch()
    }

    /**
     * Same filter as selectAutoUsers, narrowed to users whose DOMAIN equals domainId: users with
     * both key columns set whose row on the box passes hasPerm(1).
     */
    fun selectRootboxAutoUsers(rootboxId: Int, domainId: Int): List<Int> {
        return select(ACLS.USER_ID)
                .from(ACLS)
                .join(USERS).onKey()
                .where(ACLS.BOX_ID.eq(rootboxId))
                .and(USERS.DOMAIN.eq(domainId))
                .and(USERS.PRIVATE_KEY.isNotNull)
                .and(USERS.PUBLIC_KEY.isNotNull)
                .and(hasPerm(1))
                .fetchIntegers()
    }

    fun selectAutoUsers(boxId: Int): List<Int> {
        return select(ACLS.USER_ID)
                .from(ACLS)
                .join(USERS).onKey()
                .where(ACLS.BOX_ID.eq(boxId))
                .and(USERS.PRIVATE_KEY.isNotNull)
                .and(USERS.PUBLIC_KEY.isNotNull)
                .and(hasPerm(1))
                .fetchIntegers()
    }

    /**
     * A user counts when the row has explicit RIGHTS of any value or INHERITED_RIGHTS above 0, and
     * only enabled users with both keys set are returned.
     */
    fun selectTrusteeUsersByBox(boxId: Int): List<Int> {
        return select(USERS.ID)
                .from(USERS)
                .join(ACLS).on(USERS.ID.eq(ACLS.USER_ID))
                .where(ACLS.BOX_ID.eq(boxId))
                .and(ACLS.RIGHTS.isNotNull.or(ACLS.INHERITED_RIGHTS.gt(0)))
                .and(USERS.PRIVATE_KEY.isNotNull)
                .and(USERS.PUBLIC_KEY.isNotNull)
                .and(USERS.ENABLED.isTrue)
                .fetchIntegers()
    }

    /**
     * Stamps modified first so rec.from copies it; if no row matches, fetchOne gives null and the
     * cast throws before anything is written.
     */
    fun update(acl: Acl) {
        acl.modified = DateUtil.timestamp()
        val rec = selectFrom(ACLS).where(primaryKey(acl)).fetchOne() as AclsRecord
        rec.from(acl)
        rec.update()
    }

    /**
     * created and modified get one shared timestamp, so a fresh row has them equal.
     */
    fun insert(acl: Acl) {
        val timestamp = DateUtil.timestamp()
        acl.created = timestamp
        acl.modified = timestamp
        val rec: AclsRecord = newRecord(ACLS)
        rec.from(acl)
        rec.insert()
    }

    fun delete(acl: Acl) {
        delete(acl.boxId.toInt(), acl.userId.toInt())
    }

    fun delete(boxId: Int, userId: Int) {
        delete(ACLS).where(primaryKey(boxId, userId)).execute()
    }

    /**
     * Removes every ACLS row of the user across all boxes.
     */
    fun deleteForUser(userId: Int) {
        delete(ACLS).where(ACLS.USER_ID.eq(userId)).execute()
    }

    private fun primaryKey(acl: Acl): Condition {
        return primaryKey(acl.boxId.toInt(), acl.userId.toInt())
    }

    private fun primaryKey(boxId: Int, userId: Int): Condition {
        return ACLS.BOX_ID.eq(boxId).and(ACLS.USER_ID.eq(userId))
    }

}
