/*
 * Flyway Java migration for an H2 database that rebuilds stored permission bit sets in the users,
 * domains and ACL tables. migrate wraps the Flyway-supplied connection in a jOOQ configuration and
 * hands it to the nested Migration, whose jOOQ context and two DAOs all run on that one
 * connection. Migration.migrate first resets user and domain defaults and stops if there is no
 * root box. It then rewrites whitebox and root-box ACLs and walks the root's children through
 * upgradeSafeBox and upgradeSafeGroup for each key-holding user. Last, it widens the remaining bit
 * sets and deletes or blanks empty rows. Each ACL row written by the walk is derived by createAcl,
 * through insertPerms or updatePerms.
 */
package cz.drabevex.securewinbox.db.sql.h2

import cz.drabevex.securewinbox.beans.Permissions
import cz.drabevex.securewinbox.db.cursor
import cz.drabevex.securewinbox.db.fetchIntegers
import cz.drabevex.securewinbox.db.hasPerm
import cz.drabevex.securewinbox.db.dao.AclDAO
import cz.drabevex.securewinbox.db.dao.BoxDAO
import cz.drabevex.securewinbox.db.schema.Tables
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box
import cz.drabevex.securewinbox.db.types.BoxType
import cz.drabevex.securewinbox.services.NoopEventPublisher
import cz.drabevex.securewinbox.utils.DateUtil

import java.sql.Connection

import org.flywaydb.core.api.migration.jdbc.JdbcMigration
import org.jooq.Configuration
import org.jooq.DSLContext
import org.jooq.Field
import org.jooq.SQLDialect
import org.jooq.impl.DSL
import org.jooq.impl.DefaultConfiguration
import org.jooq.impl.DefaultConnectionProvider
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Flyway finds this class by its name: the V1_11_1__ prefix supplies the version and the rest the
 * description.
 */
class V1_11_1__Recreate_Permissions : JdbcMigration {

    companion object {
        val log: Logger = LoggerFactory.getLogger(V1_11_1__Recreate_Permissions::class.java)
    }

    @Throws(Exception::class)
    override fun migrate(connection: Connection) {
        // jOOQ issues every statement below on the connection Flyway passed in, so all changes
        // happen inside whatever transaction Flyway runs this migration in.
        val config = DefaultConfiguration().apply {
            set(SQLDialect.H2)
            set(DefaultConnectionProvider(connection))
        }

        try {
            Migration(config).migrate()
        } catch (e: Exception) {
            log.error("UPGRADE: migration failed", e)
            // Rethrowing makes Flyway record the migration as failed; the original exception
            // appears only in the log line above.
            throw RuntimeException("Migration: ${javaClass.simpleName}failed")
        }

    }

    class Migration(configuration: Configuration) {

        /**
         * The DSL context and both DAOs share one configuration, so the DAOs see rows written by
         * the raw updates on the same connection.
         */
        val db: DSLContext = DSL.using(configuration)

        val boxDAO = BoxDAO(configuration)
        val aclDAO = AclDAO(configuration, NoopEventPublisher())

