/*
 * Upgrades stored permission bitmasks in an H2 database through jOOQ, as a Flyway Java migration.
 * The outer class only wraps the Flyway connection in an H2 jOOQ configuration and turns any
 * failure into a RuntimeException. The nested Migration runs every step in a fixed order over that
 * single connection. First it widens user and domain masks, then ACL masks. If a root box exists,
 * it next removes owner and private-box rights and clears inherited rights on chosen boxes. Last
 * it grants an extra bit on safe groups and drops assigned rights that equal inherited ones.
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
import cz.drabevex.securewinbox.db.types.BoxType.SAFEBOX_GROUP
import cz.drabevex.securewinbox.db.types.BoxType.WHITEBOX

import java.sql.Connection

import org.flywaydb.core.api.migration.jdbc.JdbcMigration
import org.jooq.Configuration
import org.jooq.DSLContext
import org.jooq.SQLDialect
import org.jooq.impl.DSL
import org.jooq.impl.DSL.exists
import org.jooq.impl.DSL.select
import org.jooq.impl.DSL.selectOne
import org.jooq.impl.DefaultConfiguration
import org.jooq.impl.DefaultConnectionProvider
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Flyway reads the version from the class name and loads the class reflectively, which is why
 * these warnings are suppressed.
 */
@Suppress("ClassName", "unused")
class V1_16_1__Repair_Permissions : JdbcMigration {

    companion object {
        val log: Logger = LoggerFactory.getLogger(V1_16_1__Repair_Permissions::class.java)
    }

    /**
     * Any exception is logged with its stack trace, then replaced by a RuntimeException naming
     * this class so that Flyway sees the migration as failed.
     */
    override fun migrate(connection: Connection) {
        val configuration = DefaultConfiguration().apply {
            set(SQLDialect.H2)
            set(DefaultConnectionProvider(connection))
        }
        try {
            Migration(configuration).migrate();
        } catch (e: Exception) {
            log.error("UPGRADE: migration failed", e)
            throw RuntimeException("Migration: ${this.javaClass.simpleName} failed")
        }
    }


    /**
     * The DSL context and the BoxDAO share one configuration, so every query and update here runs
     * on the connection Flyway passed in.
     */
    class Migration(configuration: Configuration) {

        /**
         * Plain property holding the jOOQ DSL used by every query and update in this class.
         */
        val db: DSLContext = DSL.using(configuration)
        val boxDAO = BoxDAO(configuration)

