/*
 * Rebuilds box permission data in an H2 database as a Flyway JDBC migration. migrate wraps
 * Flyway's connection in a jOOQ configuration and passes it to the nested Migration, whose DSL
 * context and DAOs all share that one connection. Migration first resets the default ACLs on users
 * and domains. Only when a root box exists does it rewrite whitebox and root-box rows, then walk
 * the root's children and safegroup members to recompute each keyed user's rows. It finishes by
 * OR-ing extra bits into stored values and deleting empty or keyless rows, with createAcl
 * splitting each permission into inherited, assigned and effective parts.
 */
package cz.drabevex.securewinbox.db.sql.h2

import cz.drabevex.securewinbox.beans.Permissions
import cz.drabevex.securewinbox.db.cursor
import cz.drabevex.securewinbox.db.fetchIntegers
import cz.drabevex.securewinbox.db.hasPerm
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
 * The class name follows Flyway's V<version>__<description> convention, which is how Flyway
 * derives this migration's version and its place in the run order.
 */
class V1_11_1__Recreate_Permissions : JdbcMigration {
    companion object {
        val log: Logger = LoggerFactory.getLogger(V1_11_1__Recreate_Permissions::class.java)
    }

    /**
     * Any exception is logged with its stack trace and rethrown as a RuntimeException, so Flyway
     * sees the migration as failed.
     */
    override fun migrate(connection: Connection) {
        // DefaultConnectionProvider reuses the given connection, so every jOOQ query and DAO call
        // below runs on Flyway's connection.
        val configuration = DefaultConfiguration().apply {
            set(SQLDialect.H2)
            set(DefaultConnectionProvider(connection))
        }

        try {
            Migration(configuration).migrate()
        } catch (e: Exception) {
            log.error("UPGRADE: migration failed", e)
            throw RuntimeException("Migration: " + this::class.java.simpleName + "failed")
        }
    }

    /**
     * The DSL context and both DAOs are built from one configuration, so raw queries and DAO reads
     * and writes act on the same connection and see each other's changes.
     */
    class Migration(configuration: Configuration) {
        val db: DSLContext = DSL.using(configuration)
        val boxDAO = BoxDAO(configuration)
        val aclDAO = AclDAO(configuration)