        fun migrate() {

            // USERS and DOMAINS have ACL

            log.info("UPGRADE: updating users and domains")
            // Safebox admins get SUPER as their default box ACL and all other users FULL. These
            // statements run before the root-box check, so they apply even when the rest is
            // skipped.
            db.update(Tables.USERS).set(Tables.USERS.BOX_ACL, Permissions.SUPER.acl).where(Tables.USERS.SAFEBOX_ADMIN.isTrue()).execute()
            db.update(Tables.USERS).set(Tables.USERS.BOX_ACL, Permissions.FULL.acl).where(Tables.USERS.SAFEBOX_ADMIN.isFalse()).execute()
            db.update(Tables.DOMAINS).set(Tables.DOMAINS.BOX_ACL, Permissions.FULL.acl).execute()

            // Without a root box the ACL rewrite below is skipped, but the user and domain updates
            // above stay.
            if (!boxDAO.hasRootBox()) {
                log.info("UPGRADE: there is no root box => skipping migration")
                return
            }

            // upgrade whiteboxes
            val wbIds = db.select(Tables.BOXES.ID)
                .from(Tables.BOXES)
                .where(Tables.BOXES.TYPE.eq(BoxType.WHITEBOX))
                .fetchIntegers()

            log.info("UPGRADE: updating whiteboxes")
            // Whitebox ACL rows get a fixed set as both explicit and effective rights, with NONE
            // as inherited rights.
            db.update(Tables.ACLS)
                .set(Tables.ACLS.RIGHTS, Permissions.WHITEBOX_PERMS.acl)
                .set(Tables.ACLS.EFFECTIVE_RIGHTS, Permissions.WHITEBOX_PERMS.acl)
                .set(Tables.ACLS.INHERITED_RIGHTS, Permissions.NONE.acl)
                .where(Tables.ACLS.BOX_ID.`in`(wbIds))
                .execute()

            // Only users holding both keys take part in the box walk; ACL rows of all other users
            // are deleted at the end.
            val usersWithKeys = db.select(Tables.USERS.ID)
                .from(Tables.USERS)
                .where(Tables.USERS.PUBLIC_KEY.isNotNull(), Tables.USERS.PRIVATE_KEY.isNotNull())
                .fetchIntegers()
            // Admins among key holders; the root box and its children use SUPER as their parent
            // permissions and FULL for everyone else.
            val superUsers = db.select(Tables.USERS.ID)
                .from(Tables.USERS)
                .where(Tables.USERS.SAFEBOX_ADMIN.isTrue(), Tables.USERS.ID.`in`(usersWithKeys))
                .fetchIntegers()

            // update root
            log.info("UPGRADE: updating root box ACL")
            db.update(Tables.ACLS)
                .set(Tables.ACLS.RIGHTS, Permissions.SUPER.acl)
                .set(Tables.ACLS.EFFECTIVE_RIGHTS, Permissions.SUPER.acl)
                .set(Tables.ACLS.INHERITED_RIGHTS, Permissions.NONE.acl)
                .where(Tables.ACLS.USER_ID.`in`(superUsers), Tables.ACLS.BOX_ID.eq(boxDAO.rootBoxId))
                .execute()
            // notIn also matches users without keys, so their root rows get FULL here before the
            // final delete removes them.
            db.update(Tables.ACLS)
                .set(Tables.ACLS.RIGHTS, Permissions.FULL.acl)
                .set(Tables.ACLS.EFFECTIVE_RIGHTS, Permissions.FULL.acl)
                .set(Tables.ACLS.INHERITED_RIGHTS, Permissions.NONE.acl)
                .where(Tables.ACLS.USER_ID.notIn(superUsers), Tables.ACLS.BOX_ID.eq(boxDAO.rootBoxId))
                .execute()

            log.info("UPGRADE: inserting missing root perms")
            // Key holders with no root ACL row at all; the correlated NOT EXISTS compares each
            // ACLS row with the outer USERS row.
            val missingRoots = db.select(Tables.USERS.ID)
                .from(Tables.USERS)
                .where(
                    Tables.USERS.ID.`in`(usersWithKeys),
                    DSL.notExists(
                        DSL.select(Tables.ACLS.USER_ID)
                            .from(Tables.ACLS)
                            .where(
                                Tables.ACLS.USER_ID.eq(Tables.USERS.ID),
                                Tables.ACLS.BOX_ID.eq(boxDAO.rootBoxId)
                            )
                    )
                )
                .fetchIntegers()

            for (userId in missingRoots) {
                val perms = if (superUsers.contains(userId)) Permissions.SUPER else Permissions.FULL
                // insertPerms defaults to non-owner and isSafeAdmin true, so createAcl yields
                // inherited NONE, assigned perms and effective perms.
                insertPerms(boxDAO.rootBoxId, userId, perms, Permissions.NONE)
            }

            log.info("UPGRADE: updating safeboxes recursively")

            // Only direct children of the root are walked here; upgradeSafeGroup reaches one
            // further level of nesting.
            db.select(
                Tables.BOXES.ID, Tables.BOXES.NAME,
                Tables.BOXES.PARENT_ID, Tables.BOXES.OWNER_USER_ID,
                Tables.BOXES.PRIVATE_BOX, Tables.BOXES.TYPE
            )
                .from(Tables.BOXES)
                .where(Tables.BOXES.PARENT_ID.eq(boxDAO.rootBoxId))
                .cursor().use { cursor ->

                    for (rec in cursor) {
                        // Only the six selected columns are filled from this record.
                        val box = rec.into(Box::class.java)
                        log.info("*************************************************************************************")
                        log.info("UPGRADE: upgrading ACL for box: id=${box.id}, name=${box.name}")

                        for (userId in usersWithKeys) {
                            // Permissions the user inherits from the root, matching the root rows
                            // written above.
                            val parentPerms = if (superUsers.contains(userId)) {
                                Permissions.SUPER
                            } else {
                                Permissions.FULL
                            }
                            log.info("*************************************************************************************")

                            // Other box types get only the domain check below for this user.
                            when (box.type) {
                                BoxType.SAFEBOX -> upgradeSafeBox(box, userId, parentPerms)
                                BoxType.SAFEGROUP -> upgradeSafeGroup(box, userId, parentPerms)
                                else -> {}
                            }

                            val u1 = Tables.USERS.`as`("u1")
                            val u2 = Tables.USERS.`as`("u2")

                            // True when the box owner's domain differs from that of u1, the user
                            // joined to the ACL row below; the subquery correlates on u1 from the
                            // outer query.
                            val property = DSL.exists(
                                DSL.select(u2.ID)
                                    .from(u2)
                                    .where(u2.ID.eq(box.ownerUserId), u2.DOMAIN.ne(u1.DOMAIN))
                            )

                            // clear inherited rights for users from other domains
                            db.select(
                                Tables.ACLS.BOX_ID, Tables.ACLS.USER_ID,
                                Tables.ACLS.RIGHTS, Tables.ACLS.EFFECTIVE_RIGHTS,
                                Tables.ACLS.INHERITED_RIGHTS, Tables.ACLS.CREATED,
                                Tables.ACLS.MODIFIED
                            )
                                .from(Tables.ACLS)
                                .join(u1).on(
                                    u1.ID.eq(Tables.ACLS.USER_ID),
                                    u1.ID.eq(userId),
                                    Tables.ACLS.BOX_ID.eq(box.id)
                                )
                                .where(property, Tables.ACLS.RIGHTS.isNull())
                                .cursor().use { cursor2 ->
                                    for (aclRec in cursor2) {
                                        // Inherited rights become explicit and inheritance is
                                        // dropped: inherited 6 with null rights ends as rights 6,
                                        // inherited null, effective 6, and a null inherited value
                                        // yields 0.
                                        val acl = aclRec.into(Acl::class.java)
                                        val inheritedRigths = acl.inheritedRights ?: 0
                                        acl.rights = inheritedRigths
                                        acl.inheritedRights = null
                                        acl.effectiveRights = acl.rights
                                        log.info("UPGRADE: clearing inherited rights for user.id=$userId box is from other domain")
                                        aclDAO.update(acl)
                                        if (Thread.interrupted()) break
                                    }
                                }
                        }
                        // Abandons the remaining root children when interrupted; the bit widening
                        // and cleanup below still run.
                        if (Thread.interrupted()) break
                    }
                }

            log.info("UPGRADE: updating ACL")
            // where permission 4 is set add 752, where permission 2 is set add 256
            addAcl(Tables.ACLS.RIGHTS,            4, 752)
            addAcl(Tables.ACLS.EFFECTIVE_RIGHTS,  4, 752)
            addAcl(Tables.ACLS.INHERITED_RIGHTS,  4, 752)
            // This pass reads values already widened by the 4 pass: 6 becomes 758 there and 1014
            // here, while 4 alone becomes 756 and gets no 256 because 752 holds no 2 bit.
            addAcl(Tables.ACLS.RIGHTS,            2, 256)
            addAcl(Tables.ACLS.EFFECTIVE_RIGHTS,  2, 256)
            addAcl(Tables.ACLS.INHERITED_RIGHTS,  2, 256)

            log.info("UPGRADE: delete empty ACL")
            // A row counts as empty only when each of its three columns is null or 0.
            val emptyRights = Tables.ACLS.RIGHTS.isNull().or(Tables.ACLS.RIGHTS.eq(0))
            val emptyInherithed = Tables.ACLS.INHERITED_RIGHTS.isNull().or(Tables.ACLS.INHERITED_RIGHTS.eq(0))
            val emptyEffective = Tables.ACLS.EFFECTIVE_RIGHTS.isNull().or(Tables.ACLS.EFFECTIVE_RIGHTS.eq(0))
            val emptyRule = emptyRights.and(emptyInherithed).and(emptyEffective)

            // Removes rows of users without both keys and rows that are empty in all three
            // columns.
            db.delete(Tables.ACLS)
                .where(Tables.ACLS.USER_ID.notIn(usersWithKeys).or(emptyRule))
                .execute()
            // Runs after the delete, so each row whose RIGHTS is 0 still has non-empty inherited
            // or effective rights; its 0 becomes null.
            db.update(Tables.ACLS)
                .set(Tables.ACLS.RIGHTS, null as Int?)
                .where(emptyRights)
                .execute()

            log.info("UPGRADE: finished")
        }