        /**
         * Every update ORs in bits, so a NULL mask stays NULL in SQL. A mask that already has a
         * bit is unchanged, for example 6 OR 1024 gives 1030, and ORing 1030 with 1024 again still
         * gives 1030.
         */
        fun migrate() {
            log.info("UPGRADE: updating users and domains")

            // Nastaveni default role
            db.update(USERS)
                    .set(USERS.BOX_ACL, USERS.BOX_ACL.bitOr(1024))
                    .execute()
            // Domains get the same bit as users; the later hasPerm(2) and hasPerm(4) steps check
            // the masks as they stand after this step.
            db.update(DOMAINS)
                    .set(DOMAINS.BOX_ACL, DOMAINS.BOX_ACL.bitOr(1024))
                    .execute()
            // Migrace globalnich ACL uzivatelu
            db.update(USERS)
                    .set(USERS.BOX_ACL, USERS.BOX_ACL.bitOr(256))
                    .where(hasPerm(2, USERS.BOX_ACL))
                    .execute()
            db.update(DOMAINS)
                    .set(DOMAINS.BOX_ACL, DOMAINS.BOX_ACL.bitOr(256))
                    .where(hasPerm(2, DOMAINS.BOX_ACL))
                    .execute()
            db.update(USERS)
                    .set(USERS.BOX_ACL, USERS.BOX_ACL.bitOr(512))
                    .where(hasPerm(4, USERS.BOX_ACL))
                    .execute()
            db.update(DOMAINS)
                    .set(DOMAINS.BOX_ACL, DOMAINS.BOX_ACL.bitOr(512))
                    .where(hasPerm(4, DOMAINS.BOX_ACL))
                    .execute()

            /*
             * Migrace boxu, ked tam rootbox neni tak nema smysl takovou migraci provadet.
             */

            if (!boxDAO.hasRootBox()) {
                // The user and domain updates above have already run and stay applied when the box
                // and ACL steps are skipped.
                log.info("UPGRADE: there is no root box => skipping migration")
                return
            }

            // If no whitebox exists, the IN list is empty and jOOQ renders a condition that
            // matches no rows.
            val whiteboxes = db.select(BOXES.ID)
                    .from(BOXES)
                    .where(BOXES.TYPE.eq(WHITEBOX))
                    .fetchIntegers()
            log.info("UPGRADE: updating whiteboxes")
            // Whitebox ACL rows get overwritten here, before the bit ORing below, so the following
            // updates work on the new values.
            db.update(ACLS)
                    .set(ACLS.RIGHTS, Permissions.WHITEBOX_PERMS.acl)
                    .set(ACLS.EFFECTIVE_RIGHTS, Permissions.WHITEBOX_PERMS.acl)
                    .set(ACLS.INHERITED_RIGHTS, Permissions.NONE.acl)
                    .where(ACLS.BOX_ID.`in`(whiteboxes))
                    .execute()

            log.info("UPGRADE: updating ACL")
            // This value is ORed into each of the three ACL columns in turn, only on rows where
            // hasPerm(4, column) holds for that column.
            val FROM_MODIFY_PERMS = 752

            // Migrace ACL pravidel
            db.update(ACLS)
                    .set(ACLS.RIGHTS, ACLS.RIGHTS.bitOr(FROM_MODIFY_PERMS))
                    .where(hasPerm(4, ACLS.RIGHTS))
                    .execute()
            // Each column is tested on its own, so a row can gain bits in EFFECTIVE_RIGHTS while
            // RIGHTS, which failed the check, stays as it was.
            db.update(ACLS)
                    .set(ACLS.EFFECTIVE_RIGHTS, ACLS.EFFECTIVE_RIGHTS.bitOr(FROM_MODIFY_PERMS))
                    .where(hasPerm(4, ACLS.EFFECTIVE_RIGHTS))
                    .execute()
            db.update(ACLS)
                    .set(ACLS.INHERITED_RIGHTS, ACLS.INHERITED_RIGHTS.bitOr(FROM_MODIFY_PERMS))
                    .where(hasPerm(4, ACLS.INHERITED_RIGHTS))
                    .execute()
            // These three updates add 256 where hasPerm(2, column) holds, in the same way as the
            // users and domains above.
            db.update(ACLS)
                    .set(ACLS.RIGHTS, ACLS.RIGHTS.bitOr(256))
                    .where(hasPerm(2, ACLS.RIGHTS))
                    .execute()
            db.update(ACLS)
                    .set(ACLS.EFFECTIVE_RIGHTS, ACLS.EFFECTIVE_RIGHTS.bitOr(256))
                    .where(hasPerm(2, ACLS.EFFECTIVE_RIGHTS))
                    .execute()
            db.update(ACLS)
                    .set(ACLS.INHERITED_RIGHTS, ACLS.INHERITED_RIGHTS.bitOr(256))
                    .where(hasPerm(2, ACLS.INHERITED_RIGHTS))
                    .execute()

            // Odstraneni assigned ACL pravidel pro ownery
            db.update(ACLS)
                    .set(ACLS.RIGHTS, null as Int?)
                    .where(exists(select(BOXES.ID)
                            .from(BOXES)
                            .where(ACLS.USER_ID.eq(BOXES.OWNER_USER_ID),
                                    BOXES.ID.eq(ACLS.BOX_ID))))
                    .execute()
            // odstraneni inherited ACL pro boxy oznacene jako PRIVATE
            db.update(ACLS)
                    .set(ACLS.INHERITED_RIGHTS, null as Int?)
                    .where(exists(select(BOXES.ID)
                            .from(BOXES)
                            .where(BOXES.ID.eq(ACLS.BOX_ID),
                                    BOXES.PRIVATE_BOX.isTrue)))
                    .execute()

            // ID uzivatelu, kteri maji asymetricke klice
            val usersWithKeys = db.select(USERS.ID)
                    .from(USERS)
                    .where(USERS.PUBLIC_KEY.isNotNull, USERS.PRIVATE_KEY.isNotNull)
                    .fetchIntegers()

            // ID uzivatelu, kteri jsou safebox admini
            val safeAdmins = db.select(USERS.ID)
                    .from(USERS)
                    .where(USERS.SAFEBOX_ADMIN.isTrue,
                            USERS.ID.`in`(usersWithKeys))
                    .fetchIntegers().toSet()

            // ID safegroups
            val safeGroups = db.select(BOXES.ID)
                    .from(BOXES)
                    .where(BOXES.PARENT_ID.eq(boxDAO.rootBoxId),
                            BOXES.TYPE.eq(SAFEBOX_GROUP))
                    .fetchIntegers()

            // Boxy pod rootem, ktere nejsou PRIVATE
            db.select(BOXES.ID, BOXES.NAME, BOXES.PARENT_ID, BOXES.OWNER_USER_ID,
                    BOXES.PRIVATE_BOX, BOXES.TYPE)
                    .from(BOXES)
                    .where(BOXES.PARENT_ID.eq(boxDAO.rootBoxId), BOXES.PRIVATE_BOX.isFalse).cursor().use {
                // The cursor streams box rows and `use` closes it even when the loop breaks. For
                // keyed users [3, 5, 7], owner 5 and safe admins {7}, only user 3 has inherited
                // rights cleared.
                for (record in it) {
                    val box = record.into(Box::class.java)
                    log.info("UPGRADE: repairing inherited ACL for box: id=${box.id}, name=${box.name}, owner=${box.ownerUserId}")
                    val users = usersWithKeys
                            .filterNot { box.ownerUserId == it } // Vynechat ownera
                            .filterNot { safeAdmins.contains(it) } // Vynechat safe-adminy
                    clearInheritedRights(box, users)
                    // Thread.interrupted() also clears the interrupt flag. The remaining boxes are
                    // skipped, and the method goes on to the next steps without an error.
                    if (Thread.interrupted()) {
                        break
                    }
                }
            }

            // Boxy v safegroupach, ktere nejsou PRIVATE: vymazat INHERITED prava uzivatelum (krome ownera),
            // kteri nemaji parenta sdileneho pres SHARE
            db.select(BOXES.ID, BOXES.NAME, BOXES.PARENT_ID, BOXES.OWNER_USER_ID,
                    BOXES.PRIVATE_BOX, BOXES.TYPE)
                    .from(BOXES)
                    .where(BOXES.PARENT_ID.`in`(safeGroups), BOXES.PRIVATE_BOX.isFalse).cursor().use {
                // Boxes here are direct children of the safe groups found above, not of the root
                // box.
                for (record in it) {
                    val box = record.into(Box::class.java)
                    log.info("UPGRADE: repairing inherited ACL for nested box: id=${box.id}, parent=${box.parentId}, name=${box.name}, owner=${box.ownerUserId}")

                    // Each remaining user costs one count query per box. A user is kept, and so
                    // has inherited rights cleared, only when no ACL row on the parent box passes
                    // hasPerm(Permissions.SHARE).
                    val users = usersWithKeys
                            .filterNot { box.ownerUserId == it } // Vynechat ownera
                            .filterNot {
                                db.fetchCount(selectOne()
                                        .from(ACLS)
                                        .where(ACLS.USER_ID.eq(it),
                                                ACLS.BOX_ID.eq(box.parentId),
                                                hasPerm(Permissions.SHARE))) > 0
                            } // VB nema daneho parenta sharnuteho

                    clearInheritedRights(box, users)
                    if (Thread.interrupted()) {
                        break
                    }
                }
            }

            // SQL UPDATE evaluates SET expressions against the values from before the update, so
            // RIGHTS is built from the old EFFECTIVE_RIGHTS. For example, effective 6 makes both
            // columns 7.
            log.info("UPGRADE: assign SHARE to safegroups")
            //assignedRights + zbytek EFFECTIVE
            db.update(ACLS)
                    .set(ACLS.RIGHTS, ACLS.EFFECTIVE_RIGHTS.bitOr(1))
                    .set(ACLS.EFFECTIVE_RIGHTS, ACLS.EFFECTIVE_RIGHTS.bitOr(1))
                    .where(ACLS.BOX_ID.`in`(safeGroups),
                            ACLS.INHERITED_RIGHTS.isNotNull, ACLS.INHERITED_RIGHTS.ne(0),
                            ACLS.EFFECTIVE_RIGHTS.isNotNull, ACLS.EFFECTIVE_RIGHTS.ne(0))
                    .execute()


            // Runs last so it also sees rights changed by the steps above. A row where both
            // columns are NULL is untouched, because NULL = NULL is not true in SQL.
            log.info("UPGRADE: clear assigned ACL if equal to inherited")
            db.update(ACLS)
                    .set(ACLS.RIGHTS, null as Int?)
                    .where(ACLS.INHERITED_RIGHTS.eq(ACLS.RIGHTS))
                    .execute()

            log.info("UPGRADE: finished")
        }


