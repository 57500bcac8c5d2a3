/*
 * Migrates the ACL data of an older safebox database into the newer rights model, using jOOQ on
 * one shared configuration. migrate() runs as one ordered pass: it sets per-user and per-domain
 * box ACL defaults, then stops early if boxDAO reports no root box. Otherwise it resets whitebox
 * ACLs, gives every user holding a key pair a root ACL, and walks the root's children per key
 * holder through upgradeSafeBox and upgradeSafeGroup. Those write through insertPerms/insertAcl or
 * updatePerms. Finally it widens the rights bits and deletes empty ACL rows, so these last steps
 * also cover rows written during the walk.
 */
package cz.drabevex.securewinbox.db.sql.h2

import cz.drabevex.securewinbox.beans.Permissions.FULL
import cz.drabevex.securewinbox.beans.Permissions.NONE
import cz.drabevex.securewinbox.beans.Permissions.SUPER
import cz.drabevex.securewinbox.beans.Permissions.WHITEBOX_PERMS
import cz.drabevex.securewinbox.beans.Permissions.canRead
import cz.drabevex.securewinbox.beans.Permissions.get
import cz.drabevex.securewinbox.beans.Permissions
import cz.drabevex.securewinbox.db.cursor
import cz.drabevex.securewinbox.db.fetchIntegers
import cz.drabevex.securewinbox.db.dao.AclDAO
import cz.drabevex.securewinbox.db.dao.BoxDAO
import cz.drabevex.securewinbox.db.schema.Tables.ACLS
import cz.drabevex.securewinbox.db.schema.Tables.BOXES
import cz.drabevex.securewinbox.db.schema.Tables.BOX_KEYS
import cz.drabevex.securewinbox.db.schema.Tables.DOMAINS
import cz.drabevex.securewinbox.db.schema.Tables.USERS
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box
import cz.drabevex.securewinbox.db.types.BoxType
import cz.drabevex.securewinbox.utils.DateUtil
import org.jooq.DSLContext
import org.jooq.impl.DSL
import org.jooq.impl.DefaultConfiguration

/**
 * Helper class that migrates DB data from the older version of safebox.
 */
class Migration(configuration: DefaultConfiguration) {

    /**
     * All queries go through this context, and both DAOs are built from the same configuration, so
     * DAO calls and raw queries hit the same database.
     */
    val db: DSLContext = DSL.using(configuration)

    val boxDAO = BoxDAO(configuration)
    val aclDAO = AclDAO(configuration)