        /**
         * Rebuilds one user's ACL on one safebox from key ownership and returns (can read, has
         * key). Without a BOX_KEYS row the ACL row is deleted and (false, false) returned.
         * Otherwise the row is updated or inserted and its effective rights are tested with
         * Permissions.canRead. parentPerms is passed in as the inherited value, and its canShare()
         * becomes isSafeAdmin, which decides in createAcl whether a non-owner keeps inheritance.
         */
        fun upgradeSafeBox(box: Box, userId: Int, parentPerms: Permissions): Pair<Boolean, Boolean> {
            val hasBoxKey = boxDAO.exists(Tables.BOX_KEYS, Tables.BOX_KEYS.BOX_ID.eq(box.id), Tables.BOX_KEYS.USER_ID.eq(userId))

            // if user has not box key then remove ACL
            if (hasBoxKey) {
                // Always null, so when no rights are stored, assigned rights stay null and
                // effective rights fall back to the inherited value, or 0 when none is kept.
                val perm: Permissions? = null

                // if user has no explicit rights (ACL) create default rights
                val acl = aclDAO.selectOne(box.id, userId)
                val isOwner = (box.ownerUserId == userId)

                val rights = acl?.rights ?: 0
                // The owner of a private box gets SUPER; otherwise stored non-zero rights are kept
                // through Permissions.get; otherwise null.
                val perms =
                    if (isOwner) {
                        if (box.privateBox) Permissions.SUPER
                        else if (rights != 0) Permissions.get(rights)
                        else perm
                    } else if (rights != 0) {
                        Permissions.get(rights)
                    } else {
                        perm
                    }

                if (null != acl) {
                    // createAcl drops assigned rights for an owner, so an owner's explicit value
                    // lands only in the effective column.
                    updatePerms(acl, perms, parentPerms, isPrivate = box.privateBox, isOwner = isOwner, isSafeAdmin = parentPerms.canShare())
                    return Pair(Permissions.canRead(acl.effectiveRights), true)
                } else {
                    insertPerms(box.id, userId, perms, parentPerms, isPrivate = box.privateBox, isOwner =  isOwner, isSafeAdmin = parentPerms.canShare())
                    // A new row reports the effective rights just written as readable. The second
                    // value is true because the user holds a key.
                    return Pair(Permissions.canRead(aclDAO.selectOne(box.id, userId)!!.effectiveRights), true)
                }

            } else {
                log.info("UPGRADE: delete ACL for box: id=${box.id}, userId=$userId")
                aclDAO.delete(box.id, userId)
                return Pair(false, false)
            }
        }