        /**
         * Selects the matching rows only to log them, then clears them with an update using
         * identical conditions. Both steps match nothing when the users list is empty.
         */
        private fun clearInheritedRights(box: Box, users: List<Int>) {
            val acls = db.select(ACLS.USER_ID, ACLS.RIGHTS, ACLS.EFFECTIVE_RIGHTS, ACLS.INHERITED_RIGHTS)
                    .from(ACLS)
                    .where(ACLS.BOX_ID.eq(box.id),
                            ACLS.USER_ID.`in`(users),
                            ACLS.INHERITED_RIGHTS.isNotNull,
                            ACLS.INHERITED_RIGHTS.ne(0))
                    .fetchInto(Acl::class)

            for (acl in acls) {
                // NULL columns become 0 before lookup, so the log always shows a Permissions
                // value.
                val inheritedPerms = Permissions.get(acl.inheritedRights?.toInt() ?: 0)
                val assignedPerms = Permissions.get(acl.rights?.toInt() ?: 0)
                val effectivePerms = Permissions.get(acl.effectiveRights?.toInt() ?: 0)
                log.info("UPGRADE: clearing inherited ACL for user.id=${acl.userId}, inherited=$inheritedPerms, assigned=$assignedPerms, effective=$effectivePerms")
            }
            db.update(ACLS)
                    .set(ACLS.INHERITED_RIGHTS, null as Int?)
                    .where(ACLS.BOX_ID.eq(box.id),
                            ACLS.USER_ID.`in`(users),
                            ACLS.INHERITED_RIGHTS.isNotNull,
                            ACLS.INHERITED_RIGHTS.ne(0))
                    .execute()

        }

    }

}