        fun migrate() {
            log.info("UPGRADE: updating users and domains")
            // Safebox admins get SUPER as their box default and everyone else gets FULL; a user
            // whose SAFEBOX_ADMIN is null matches neither update.
            db.update(USERS)
                    .set(USERS.BOX_ACL, Permissions.SUPER.acl)
                    .where(USERS.SAFEBOX_ADMIN.isTrue)
                    .execute()
            db.update(USERS)
                    .set(USERS.BOX_ACL, Permissions.FULL.acl)
                    .where(USERS.SAFEBOX_ADMIN.isFalse)
                    .execute()
            db.update(DOMAINS)
                    .set(DOMAINS.BOX_ACL, Permissions.FULL.acl)
                    .execute()

            // Returns early when there is no root box; the user and domain updates above have
            // already run and stay applied.
            if (!boxDAO.hasRootBox()) {
                log.info("UPGRADE: there is no root box => skipping migration")
                return
            }

            // For every whitebox, each user's row is overwritten wholesale: assigned and effective
            // become WHITEBOX_PERMS and inherited becomes NONE.
            val whiteboxes = db.select(BOXES.ID)
                    .from(BOXES)
                    .where(BOXES.TYPE.eq(BoxType.WHITEBOX))
                    .fetchIntegers()
            log.info("UPGRADE: updating whiteboxes")
            db.update(ACLS)
                    .set(ACLS.RIGHTS, Permissions.WHITEBOX_PERMS.acl)
                    .set(ACLS.EFFECTIVE_RIGHTS, Permissions.WHITEBOX_PERMS.acl)
                    .set(ACLS.INHERITED_RIGHTS, Permissions.NONE.acl)
                    .where(ACLS.BOX_ID.`in`(whiteboxes))
                    .execute()

            // Only users with both a public and a private key take part in the rest of the
            // migration; the final cleanup deletes ACL rows of everyone else.
            val usersWithKeys = db.select(USERS.ID)
                    .from(USERS)
                    .where(USERS.PUBLIC_KEY.isNotNull, USERS.PRIVATE_KEY.isNotNull)
                    .fetchIntegers()
            // safeAdmins is a subset of usersWithKeys, so an admin without keys is handled like
            // any other keyless user.
            val safeAdmins = db.select(USERS.ID)
                    .from(USERS)
                    .where(USERS.SAFEBOX_ADMIN.isTrue, USERS.ID.`in`(usersWithKeys))
                    .fetchIntegers()

            log.info("UPGRADE: updating root box ACL")
            db.update(ACLS)
                    .set(ACLS.RIGHTS, Permissions.SUPER.acl)
                    .set(ACLS.EFFECTIVE_RIGHTS, Permissions.SUPER.acl)
                    .set(ACLS.INHERITED_RIGHTS, Permissions.NONE.acl)
                    .where(ACLS.USER_ID.`in`(safeAdmins), ACLS.BOX_ID.eq(boxDAO.rootBoxId))
                    .execute()

            // Every other root-box row gets FULL, including rows of users without keys, which the
            // cleanup delete removes later.
            db.update(ACLS)
                    .set(ACLS.RIGHTS, Permissions.FULL.acl)
                    .set(ACLS.EFFECTIVE_RIGHTS, Permissions.FULL.acl)
                    .set(ACLS.INHERITED_RIGHTS, Permissions.NONE.acl)
                    .where(ACLS.USER_ID.notIn(safeAdmins), ACLS.BOX_ID.eq(boxDAO.rootBoxId))
                    .execute()

            log.info("UPGRADE: inserting missing root perms")
            // Finds keyed users with no root-box row; the correlated NOT EXISTS matches ACLS rows
            // by that user and the root box id.
            val usersMissingRootPerms = db.select(USERS.ID)
                    .from(USERS)
                    .where(USERS.ID.`in`(usersWithKeys),
                            DSL.notExists(DSL.select(ACLS.USER_ID).from(ACLS).where(ACLS.USER_ID.eq(USERS.ID), ACLS.BOX_ID.eq(boxDAO.rootBoxId))))
                    .fetchIntegers()

            for (userId in usersMissingRootPerms) {
                // insertPerms defaults owner and privateBox to false and safeAdmin to true, so
                // createAcl gives inherited = NONE.acl and sets both assigned and effective to the
                // chosen rights.
                insertPerms(boxDAO.rootBoxId, userId, rights = if (userId in safeAdmins) Permissions.SUPER else Permissions.FULL, parent = Permissions.NONE)
            }

            log.info("UPGRADE: updating safeboxes recursively")
            // Only direct children of the root are read here; upgradeSafeGroup reaches one further
            // level below each group.
            db.select(BOXES.ID, BOXES.NAME, BOXES.PARENT_ID, BOXES.OWNER_USER_ID, BOXES.PRIVATE_BOX, BOXES.TYPE)
                    .from(BOXES)
                    .where(BOXES.PARENT_ID.eq(boxDAO.rootBoxId))
                    .cursor()
                    .use {
                        for (record in it) {
                            val box = record.into(Box::class.java)
                            log.info("*************************************************************************************")
                            log.info("UPGRADE: upgrading ACL for box: id=${box.id}, name=${box.name}")

                            for (userId in usersWithKeys) {
                                // This is the root-level permission the user was just given,
                                // passed down as the parent permission for this box.
                                val rootPerms = if (userId in safeAdmins) Permissions.SUPER else Permissions.FULL
                                log.info("*************************************************************************************")

                                // Only SAFEBOX and SAFEGROUP get a per-user upgrade; any other
                                // type falls through the when, but the domain step below still
                                // runs for it.
                                when (box.type) {
                                    BoxType.SAFEBOX -> upgradeSafeBox(box, userId, rootPerms)
                                    BoxType.SAFEGROUP -> upgradeSafeGroup(box, userId, rootPerms)
                                }

                                // u1 stands for the ACL row's user and u2 for the box owner, so a
                                // single query can compare their domains.
                                val U1 = USERS.`as`("u1")
                                val U2 = USERS.`as`("u2")

                                // This is true when the box owner exists and is in a different
                                // domain from the row's user; if either DOMAIN is null, the SQL
                                // comparison is not true and the row is left alone.
                                val domainCond = DSL.exists(DSL.select(U2.ID).from(U2).where(U2.ID.eq(box.ownerUserId), U2.DOMAIN.ne(U1.DOMAIN)))
                                // Picks this user's row for this top-level box only when RIGHTS is
                                // null, meaning the row's access came entirely from inheritance.
                                db.select(ACLS.BOX_ID, ACLS.USER_ID, ACLS.RIGHTS, ACLS.EFFECTIVE_RIGHTS, ACLS.INHERITED_RIGHTS, ACLS.CREATED, ACLS.MODIFIED)
                                        .from(ACLS).join(U1).on(U1.ID.eq(ACLS.USER_ID), U1.ID.eq(userId), ACLS.BOX_ID.eq(box.id))
                                        .where(domainCond, ACLS.RIGHTS.isNull)
                                        .cursor()
                                        .use {
                                            for (record2 in it) {
                                                val acl = record2.into(Acl::class.java)
                                                // Inherited rights become the row's assigned rights,
                                                // or 0 when nothing was inherited; for example,
                                                // inherited 6 gives rights 6, and inherited null
                                                // gives 0.
                                                acl.rights = acl.inheritedRights
                                                        ?.toInt()
                                                        ?: 0

                                                // Once inherited is cleared and effective equals
                                                // rights, the row depends only on its own assigned
                                                // value.
                                                acl.inheritedRights = null
                                                acl.effectiveRights = acl.rights

                                                log.info("UPGRADE: clearing inherited rights for user.id=" + userId + " box is from other domain")
                                                aclDAO.update(acl)
                                                if (Thread.interrupted()) break
                                            }
                                        }
                            }
                            // stop walking the boxes once the thread has been interrupted
                            if (Thread.interrupted()) break
                        }
                    }

            log.info("UPGRADE: updating ACL")

            // adds the given bits to every ACL value that already holds the checked permission bit
            val FROM_MODIFY_PERMS = 752
            // Each call is a single UPDATE over the whole ACLS table for one column, and each
            // column is tested on its own value. For example, a matching value of 6 becomes 6 |
            // 752 = 758.
            ACLS.RIGHTS.apply {
                addAcl(this, 4, FROM_MODIFY_PERMS)
            }
            ACLS.EFFECTIVE_RIGHTS.apply {
                addAcl(this, 4, FROM_MODIFY_PERMS)
            }
            ACLS.INHERITED_RIGHTS.apply {
                addAcl(this, 4, FROM_MODIFY_PERMS)
            }
            // The second round ORs 256 into rows that satisfy hasPerm(2, field); because it runs
            // after the first round, 758 becomes 1014.
            ACLS.RIGHTS.apply {
                addAcl(this, 2, 256)
            }
            ACLS.EFFECTIVE_RIGHTS.apply {
                addAcl(this, 2, 256)
            }
            ACLS.INHERITED_RIGHTS.apply {
                addAcl(this, 2, 256)
            }

            log.info("UPGRADE: delete empty ACL")
            // A column counts as empty when it is null or 0, and a row counts as empty only when
            // all three columns are.
            val emptyRights = ACLS.RIGHTS.isNull.or(ACLS.RIGHTS.eq(0))
            val emptyInheritedRights = ACLS.INHERITED_RIGHTS.isNull.or(ACLS.INHERITED_RIGHTS.eq(0))
            val emptyEffectiveRights = ACLS.EFFECTIVE_RIGHTS.isNull.or(ACLS.EFFECTIVE_RIGHTS.eq(0))
            val emptyPermissions = emptyRights
                    .and(emptyInheritedRights)
                    .and(emptyEffectiveRights)

            // Removes rows of users lacking either key, together with rows where every rights
            // column is empty.
            db.delete(ACLS)
                    .where(ACLS.USER_ID.notIn(usersWithKeys).or(emptyPermissions))
                    .execute()

            // Runs after the delete, so each row it changes still has a non-empty inherited or
            // effective value; it turns a stored 0 in RIGHTS into null, the same form createAcl
            // gives owners.
            db.update(ACLS)
                    .set(ACLS.RIGHTS, null as Int?)
                    .where(emptyRights)
                    .execute()

            log.info("UPGRADE: finished")
        }