        /**
         * Rebuilds one user's ACL on a safegroup and on each of its direct children. The group's
         * own perms come from ownership, privacy and whether parentPerms can share. The children
         * inherit perms, or parentPerms when perms is null. The group row is kept if any child
         * gave a key or childPerms has any bit, and it gets bit 2 in effective rights when any
         * child is readable.
         */
        fun upgradeSafeGroup(parentBox: Box, userId: Int, parentPerms: Permissions) {
            // if user has no explicit rights (ACL) create default rights
            val acl: Acl? = aclDAO.selectOne(parentBox.id, userId)

            val isOwner = (parentBox.ownerUserId == userId)

            val rights = acl?.rights ?: 0
            // An owner of a private group gets SUPER, and an owner whose parent cannot share gets
            // parentPerms plus SHARE. A non-owner under a non-sharing parent has stored rights
            // remapped, with 0 giving NONE. Any other case yields null.
            var perms =
                if (isOwner && parentBox.privateBox) Permissions.SUPER
                else if (isOwner && !parentPerms.canShare()) parentPerms + Permissions.SHARE
                else if (!isOwner && !parentPerms.canShare()) {
                    if (rights == 14) Permissions.SUPER - Permissions.CREATE_PRIVATE
                    else if (rights == 6) Permissions.SUPER - Permissions.CREATE_PRIVATE - Permissions.GRANT
                    else if (rights == 2) Permissions.READ + Permissions.SEC_READ + Permissions.SHARE
                    else if (rights != 0) Permissions.get(rights) + Permissions.SHARE
                    else Permissions.NONE
                } else null

            // When perms is NONE, childPerms is NONE too, and children inherit nothing through it.
            val childPerms = (perms ?: parentPerms)

            log.info("UPGRADE: GROUP ACL for user: id=$userId, perms=${perms}, childPerms=$childPerms")

            var canRead: Boolean = false
            var hasAnyKey: Boolean = false

            db.select(
                Tables.BOXES.ID, Tables.BOXES.NAME,
                Tables.BOXES.PARENT_ID, Tables.BOXES.OWNER_USER_ID,
                Tables.BOXES.PRIVATE_BOX, Tables.BOXES.TYPE
            )
                .from(Tables.BOXES)
                .where(Tables.BOXES.PARENT_ID.eq(parentBox.id))
                .cursor().use { cursor ->
                    for (rec in cursor) {
                        val box = rec.into(Box::class.java)
                        log.info("UPGRADE: upgrading ACL for nested box: id=${box.id}, name=${box.name}")
                        // Every child is handled as a safebox whatever its type; results are ORed,
                        // so one readable child is enough to make the group visible.
                        val (r, p) = upgradeSafeBox(box, userId, childPerms)
                        canRead = canRead or r
                        hasAnyKey = hasAnyKey or p
                        if (Thread.interrupted()) break
                    }
                }

            // A non-owner with no stored rights under a non-sharing parent gets NONE; if no child
            // holds a key for them, the group row is deleted.
            if (!hasAnyKey && !childPerms.hasAny()) {
                log.info("UPGRADE: delete GROUP ACL for box: id= ${parentBox.id}, userId=$userId")
                aclDAO.delete(parentBox.id, userId)
            } else {
                log.info("UPGRADE: save GROUP ACL for box: id= ${parentBox.id}, parentPerms=$parentPerms, perms=$perms")
                if (acl != null) {
                    // perms may be null here, which createAcl turns into null assigned rights and
                    // effective rights equal to the inherited value.
                    updatePerms(acl, perms, parentPerms, canRead, parentBox.privateBox, isOwner, parentPerms.canShare())
                } else {
                    insertPerms(parentBox.id, userId, perms, parentPerms, canRead, parentBox.privateBox, isOwner, parentPerms.canShare())
                }
            }
        }