    fun migrate() {
        // safebox admins get SUPER, everyone else FULL
        log.info("UPGRADE: updating users and domains")
        // Users are updated before the root-box check, so these defaults are written even when
        // migrate() returns early.
        db.update(USERS)
                .set(USERS.BOX_ACL, SUPER.acl)
                .where(USERS.SAFEBOX_ADMIN.isTrue)
                .execute()

        db.update(USERS)
                .set(USERS.BOX_ACL, FULL.acl)
                .where(USERS.SAFEBOX_ADMIN.isFalse)
                .execute()

        db.update(DOMAINS)
                .set(DOMAINS.BOX_ACL, FULL.acl)
                .execute()

        // skip the migration when there is no root box
        if (!boxDAO.hasRootBox()) {
            // Nothing below runs without a root box, because every later step is keyed on
            // boxDAO.rootBoxId.
            log.info("UPGRADE: there is no root box => skipping migration")
            return
        }


        // ** whiteboxes = explicit rights only, nothing inherited
        val whiteboxes = db.select(BOXES.ID)
                .from(BOXES)
                .where(BOXES.TYPE.eq(BoxType.WHITEBOX))
                .fetchIntegers()

        // The whitebox id list comes from the query just above. Matching ACLs get the same value
        // in rights and effective rights, and NONE as inherited rights.
        log.info("UPGRADE: updating whiteboxes")
        db.update(ACLS)
                .set(ACLS.RIGHTS, WHITEBOX_PERMS.acl)
                .set(ACLS.EFFECTIVE_RIGHTS, WHITEBOX_PERMS.acl)
                .set(ACLS.INHERITED_RIGHTS, NONE.acl)
                .where(ACLS.BOX_ID.`in`(whiteboxes))
                .execute()


        // ** root state
        // partition the root
        val usersWithKeys = db.select(USERS.ID)
                .from(USERS)
                .where(USERS.PUBLIC_KEY.isNotNull)
                .and(USERS.PRIVATE_KEY.isNotNull)
                .fetchIntegers()
                .toSet()
        // Admins are limited to key holders, so safeAdmins is always a subset of usersWithKeys. An
        // admin without a key pair is handled as a non-admin in the next two updates and is then
        // removed by the final delete.
        val safeAdmins = db.select(USERS.ID)
                .from(USERS)
                .where(USERS.SAFEBOX_ADMIN.isTrue)
                .and(USERS.ID.`in`(usersWithKeys))
                .fetchIntegers()
                .toSet()

        // ** ADMIN = all access everywhere
        log.info("UPGRADE: updating root box ACL")
        // Admin and non-admin root rows are both written with NONE inherited rights, since the
        // root has no parent to inherit from.
        db.update(ACLS)
                .set(ACLS.RIGHTS, SUPER.acl)
                .set(ACLS.EFFECTIVE_RIGHTS, SUPER.acl)
                .set(ACLS.INHERITED_RIGHTS, NONE.acl)
                .where(ACLS.USER_ID.`in`(safeAdmins))
                .and(ACLS.BOX_ID.eq(boxDAO.rootBoxId))
                .execute()

        // ** NON ADMIN = FULL on the root box
        db.update(ACLS)
                .set(ACLS.RIGHTS, FULL.acl)
                .set(ACLS.EFFECTIVE_RIGHTS, FULL.acl)
                .set(ACLS.INHERITED_RIGHTS, NONE.acl)
                .where(ACLS.USER_ID.notIn(safeAdmins))
                .and(ACLS.BOX_ID.eq(boxDAO.rootBoxId))
                .execute()

        // insert the root ACL for users with keys that have none yet
        log.info("UPGRADE: inserting missing root perms")
        // After the two updates above and this insert, each key holder ends up with a root ACL
        // shaped the same way: SUPER or FULL explicit rights and NONE inherited.
        db.select(USERS.ID)
                .from(USERS)
                .where(USERS.ID.`in`(usersWithKeys))
                .andNotExists(db.select(ACLS.USER_ID)
                        .from(ACLS)
                        .where(ACLS.USER_ID.eq(USERS.ID))
                        .and(ACLS.BOX_ID.eq(boxDAO.rootBoxId))
                )
                .fetchIntegers()
                .forEach { userId ->

                    insertPerms(
                            boxId = boxDAO.rootBoxId,
                            userId = userId,
                            rights = if (safeAdmins.contains(userId)) SUPER else FULL,
                            inherited = NONE
                    )
                }

        // step recursively down the ACLs, starting at the root's children
        log.info("UPGRADE: updating safeboxes recursively")

        // Only direct children of the root are read here. Each child is handled once for every key
        // holder, so the work grows with boxes times users.
        db.selectFrom(BOXES)
                .where(BOXES.PARENT_ID.eq(boxDAO.rootBoxId))
                .cursor()
                .use {
                    for (record in it) {
                        val box = record.into(Box::class.java)
                        // rootPerms mirrors the root ACL just written for this user, so child
                        // boxes inherit what the root grants.
                        usersWithKeys.forEach { userId ->
                            val rootPerms = if (safeAdmins.contains(userId)) SUPER else FULL

                            // Only SAFEBOX and SAFEGROUP children are changed here, while the
                            // domain step below runs for every child type.
                            when (box.type) {
                                BoxType.SAFEBOX -> {
                                    upgradeSafeBox(box, userId, rootPerms)
                                }

                                BoxType.SAFEGROUP -> {
                                    upgradeSafeGroup(box, userId, rootPerms)
                                }

                                else -> {
                                    // nothing to do for the other box types
                                }
                            }

                            // users from another domain than the box owner get their inherited rights as explicit ones
                            val U1 = USERS.`as`("u1")
                            // U1 is the ACL's user and U2 the box owner. Two aliases are needed
                            // because USERS is compared with itself.
                            val U2 = USERS.`as`("u2")

                            // The subquery is correlated through U1.DOMAIN. It is true only when
                            // the box owner's domain differs from this user's domain.
                            val domainCond =
                                    DSL.exists(
                                            db.select(U2.ID)
                                                    .from(U2)
                                                    .where(U2.ID.eq(box.ownerUserId))
                                                    .and(U2.DOMAIN.ne(U1.DOMAIN))
                                    )

                            // This runs after upgradeSafeBox/upgradeSafeGroup for the same box and
                            // user, so it sees their writes. Private-box owner rows have null
                            // rights but are never matched, because the owner's domain equals the
                            // user's own.
                            db.select(*ACLS.fields())
                                    .from(ACLS)
                                    .join(U1)
                                    .on(U1.ID.eq(ACLS.USER_ID))
                                    .and(U1.ID.eq(userId))
                                    .and(ACLS.BOX_ID.eq(box.id))
                                    .where(domainCond)
                                    .and(ACLS.RIGHTS.isNull)
                                    .cursor()
                                    .use {
                                        for (r1 in it) {
                                            val acl = r1.into(Acl::class.java)
                                            // Example: inherited 7 becomes rights 7, inherited
                                            // null and effective 7. Null inherited rights become
                                            // 0.
                                            acl.rights = acl.inheritedRights ?: 0
                                            acl.inheritedRights = null
                                            acl.effectiveRights = acl.rights
                                            aclDAO.update(acl)
                                            // stop when the thread gets interrupted
                                            if (Thread.interrupted()) break
                                        }
                                    }
                        }
                        // stop when the thread gets interrupted
                        if (Thread.interrupted()) break
                    }
                }


        // expand the legacy rights bits into the new ones
        log.info("UPGRADE: updating ACL")
        // Both expansion updates test RIGHTS only. Rows with null rights give a null bit test and
        // are left unchanged.
        val FROM_MODIFY_PERMS = 752

        // Trace: rights 6 passes the test for 4, so it becomes 6 | 752 = 758. Then 758 passes the
        // test for 2, so it becomes 758 | 256 = 1014. Since 752 sets neither bit 4 nor bit 2,
        // running the two updates in the other order gives the same result.
        db.update(ACLS)
                .set(ACLS.RIGHTS, ACLS.RIGHTS.bitOr(FROM_MODIFY_PERMS))
                .set(ACLS.EFFECTIVE_RIGHTS, ACLS.EFFECTIVE_RIGHTS.bitOr(FROM_MODIFY_PERMS))
                .where(ACLS.RIGHTS.bitAnd(4).eq(4))
                .execute()

        db.update(ACLS)
                .set(ACLS.RIGHTS, ACLS.RIGHTS.bitOr(256))
                .set(ACLS.EFFECTIVE_RIGHTS, ACLS.EFFECTIVE_RIGHTS.bitOr(256))
                .where(ACLS.RIGHTS.bitAnd(2).eq(2))
                .execute()

        // delete the empty ACL
        log.info("UPGRADE: delete empty ACL")
        // A row is deleted if its user lacks a key pair, or if rights, inherited and effective
        // rights are all null or 0. This also removes root rows that the non-admin update gave to
        // users without keys.
        db.delete(ACLS)
                .where(ACLS.USER_ID.notIn(usersWithKeys)
                        .or(ACLS.RIGHTS.isNull.or(ACLS.RIGHTS.eq(0))
                                .and(ACLS.INHERITED_RIGHTS.isNull.or(ACLS.INHERITED_RIGHTS.eq(0)))
                                .and(ACLS.EFFECTIVE_RIGHTS.isNull.or(ACLS.EFFECTIVE_RIGHTS.eq(0))))
                )
                .execute()



    }