        /**
         * Returns the pair (readable, hasKey). A user with no BOX_KEYS row for the box loses any
         * ACL row on it and gets (false, false). Otherwise the stored rights become a Permissions
         * value and are written via insertPerms or updatePerms, with safeAdmin taken from whether
         * parentPerms can share.
         */
        fun upgradeSafeBox(box: Box, userId: Int, parentPerms: Permissions): Pair<Boolean, Boolean> {
            if (boxDAO.exists(BOX_KEYS, BOX_KEYS.BOX_ID.eq(box.id), BOX_KEYS.USER_ID.eq(userId))) {
                val acl = aclDAO.selectOne(box.id.toInt(), userId)
                val owner = box.ownerUserId == userId
                val rights = acl?.rights?.toInt() ?: 0
                // The owner of a private box always gets SUPER. Everyone else gets the stored
                // rights when they are nonzero, and null otherwise, so createAcl falls back to the
                // inherited value.
                var perms: Permissions? = if (owner)
                    if (box.privateBox) Permissions.SUPER else rights.takeIf { it != 0 }?.let(Permissions::get)
                else
                    rights.takeIf { it != 0 }?.let(Permissions::get)

                if (acl == null) {
                    insertPerms(box.id, userId, perms, parentPerms, privateBox = box.privateBox, owner = owner, safeAdmin = parentPerms.canShare())
                    // Reads the new row back to get the effective value that createAcl computed.
                    return Permissions.canRead(aclDAO.selectOne(box.id.toInt(), userId)!!.effectiveRights) to true
                } else {
                    updatePerms(acl, perms, parentPerms, privateBox = box.privateBox, owner = owner, safeAdmin = parentPerms.canShare())
                    // updatePerms changes acl in place, so acl.effectiveRights already holds the
                    // recomputed value.
                    return Permissions.canRead(acl.effectiveRights) to true
                }

            } else {
                log.info("UPGRADE: delete ACL for box: id=${box.id}, userId=$userId")
                aclDAO.delete(box.id.toInt(), userId)
            }
            return false to false
        }