        /**
         * Inserts a new ACL row from createAcl's (inherited, assigned, effective) triple; visible
         * ORs bit 2 into effective only, and created and modified each take their own
         * DateUtil.timestamp() call.
         */
        fun insertAcl(
            boxId: Int,
            userId: Int,
            rights: Int?,
            parent: Int?,
            visible: Boolean = false,
            isPrivate: Boolean = false,
            isOwner: Boolean = false,
            isSafeAdmin: Boolean = true
        ) {
            val (i, r, c) = createAcl(userId, rights, parent, isPrivate, isOwner, isSafeAdmin)
            db.insertInto(Tables.ACLS)
                .set(Tables.ACLS.RIGHTS, r)
                .set(Tables.ACLS.INHERITED_RIGHTS, i)
                .set(Tables.ACLS.EFFECTIVE_RIGHTS, if (visible) c or 2 else c)
                .set(Tables.ACLS.USER_ID, userId)
                .set(Tables.ACLS.BOX_ID, boxId)
                .set(Tables.ACLS.CREATED, DateUtil.timestamp())
                .set(Tables.ACLS.MODIFIED, DateUtil.timestamp())
                .execute()
        }

        /**
         * Unwraps Permissions to their acl ints; a null rights value stays null, which createAcl
         * treats as no assigned rights.
         */
        fun insertPerms(
            boxId: Int,
            userId: Int,
            rights: Permissions?,
            parent: Permissions,
            visible: Boolean = false,
            isPrivate: Boolean = false,
            isOwner: Boolean = false,
            isSafeAdmin: Boolean = true
        ) {
            this.insertAcl(boxId, userId, rights?.acl, parent.acl, visible, isPrivate, isOwner, isSafeAdmin)
        }

