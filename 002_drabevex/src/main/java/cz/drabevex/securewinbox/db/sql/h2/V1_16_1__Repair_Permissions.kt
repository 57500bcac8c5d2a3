/*
 * Repairs stored permission bitmasks during a schema upgrade on an H2 database, driven through
 * jOOQ over the connection the migration runner hands in. The outer class builds a jOOQ
 * configuration around that connection and passes it to the nested Migration. Migration runs a
 * fixed sequence of bulk UPDATEs on users, domains and ACL rows, then walks selected boxes one by
 * one to clear inherited rights for chosen users. The steps depend on each other's results, so
 * their order matters.
 */
package cz.drabevex.securewinbox.db.sql.h2

import cz.drabevex.securewinbox.beans.Permissions
import cz.drabevex.securewinbox.db.cursor
import cz.drabevex.securewinbox.db.fetchInto
import cz.drabevex.securewinbox.db.fetchIntegers
import cz.drabevex.securewinbox.db.hasPerm
import cz.drabevex.securewinbox.db.dao.BoxDAO
import cz.drabevex.securewinbox.db.schema.Tables.ACLS
import cz.drabevex.securewinbox.db.schema.Tables.BOXES
import cz.drabevex.securewinbox.db.schema.Tables.DOMAINS
import cz.drabevex.securewinbox.db.schema.Tables.USERS
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box
import cz.drabevex.securewinbox.db.types.BoxType
import java.sql.Connection
import org.flywaydb.core.api.migration.jdbc.JdbcMigration
import org.jooq.Configuration
import org.jooq.DSLContext
import org.jooq.SQLDialect
import org.jooq.impl.DSL
import org.jooq.impl.DefaultConfiguration
import org.jooq.impl.DefaultConnectionProvider
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class V1_16_1__Repair_Permissions : JdbcMigration {

    /**
     * Builds an H2-dialect configuration bound to the given connection, so every statement below
     * runs on that connection, and rethrows any failure as a RuntimeException after logging it.
     */
    override fun migrate(connection: Connection) {
        val configuration = DefaultConfiguration().apply {
            set(SQLDialect.H2)
            set(DefaultConnectionProvider(connection))
        }
        try {
            Migration(configuration).migrate()
        } catch (ex: Exception) {
            log.error("UPGRADE: migration failed", ex)
            throw RuntimeException("Migration: ${javaClass.simpleName}failed")
        }
    }

    /**
     * Holds a DSLContext and a BoxDAO created from the same configuration, so both issue
     * statements on the one migration connection.
     */
    class Migration(configuration: Configuration) {

        val db: DSLContext = DSL.using(configuration)
        val boxDAO = BoxDAO(configuration)

        fun migrate() {
            // These user and domain updates run before the root box check, so they happen even
            // when the rest of the migration is skipped.
            log.info("UPGRADE: updating users and domains")
            // add permissions to all
            db.update(USERS).set(USERS.BOX_ACL, USERS.BOX_ACL.bitOr(1024)).execute()
            // ORs a constant into every row regardless of its current value; e.g. a BOX_ACL of 6
            // becomes 6 | 1024 = 1030.
            db.update(DOMAINS).set(DOMAINS.BOX_ACL, DOMAINS.BOX_ACL.bitOr(1024)).execute()
            // need to double check for permissions -> otherwise it sets the bit to everybody
            db.update(USERS).set(USERS.BOX_ACL, USERS.BOX_ACL.bitOr(256))
                .where(hasPerm(2, USERS.BOX_ACL)).execute()
            // None of 256, 512 or 1024 shares a bit with 2 or 4, so ORing them in earlier does not
            // change which rows the hasPerm filters in these updates select.
            db.update(DOMAINS).set(DOMAINS.BOX_ACL, DOMAINS.BOX_ACL.bitOr(256))
                .where(hasPerm(2, DOMAINS.BOX_ACL)).execute()
            db.update(USERS).set(USERS.BOX_ACL, USERS.BOX_ACL.bitOr(512))
                .where(hasPerm(4, USERS.BOX_ACL)).execute()
            db.update(DOMAINS).set(DOMAINS.BOX_ACL, DOMAINS.BOX_ACL.bitOr(512))
                .where(hasPerm(4, DOMAINS.BOX_ACL)).execute()
            // With no root box, the ACL, whitebox and safegroup repairs below are not run at all.
            if (!boxDAO.hasRootBox()) {
                log.info("UPGRADE: there is no root box => skipping migration")
                return
            }
            // IDs are fetched once up front and reused as a literal IN list in the whitebox
            // update.
            val whiteboxes = fetchIntegers(
                db.select(BOXES.ID).from(BOXES).where(BOXES.TYPE.eq(BoxType.WHITEBOX))
            )
            // Whitebox ACLs are overwritten rather than merged: assigned and effective rights both
            // become WHITEBOX_PERMS and inherited rights become NONE.
            log.info("UPGRADE: updating whiteboxes")
            // migrate whitebox permissions
            db.update(ACLS)
                .set(ACLS.RIGHTS, Permissions.WHITEBOX_PERMS.acl)
                .set(ACLS.EFFECTIVE_RIGHTS, Permissions.WHITEBOX_PERMS.acl)
                .set(ACLS.INHERITED_RIGHTS, Permissions.NONE.acl)
                .where(ACLS.BOX_ID.`in`(whiteboxes))
                .execute()
            log.info("UPGRADE: updating ACL")
            // migrate MODIFY_PERM bit ACLs
            val FROM_MODIFY_PERMS = 752
            // Each of the three rights columns is checked and updated on its own, so a row can
            // gain the bits in one column but not in another.
            db.update(ACLS).set(ACLS.RIGHTS, ACLS.RIGHTS.bitOr(FROM_MODIFY_PERMS))
                .where(hasPerm(4, ACLS.RIGHTS)).execute()
            db.update(ACLS).set(ACLS.EFFECTIVE_RIGHTS, ACLS.EFFECTIVE_RIGHTS.bitOr(FROM_MODIFY_PERMS))
                .where(hasPerm(4, ACLS.EFFECTIVE_RIGHTS)).execute()
            db.update(ACLS).set(ACLS.INHERITED_RIGHTS, ACLS.INHERITED_RIGHTS.bitOr(FROM_MODIFY_PERMS))
                .where(hasPerm(4, ACLS.INHERITED_RIGHTS)).execute()
            db.update(ACLS).set(ACLS.RIGHTS, ACLS.RIGHTS.bitOr(256))
                .where(hasPerm(2, ACLS.RIGHTS)).execute()
            db.update(ACLS).set(ACLS.EFFECTIVE_RIGHTS, ACLS.EFFECTIVE_RIGHTS.bitOr(256))
                .where(hasPerm(2, ACLS.EFFECTIVE_RIGHTS)).execute()
            // This runs before the next two statements null out RIGHTS on each box owner's own ACL
            // row and INHERITED_RIGHTS on every row of a private box.
            db.update(ACLS).set(ACLS.INHERITED_RIGHTS, ACLS.INHERITED_RIGHTS.bitOr(256))
                .where(hasPerm(2, ACLS.INHERITED_RIGHTS)).execute()
            // reset default rights for owner
            db.update(ACLS).set(ACLS.RIGHTS, null as Int?).where(
                DSL.exists(
                    DSL.select(BOXES.ID).from(BOXES).where(
                        ACLS.USER_ID.eq(BOXES.OWNER_USER_ID),
                        BOXES.ID.eq(ACLS.BOX_ID)
                    )
                )
            ).execute()
            // reset default rights for inherited private
            db.update(ACLS).set(ACLS.INHERITED_RIGHTS, null as Int?).where(
                DSL.exists(
                    DSL.select(BOXES.ID).from(BOXES).where(
                        BOXES.ID.eq(ACLS.BOX_ID),
                        BOXES.PRIVATE_BOX.isTrue
                    )
                )
            ).execute()
            // get list of users with set public/private key
            val usersWithKeys = fetchIntegers(
                db.select(USERS.ID).from(USERS).where(
                    USERS.PUBLIC_KEY.isNotNull,
                    USERS.PRIVATE_KEY.isNotNull
                )
            )
            // admin with keys
            val safeAdmins = fetchIntegers(
                db.select(USERS.ID).from(USERS).where(
                    USERS.SAFEBOX_ADMIN.isTrue,
                    USERS.ID.`in`(usersWithKeys)
                )
            ).toSet()
            // get list of safegroups in root
            val safeGroups = fetchIntegers(
                db.select(BOXES.ID).from(BOXES).where(
                    BOXES.PARENT_ID.eq(boxDAO.getRootBoxId()),
                    BOXES.TYPE.eq(BoxType.SAFEBOX_GROUP)
                )
            )
            // remove inherited perms from non-private direct children of rootbox
            db.select(
                BOXES.ID, BOXES.NAME, BOXES.PARENT_ID,
                BOXES.OWNER_USER_ID, BOXES.PRIVATE_BOX, BOXES.TYPE
            ).from(BOXES).where(
                BOXES.PARENT_ID.eq(boxDAO.getRootBoxId()),
                BOXES.PRIVATE_BOX.isFalse
            ).cursor().use { cursor ->
                for (record in cursor) {
                    // Only the selected columns are mapped onto Box, so its other fields stay
                    // unset.
                    val box: Box = record.into(Box::class.java)
                    log.info("UPGRADE: repairing inherited ACL for box: id=${box.id}, name=${box.name}, owner=${box.ownerUserId}")
                    // exclude owner
                    val usersWithKeysExcludingOwner = usersWithKeys.filterNot { it == box.ownerUserId }
                    // safeAdmins is a subset of usersWithKeys held as a Set for lookups; owners
                    // and safe admins keep their inherited rights on direct children of the root
                    // box.
                    val usersWithKeysExcludingOwnerAndSafeAdmins = usersWithKeysExcludingOwner
                        .filterNot { safeAdmins.contains(it) }
                    // update inherited rights of each user
                    clearInheritedRights(box, usersWithKeysExcludingOwnerAndSafeAdmins)
                    // Thread.interrupted() also clears the interrupt flag; breaking here leaves
                    // the remaining boxes unprocessed while the later updates still run.
                    if (Thread.interrupted()) break
                }
            }
            // remove inherited access from nested boxes
            // remove only for users that does not have SHARE perms assigned
            db.select(
                BOXES.ID, BOXES.NAME, BOXES.PARENT_ID,
                BOXES.OWNER_USER_ID, BOXES.PRIVATE_BOX, BOXES.TYPE
            ).from(BOXES)
                .where(
                    BOXES.PARENT_ID.`in`(safeGroups),
                    BOXES.PRIVATE_BOX.isFalse
                ).cursor().use { cursor ->
                    for (record in cursor) {
                        val box: Box = record.into(Box::class.java)
                        log.info("UPGRADE: repairing inherited ACL for nested box: id=${box.id}, " +
                            "parent=${box.parentId}, name=${box.name}, owner=${box.ownerUserId}")
                        // exclude owner
                        val usersWithKeysExcludingOwner = usersWithKeys.filterNot { it == box.ownerUserId }
                        // Runs one count query for each candidate user on each box; users holding
                        // SHARE on the parent box keep their inherited rights here.
                        val usersWithKeysExcludingOwnerAndWithAssignedShareToParent = usersWithKeysExcludingOwner
                            .filterNot { userId ->
                                db.fetchCount(
                                    DSL.selectOne().from(ACLS)
                                        .where(
                                            ACLS.USER_ID.eq(userId),
                                            ACLS.BOX_ID.eq(box.parentId),
                                            hasPerm(Permissions.SHARE)
                                        )
                                ) > 0
                            }
                        // update inherited rights of each user
                        clearInheritedRights(box, usersWithKeysExcludingOwnerAndWithAssignedShareToParent)
                        if (Thread.interrupted()) break
                    }
                }
            // assign share only to users with inherited access
            log.info("UPGRADE: assign SHARE to safegroups")
            // In an SQL UPDATE both SET expressions read the row's old values, so RIGHTS becomes
            // the old EFFECTIVE_RIGHTS with bit 1 set; e.g. effective 6 yields rights 7 and
            // effective 7. This runs after the clearing loops, so rows whose inherited rights were
            // nulled there are skipped.
            db.update(ACLS)
                .set(ACLS.RIGHTS, ACLS.EFFECTIVE_RIGHTS.bitOr(1))
                .set(ACLS.EFFECTIVE_RIGHTS, ACLS.EFFECTIVE_RIGHTS.bitOr(1))
                .where(
                    ACLS.BOX_ID.`in`(safeGroups),
                    ACLS.INHERITED_RIGHTS.isNotNull,
                    ACLS.INHERITED_RIGHTS.ne(0),
                    ACLS.EFFECTIVE_RIGHTS.isNotNull,
                    ACLS.EFFECTIVE_RIGHTS.ne(0)
                ).execute()
            // clear assigned permissions if equal to inherited
            log.info("UPGRADE: clear assigned ACL if equal to inherited")
            // Runs last so it sees the final inherited and assigned values; rows where either
            // column is NULL do not compare equal and keep their RIGHTS.
            db.update(ACLS)
                .set(ACLS.RIGHTS, null as Int?)
                .where(ACLS.INHERITED_RIGHTS.eq(ACLS.RIGHTS)).execute()
            log.info("UPGRADE: finished")
        }

        /**
         * Logs and then clears the inherited rights of the given users on one box. Both statements
         * use the same conditions, so the rows logged are the ones the update targets. Rows whose
         * inherited value is NULL or 0 are left alone.
         */
        private fun clearInheritedRights(box: Box, users: List<Int>) {
            // log inherited rights of each user
            for (acl in db.select(
                ACLS.USER_ID, ACLS.RIGHTS, ACLS.EFFECTIVE_RIGHTS, ACLS.INHERITED_RIGHTS
            ).from(ACLS).where(
                ACLS.BOX_ID.eq(box.id),
                ACLS.USER_ID.`in`(users),
                ACLS.INHERITED_RIGHTS.isNotNull,
                ACLS.INHERITED_RIGHTS.ne(0)
            ).fetchInto(
                Acl::class
            )) {
                // A NULL column is treated as 0 only for the log text; the stored value is not
                // changed here.
                val inherited = Permissions.get(acl.inheritedRights ?: 0)
                val assigned = Permissions.get(acl.rights ?: 0)
                val effective = Permissions.get(acl.effectiveRights ?: 0)
                log.info("UPGRADE: clearing inherited ACL for user.id=${acl.userId}, " +
                    "inherited=$inherited, assigned=$assigned, effective=$effective")
            }
            // clear inherited rights for given users
            db.update(ACLS).set(ACLS.INHERITED_RIGHTS, null as Int?)
                .where(
                    ACLS.BOX_ID.eq(box.id),
                    ACLS.USER_ID.`in`(users),
                    ACLS.INHERITED_RIGHTS.isNotNull,
                    ACLS.INHERITED_RIGHTS.ne(0)
                ).execute()
        }
    }

    /**
     * The logger lives in the companion so that both the outer migration and the nested Migration
     * class write to the same logger.
     */
    companion object {
        val log: Logger = LoggerFactory.getLogger(V1_16_1__Repair_Permissions::class.java)
    }

}