        /**
         * Recomputes one user's row on a group, then on each direct child. childPerms, the parent
         * permission given to the children, is perms, or parentPerms when perms is null. If no
         * child gave the user a key and childPerms has no permissions, the group row is deleted.
         * Otherwise it is saved, with the visible bit set when any child was readable.
         */
        fun upgradeSafeGroup(parentBox: Box, userId: Int, parentPerms: Permissions) {
            val acl = aclDAO.selectOne(parentBox.id.toInt(), userId)
            val owner = parentBox.ownerUserId == userId
            val rights = acl?.rights?.toInt() ?: 0
            // Cases are tried in order. An owner of a non-private group whose parentPerms cannot
            // share gets parentPerms + SHARE. When parentPerms can share, every user except the
            // owner of a private group gets null, so stored rights give way to inheritance.
            val perms = when {
                owner && parentBox.privateBox -> Permissions.SUPER
                owner && !parentPerms.canShare() -> parentPerms + Permissions.SHARE
                // maps the stored rights value to the matching permission set
                !owner && !parentPerms.canShare() -> when (rights) {
                    // Only these exact values map to special sets; 0 gives NONE, and any other
                    // value goes through Permissions.get and gains SHARE.
                    14 ->
                        Permissions.SUPER - Permissions.CREATE_PRIVATE
                    6 ->
                        Permissions.SUPER - Permissions.CREATE_PRIVATE - Permissions.GRANT
                    2 ->
                        Permissions.READ + Permissions.SEC_READ + Permissions.SHARE
                    0 -> Permissions.NONE
                    else -> Permissions.get(rights) + Permissions.SHARE
                }
                else -> null
            }

            val childPerms = perms ?: parentPerms

            log.info("UPGRADE: GROUP ACL for user: id=$userId, perms=$perms, childPerms=$childPerms")

            // visible becomes true when any child reports the user can read it, and hasAnyKey when
            // the user holds a key to any child.
            var visible = false
            var hasAnyKey = false

            val boxes = db.select(BOXES.ID, BOXES.NAME, BOXES.PARENT_ID, BOXES.OWNER_USER_ID, BOXES.PRIVATE_BOX, BOXES.TYPE)
                    .from(BOXES)
                    .where(BOXES.PARENT_ID.eq(parentBox.id))

            // Children are streamed one at a time, and each upgradeSafeBox call may insert, update
            // or delete rows while the cursor stays open on the same connection.
            boxes.cursor().use {
                for (record in it) {
                    val box = record.into(Box::class.java)

                    log.info("UPGRADE: upgrading ACL for nested box: id=${box.id}, name=${box.name}")

                    val (boxVisible, boxHasKey) = upgradeSafeBox(box, userId, childPerms)
                    visible = visible or boxVisible
                    hasAnyKey = hasAnyKey or boxHasKey
                    if (Thread.interrupted()) break
                }
            }

            // hasAny is checked on childPerms rather than perms, so a null perms under a non-empty
            // parent still keeps the row.
            if (!hasAnyKey && !childPerms.hasAny()) {
                log.info("UPGRADE: delete GROUP ACL for box: id= ${parentBox.id}, userId=$userId")
                aclDAO.delete(parentBox.id.toInt(), userId)
            } else {
                log.info("UPGRADE: save GROUP ACL for box: id= ${parentBox.id}, parentPerms=$parentPerms, perms=$perms")
                if (acl == null) {
                    insertPerms(parentBox.id.toInt(), userId, perms, parentPerms, visible, parentBox.privateBox, owner, parentPerms.canShare())
                } else {
                    updatePerms(acl, perms, parentPerms, visible, parentBox.privateBox, owner, safeAdmin = parentPerms.canShare())
                }
            }
        }