    /*
     * @return whether the box is readable and whether the user has a key to it
     */
    fun upgradeSafeBox(box: Box, userId: Int, parentPerms: Permissions): Pair<Boolean, Boolean> {
        // find/create the propagated access for all subtree
        if (boxDAO.exists(BOX_KEYS, BOX_KEYS.BOX_ID.eq(box.id), BOX_KEYS.USER_ID.eq(userId))) {
            // Assigned in both branches below and returned as the first half of the pair. The
            // second half is true only when the user has a box key.
            val visible: Boolean

            val acl = aclDAO.selectOne(box.id.toInt(), userId)
            // explOwner already requires privateBox, so the privateBox argument passed below
            // equals explOwner.
            val explOwner = box.ownerUserId == userId && box.privateBox
            // Rights of 0 count as not shared, so such rows keep no explicit rights unless the
            // user is the owner.
            val explShared = acl != null && acl.rights != null && acl.rights > 0
            val explPerms = when {
                explOwner -> FULL
                explShared -> get(acl!!.rights)
                else -> null
            }

            if (acl != null) {
                // updatePerms changes acl in place before saving, so the canRead check on the next
                // line sees the newly computed effective rights.
                updatePerms(acl, explPerms, parentPerms, visible = false, privateBox = explOwner && box.privateBox)
                visible = canRead(acl.effectiveRights)
            } else {
                insertPerms(box.id.toInt(), userId, explPerms, parentPerms, visible = false, privateBox = explOwner && box.privateBox)
                // With no existing row, visibility follows the inherited parent permissions alone.
                visible = parentPerms.canRead()
            }

            return Pair(visible, true)
        } else {
            // remove the garbage
            aclDAO.delete(box.id.toInt(), userId)
        }

        return Pair(false, false)
    }