        /**
         * Applies the same derivation as insertAcl to a loaded row, keeping its box and user ids,
         * and writes it back through aclDAO.update.
         */
        fun updatePerms(
            acl: Acl,
            rights: Permissions? = null,
            parent: Permissions?  = null,
            visible: Boolean = false,
            isPrivate: Boolean = false,
            isOwner: Boolean = false,
            isSafeAdmin: Boolean = true
        ) {
            val userId = acl.userId
            val (i, r, c) = createAcl(userId, rights?.acl, parent?.acl, isPrivate, isOwner, isSafeAdmin)
            acl.rights = r
            acl.inheritedRights = i
            acl.effectiveRights = if (visible) c or 2 else c
            aclDAO.update(acl)
        }

        /**
         * Returns (inherited, assigned, effective). Inheritance is kept only on non-private boxes
         * for owners or safe admins, with a null parent counted as 0. Owners never get assigned
         * rights. Effective takes rights first, then inherited, then 0. For example, a non-owner
         * on a non-private box with isSafeAdmin false, rights null and parent FULL gets (null,
         * null, 0).
         */
        private fun createAcl(
            userId: Int,
            rights: Int?,
            parent: Int?,
            isPrivate: Boolean,
            isOwner: Boolean,
            isSafeAdmin: Boolean
        ): Triple<Int?, Int?, Int> {
            val inherithed = if (!isPrivate && (isOwner || isSafeAdmin)) (parent ?: 0) else null
            val assigned = if (isOwner) null else rights
            val effective = rights ?: inherithed ?: 0
            log.info("UPGRADE: ACL for user: id=$userId, owner=$isOwner, private=$isPrivate, inherited=${Permissions.get(inherithed ?: 0)}, assigned=${Permissions.get(assigned ?: 0)}, effective=${Permissions.get(effective)}")
            return Triple(inherithed, assigned, effective)
        }

        /**
         * One UPDATE that ORs add into field on every ACL row matched by hasPerm(perm, field).
         */
        private fun addAcl(field: Field<Int>, perm: Int, add: Int) {
            db.update(Tables.ACLS)
                .set(field, field.bitOr(add))
                .where(hasPerm(perm, field))
                .execute()
        }
    }
}
