package cz.drabevex.securewinbox.db.sql.h2;

import static cz.drabevex.securewinbox.beans.Permissions.SHARE;
import static cz.drabevex.securewinbox.db.schema.Tables.ACLS;
import static cz.drabevex.securewinbox.db.schema.Tables.BOXES;
import static cz.drabevex.securewinbox.db.schema.Tables.USERS;
import static cz.drabevex.securewinbox.db.types.BoxType.SAFEBOX;
import static cz.drabevex.securewinbox.db.types.BoxType.SAFEBOX_GROUP;
import static cz.drabevex.securewinbox.utils.DateUtil.timestamp;

import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.records.AclsRecord;

import java.sql.Connection;
import java.util.List;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.jooq.impl.DefaultConfiguration;
import org.jooq.impl.DefaultConnectionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edit rights of Group Safe Boxes. Add additional permission &#39;Share (I)&#39; to all owners of the Safe Box Group.
 */
public class V1_25__Add_I_perm_to_group_owner implements JdbcMigration {

    @Override
    public void migrate(Connection connection) {
        org.jooq.Configuration jooqConf = new DefaultConfiguration();
        jooqConf.set(SQLDialect.H2);
        jooqConf.set(new DefaultConnectionProvider(connection));
        try (DSLContext db = DSL.using(jooqConf)) {
            // find ACLs of the owners of Safe Box Groups (non-deleted users only)
            List<Acl> entries = db.select()
                .from(ACLS)
                    .join(BOXES)
                    .on(ACLS.BOX_ID.eq(BOXES.ID))
                    .and(ACLS.USER_ID.eq(BOXES.OWNER_USER_ID))
                    .join(USERS)
                    .on(ACLS.USER_ID.eq(USERS.ID))
                .where(BOXES.TYPE.eq(SAFEBOX_GROUP))
                    .and(BOXES.PARENT_ID.isNotNull())
                    .and(USERS.DELETED.isFalse())
                .fetchInto(Acl.class);

            for (Acl groupAcl : entries) {
                if (Permissions.get(groupAcl.getEffectiveRights()).cannotShare()) {
                    // do NOT edit inherited rights ACL!
                    if (!groupAcl.getEffectiveRights().equals(groupAcl.getRights()))
                        continue;

                    processGroupAcl(groupAcl, db);
                }
            }

        } catch (Exception e) {
            log.error("UPGRADE: migration failed", e);
            throw new RuntimeException("Migration: " + this.getClass().getSimpleName() + "failed");
        }

    }

    /* *************
     * PRIVATE IMPL
     * *************/

    private void processGroupAcl(Acl groupAcl, DSLContext db) {
        int newRights = Permissions.get(groupAcl.getRights()).plus(SHARE).getAcl();

        log.info("Updating Safe Box Group ACL userId=" + groupAcl.getUserId() + " boxId=" + groupAcl.getBoxId() + " origRights=" + groupAcl.getRights() + " origEffectiveRights=" + groupAcl.getEffectiveRights() + " ->" + newRights);

        updateAcl(ACLS.RIGHTS, newRights, groupAcl, db);
        updateAcl(ACLS.EFFECTIVE_RIGHTS, newRights, groupAcl, db);

        // Find all SafeBoxes connected to processed safeBoxGroup. For every SafeBox -> insert or update ACL
        List<Box> safeboxes = db.select()
                .from(BOXES)
                .where(BOXES.PARENT_ID.eq(groupAcl.getBoxId()))
                .and(BOXES.TYPE.eq(SAFEBOX))
            .fetchInto(Box.class);

        for (Box safebox : safeboxes) {
            processBox(newRights, safebox, groupAcl.getUserId(), db);
        }
    }

    private void processBox(int inheritedRights, Box safebox, int userId, DSLContext db) {
        // find matching ACL (based on userId)
        Acl origAcl = db.select()
                .from(ACLS)
                .where(ACLS.BOX_ID.eq(safebox.getId()))
                .and(ACLS.USER_ID.eq(userId))
            .fetchOneInto(Acl.class);

        if (origAcl == null) {
            insertNewAcl(inheritedRights, safebox, userId, db);
        } else {
            processUpdateAcl(inheritedRights, origAcl, db);
        }
    }

    private void processUpdateAcl(int inheritedRights, Acl origAcl, DSLContext db) {
        log.info("Updating Safe Box ACL userId=" + origAcl.getUserId() + " boxId=" + origAcl.getBoxId() + " origInheritedRights=" + origAcl.getInheritedRights() + " ->" + inheritedRights);

        updateAcl(ACLS.INHERITED_RIGHTS, inheritedRights, origAcl, db);

        // effective_rights are also based on inherited rights --> update when there isn't special rights for this Safe Box
        if (origAcl.getRights() == null) {
            log.info("Updating Safe Box ACL userId=" + origAcl.getUserId() + " boxId=" + origAcl.getBoxId() + " origEffectiveRights=" + origAcl.getEffectiveRights() + " ->" + inheritedRights);

            updateAcl(ACLS.EFFECTIVE_RIGHTS, inheritedRights, origAcl, db);
        }
    }

    private void insertNewAcl(int inheritedRights, Box safebox, int userId, DSLContext db) {
        int result = db.insertInto(ACLS, ACLS.BOX_ID, ACLS.USER_ID, ACLS.EFFECTIVE_RIGHTS, ACLS.RIGHTS, ACLS.INHERITED_RIGHTS, ACLS.CREATED, ACLS.MODIFIED)
                .values(safebox.getId(), userId, inheritedRights, null, inheritedRights, timestamp(), timestamp())
            .execute();

        if (result == 1)
            log.info("ACL userId=" + userId + " boxId=" + safebox.getId() + " inherited&effectiveRights=" + inheritedRights + " successfully inserted.");
        else
            throw new IllegalStateException("Database insert of ACL userId=" + userId + " boxId=" + safebox.getId() + " failed!");
    }

    private void updateAcl(TableField<AclsRecord,Integer> rightsField, int rights, Acl origAcl, DSLContext db) {
        int result = db.update(ACLS)
                .set(rightsField, rights)
                .where(ACLS.BOX_ID.eq(origAcl.getBoxId()).and(ACLS.USER_ID.eq(origAcl.getUserId())))
            .execute();

        if (result == 1)
            log.info("ACL boxId=" + origAcl.getBoxId() + " userId=" + origAcl.getUserId() + " was successfully edited.");
        else
            throw new IllegalStateException("1 database row should be edited, but there was " + result + " affected rows!");
    }

    private Logger log = LoggerFactory.getLogger(V1_25__Add_I_perm_to_group_owner.class);
}