    fun upgradeSafeGroup(parentBox: Box, userId: Int, parentPerms: Permissions) {
        // find/create the propagated access for all the subtree
        var visible = false
        var hasKey = false

        // Rights are chosen in order: explicit, then inherited, then parentPerms.acl. Explicit
        // rights of 0 are non-null and win, so get(0) is used in that case.
        val acl = aclDAO.selectOne(parentBox.id.toInt(), userId)
        // rights passed down to the child boxes
        val thisPerms = get(acl?.rights ?: acl?.inheritedRights ?: parentPerms.acl)

        // go down and propagate
        db.selectFrom(BOXES)
                .where(BOXES.PARENT_ID.eq(parentBox.id))
                .cursor()
                .use {
                    // Each child is handled by upgradeSafeBox with the group's own permissions.
                    // Visibility and key ownership are OR-ed over the children, so one readable,
                    // keyed child is enough.
                    for (record in it) {
                        val box = record.into(Box::class.java)
                        upgradeSafeBox(box, userId, thisPerms).let {
                            visible = visible || it.first
                            hasKey = hasKey || it.second
                        }
                        // stop when the thread gets interrupted
                        if (Thread.interrupted()) break
                    }
                }

        // keep the group ACL only if the user has a key to any child box
        if (hasKey) {
            // Unlike upgradeSafeBox, a private owner here gets SUPER, and shared rights pass
            // through plus(1).
            val explOwner = parentBox.ownerUserId == userId && parentBox.privateBox
            val explShared = acl != null && acl.rights != null && acl.rights > 0
            val explPerms = when {
                explOwner -> SUPER
                explShared -> get(acl!!.rights).plus(1)
                else -> null
            }


            if (acl != null) {
                // The children's visibility is passed on, so effective rights are OR-ed with 2
                // when any child is readable.
                updatePerms(acl, explPerms, parentPerms, visible, privateBox = explOwner && parentBox.privateBox)
            } else {
                insertPerms(parentBox.id.toInt(), userId, explPerms, parentPerms, visible, privateBox = explOwner && parentBox.privateBox)
            }

        } else {
            // remove the garbage
            aclDAO.delete(parentBox.id.toInt(), userId)
        }
    }


    fun insertAcl(boxId: Int, userId: Int, rights: Int?, inherited: Int, visible: Boolean = false, privateBox: Boolean = false) {
        // With privateBox set, effective rights are 255 and both stored rights are null. Otherwise
        // explicit rights win over inherited ones. For example, rights null and inherited 3 give
        // 3, and with visible set 3 | 2 stays 3. Rights 4 with visible set give 6.
        val eRights = if (privateBox) 255 else rights ?: inherited
        db.insertInto(ACLS)
                .set(ACLS.RIGHTS, if (privateBox) null else rights)
                .set(ACLS.INHERITED_RIGHTS, if (privateBox) null else inherited)
                .set(ACLS.EFFECTIVE_RIGHTS, if (visible) eRights.or(2) else eRights)
                .set(ACLS.USER_ID, userId)
                .set(ACLS.BOX_ID, boxId)
                .set(ACLS.CREATED, DateUtil.timestamp())
                .set(ACLS.MODIFIED, DateUtil.timestamp())
                .execute()
    }

    /**
     * Turns the Permissions values into their acl integers before inserting. A null rights
     * argument is stored as null.
     */
    fun insertPerms(boxId: Int, userId: Int, rights: Permissions?, inherited: Permissions, visible: Boolean = false, privateBox: Boolean = false) {
        insertAcl(boxId, userId, rights?.acl, inherited.acl, visible, privateBox)
    }

    fun updatePerms(acl: Acl, rights: Permissions? = null, inherited: Permissions? = null, visible: Boolean = false, privateBox: Boolean = false) {
        // A null rights argument keeps the stored explicit rights instead of clearing them.
        acl.rights = if (privateBox) null else rights?.acl ?: acl.rights
        // Inherited rights fall back to the stored value and then to 0. For example, with both
        // null, inherited becomes 0 and effective becomes 0.
        acl.inheritedRights = if (privateBox) null else inherited?.acl ?: acl.inheritedRights ?: 0
        var effective = if (privateBox) 255 else acl.rights ?: acl.inheritedRights
        acl.effectiveRights = if (visible) effective!!.or(2) else effective

        // The row is saved through the DAO after the caller's acl object has been changed, so
        // callers can read the new effective rights from the same object.
        aclDAO.update(acl)
    }

}