        /**
         * Inserts a new row, so callers first check that none exists for this box and user. When
         * visible is set, 2 is OR-ed into effective; for example, effective 4 becomes 6.
         */
        fun insertAcl(boxId: Int, userId: Int, rights: Int?, parent: Int?, visible: Boolean = false, privateBox: Boolean = false, owner: Boolean = false, safeAdmin: Boolean = true) {
            val (inherited, assigned, effective) = createAcl(userId, rights, parent, privateBox, owner, safeAdmin)

            db.insertInto(ACLS)
                    .set(ACLS.RIGHTS, assigned)
                    .set(ACLS.INHERITED_RIGHTS, inherited)
                    .set(ACLS.EFFECTIVE_RIGHTS, if (visible) effective or 2 else effective)
                    .set(ACLS.USER_ID, userId)
                    .set(ACLS.BOX_ID, boxId)
                    .set(ACLS.CREATED, DateUtil.timestamp())
                    .set(ACLS.MODIFIED, DateUtil.timestamp())
                    .execute()
        }

        /**
         * Converts Permissions to their acl integers; a null rights stays null so that createAcl
         * can fall back to the inherited value.
         */
        fun insertPerms(boxId: Int, userId: Int, rights: Permissions?, parent: Permissions, visible: Boolean = false, privateBox: Boolean = false, owner: Boolean = false, safeAdmin: Boolean = true) {
            insertAcl(boxId, userId, rights?.acl, parent.acl, visible, privateBox, owner, safeAdmin)
        }

        /**
         * Overwrites all three rights fields on the given object and saves it through the DAO;
         * callers read the changed object afterwards.
         */
        fun updatePerms(acl: Acl, rights: Permissions? = null, parent: Permissions? = null, visible: Boolean = false, privateBox: Boolean = false, owner: Boolean = false, safeAdmin: Boolean = true) {
            val (inherited, assigned, effective) = createAcl(acl.userId.toInt(), rights?.acl, parent?.acl, privateBox, owner, safeAdmin)

            acl.apply {
                this.rights = assigned
                inheritedRights = inherited
                effectiveRights = if (visible) effective or 2 else effective
            }

            aclDAO.update(acl)
        }

        /**
         * Returns the triple (inherited, assigned, effective). For example, the owner of a
         * non-private box with rights SUPER and parent FULL gives (FULL, null, SUPER). A non-owner
         * of a private box with null rights gives (null, null, 0).
         */
        private fun createAcl(userId: Int, rights: Int?, parent: Int?, privateBox: Boolean, owner: Boolean, safeAdmin: Boolean): Triple<Int?, Int?, Int> {
            // Inheritance applies only to non-private boxes and only for owners or safe admins; in
            // that case a null parent becomes 0.
            val inherited = if (!privateBox && (owner || safeAdmin)) parent ?: 0 else null
            // Owners never store assigned rights, but their rights still count toward effective
            // below.
            val assigned = if (owner) null else rights
            // Assigned rights take precedence over inherited ones, and effective is never null.
            val effective = rights ?: inherited ?: 0

            log.info("UPGRADE: ACL for user: id=$userId, owner=$owner, private=$privateBox, inherited=${Permissions.get(inherited ?: 0)}, assigned=${Permissions.get(assigned
                    ?: 0)}, effective=${Permissions.get(effective)}")

            return Triple(inherited, assigned, effective)
        }

        /**
         * ORs add into the field of every ACLS row meeting hasPerm(perm, field), in one UPDATE;
         * rows that already hold those bits keep the same value.
         */
        private fun addAcl(field: Field<Int?>, perm: Int, add: Int) {
            db.update(ACLS).set(field, field.bitOr(add)).where(hasPerm(perm, field)).execute()
        }
    }
}
