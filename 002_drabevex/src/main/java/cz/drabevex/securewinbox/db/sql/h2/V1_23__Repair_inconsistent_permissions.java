/*
 * Repairs ACL rows of SAFEBOX and SAFEBOX_GROUP boxes, as a Flyway JDBC migration run against H2
 * through jOOQ. migrate loads those boxes ordered by id into a list and an id map, then passes
 * each ACL of every non-root box to processAcl. processAcl either deletes a group ACL that has
 * only effective rights and no child ACL, or copies lone effective rights into explicit rights. It
 * then makes sure the user can read the parent and every upper group, and finally turns inherited
 * rights into explicit ones when the parent ACL is missing or cannot share. Read access is granted
 * with the value 2, which the logs report as Read permission. Problems on the root box are only
 * logged, once per user, and every write must touch exactly one row or the migration fails.
 */
package cz.drabevex.securewinbox.db.sql.h2;

import static cz.drabevex.securewinbox.db.schema.Tables.ACLS;
import static cz.drabevex.securewinbox.db.schema.Tables.BOXES;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.records.AclsRecord;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.utils.DateUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;
import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.jooq.impl.DefaultConfiguration;
import org.jooq.impl.DefaultConnectionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Repairs inconsistent ACL entries of SafeBoxes and SafeBox Groups.
 */

public class V1_23__Repair_inconsistent_permissions implements JdbcMigration {

    /**
     * Users already warned about having no root ACL; kept for the whole run so that Set.add
     * returning true logs each user only once.
     */
    private final Set<Integer> usersWithoutRootAcl = new HashSet<>();
    /**
     * Same one-time logging for users whose root ACL lacks Read, shared across all boxes
     * processed.
     */
    private final Set<Integer> usersWithoutRootReadPerm = new HashSet<>();


    @Override
    public void migrate(final Connection connection) {

        Configuration configuration = new DefaultConfiguration();
        configuration.set(SQLDialect.H2);
        configuration.set(new DefaultConnectionProvider(connection));

        try (DSLContext db = DSL.using(configuration)) {

            Map<Integer, Box> boxesMap = new HashMap<>();

            // Only the two SafeBox types are loaded, so a box whose parent has another type finds
            // no parent in the map and aborts the run.
            List<Box> boxes = db.select(BOXES.ID,
                        BOXES.PARENT_ID,
                        BOXES.OWNER_USER_ID,
                        BOXES.DOMAIN_ID,
                        BOXES.NAME,
                        BOXES.DESCRIPTION,
                        BOXES.DELETED,
                        BOXES.PRIVATE_BOX,
                        BOXES.PASSWORD_PATTERN,
                        BOXES.MODIFIED,
                        BOXES.CREATED,
                        BOXES.TYPE)
                    .from(BOXES)
                    .where(BOXES.TYPE.in(BoxType.SAFEBOX, BoxType.SAFEBOX_GROUP))
                    .orderBy(BOXES.ID)
                    .fetchInto(Box.class);

            //fill up boxes map
            for (Box b : boxes) {
                // The map is filled before any processing, so a parent is found whatever its
                // position in id order.
                boxesMap.put(b.getId(), b);
            }

            for (Box box : boxes) {

                // ACLs on a root box are never processed themselves; the root is only checked as a
                // parent.
                if (isRootBox(box)) {
                    continue;
                }

                Box parentBox = boxesMap.get(box.getParentId());

                if (parentBox == null) {
                    throw new IllegalStateException("SafeBox/SafeBox Group \"" + box.getName()+ "\" id=" + box.getId() + " has parrentId=" + box.getParentId() + " which does not exist!");
                }

                // ACLs are read from the database per box, so an ACL inserted or edited on a
                // parent group while an earlier box was processed is seen when that group comes
                // later in id order.
                List<Acl> acls = db.select().
                        from(ACLS).
                        where(ACLS.BOX_ID.eq(box.getId())).
                        fetchInto(Acl.class);

                for (Acl acl : acls) {
                    processAcl(acl, box, parentBox, boxes, boxesMap, db);
                }
            }

        } catch (Exception ex) {
            log.error("UPGRADE: migration failed", ex);
            throw new RuntimeException("Migration: " + this.getClass().getSimpleName() + "failed");
        }
    }

    
    /**
     * Step order matters: a deleted ACL ends processing, the parent-read check must run before
     * walking up the groups, and the later steps reuse this ACL object as read, so they do not see
     * its updated RIGHTS column.
     */
    private void processAcl(Acl acl, Box box, Box parentBox, List<Box> allBoxes, Map<Integer, Box> boxesMap, DSLContext db) {

        if (checkAndModifyOrDeleteAclWithOrphanedEffectiveRights(acl, box, allBoxes, db)) {
            return; //ACL was removed - no more DB actions needed
        }

        checkAndAddReadPermToParent(acl, box, parentBox, db);

        // Starts at the parent, so it checks the parent's ACL against the grandparent; boxAcl
        // re-queries, so an ACL just created on the parent is found.
        addReadPermToUpperGroups(acl.getUserId(), parentBox, boxesMap, db);
        
        checkInheritanceAndConvertInheritedToExplicitRights(acl, parentBox, db);
    }


    // Checks the user's ACL on each upper group against that group's parent, up to the root box.
    private void addReadPermToUpperGroups(Integer userId, Box box, Map<Integer, Box> boxesMap, DSLContext db) {
        // For box C in group B under root A, processAcl checks C against B, then this loop checks
        // B against A, stops at A because it is the root.
        while (!isRootBox(box)) {
            Acl boxAcl = boxAcl(userId, box, db);
            Box parent = boxesMap.get(box.getParentId());
            // No ACL on the current group, or a parent outside the loaded types, ends the walk.
            if (boxAcl == null || parent == null) {
                return;
            }
            checkAndAddReadPermToParent(boxAcl, box, parent, db);
            box = parent;
        }
    }
    

    private void checkInheritanceAndConvertInheritedToExplicitRights(Acl acl, Box parentBox, DSLContext db) {

        // Only ACLs carrying inherited rights are checked; an ACL with zero inherited rights is
        // left as it is.
        if (ValueUtil.isNotZero(acl.getInheritedRights())) {

            Acl parentAcl = boxAcl(acl.getUserId(), parentBox, db);

            if (parentAcl == null) {

                log.info("Parent ACL (boxId=" + parentBox.getId() + ") of ACL (boxId=" + acl.getBoxId() + " userId=" + acl.getUserId() + ") does not exist. -> Inherited rights will be modified to explicit rights.");
                changeInheritedToExplicit(acl, db);

            } else if (Permissions.cannotShare(parentAcl.getEffectiveRights())) {

                log.info("Parent ACL (boxId=" + parentBox.getId() + ") of ACL (boxId=" + acl.getBoxId() + " userId=" + acl.getUserId() + ") does not have inheriting permissions. -> Inherited rights will be modified to explicit rights.");
                changeInheritedToExplicit(acl, db);
            }
        }
    }


    private void checkAndAddReadPermToParent(Acl acl, Box box, Box parentBox, DSLContext db) {

       // Nothing is added when either the box or its parent is flagged deleted.
       if (notMarkedAsDeleted(box, parentBox)) {

           Acl parentAcl = boxAcl(acl.getUserId(), parentBox, db);

           if (parentAcl == null) {

               if (isRootBox(parentBox)) {
                   
                   // Root boxes never get new or edited ACLs here; the problem is only logged.
                   if (usersWithoutRootAcl.add(acl.getUserId())) {
                      log.warn("UserId=" + acl.getUserId() + " has no permission to the root box!" );
                   }

               } else {

                   log.info("UserId="+acl.getUserId()+" has access to the box id="+box.getId()+", but has no ACL to the parent box id="+parentBox.getId());

                   // The new row has effective rights 2, null rights and zero inherited rights,
                   // the same shape the first test in
                   // checkAndModifyOrDeleteAclWithOrphanedEffectiveRights looks for, so it can be
                   // deleted later if its group is processed and has no child ACL for that user.
                   createReadPermAcl(acl.getUserId(), parentBox, db);
               }

            } else if (Permissions.cannotRead(parentAcl.getEffectiveRights())) {

                if (isRootBox(parentBox)) {
                    
                    if (usersWithoutRootReadPerm.add(acl.getUserId())) {
                        log.info("UserId=" + acl.getUserId() + " has no Read permission to the root box!");
                    }

                } else {

                    log.info("UserId="+acl.getUserId()+" has access to the box id="+box.getId()+", but can't read box id="+parentBox.getId());

                    addReadPerm(parentAcl, db);
                }
            }
        }
    }     

    
    private boolean checkAndModifyOrDeleteAclWithOrphanedEffectiveRights(Acl acl, Box box, List<Box> allBoxes, DSLContext db) {


        // A group ACL holding only effective rights of 2 is a deletion candidate; if it still has
        // a child ACL, it is left unchanged because the else-if below is not reached.
        if (box.getType() == BoxType.SAFEBOX_GROUP &&
                acl.getRights() == null &&
                ValueUtil.isZero(acl.getInheritedRights()) &&
                ValueUtil.isNotZero(acl.getEffectiveRights()) &&
                acl.getEffectiveRights().equals(2)) {


            // With no non-deleted child boxes, the IN list is empty and matches nothing, so the
            // ACL is deleted.
            if (!hasChildAcl(acl, notDeletedChildBoxes(box, allBoxes), db)) { //no not-deleted child boxes with an ACL of the same user
                //explicit and effective rights must be deleted
                deleteAcl(acl, db);
                // True tells processAcl to skip all further steps for this ACL.
                return true;
            }

        } else if (ValueUtil.isNotZero(acl.getEffectiveRights()) && acl.getRights() == null && ValueUtil.isZero(acl.getInheritedRights())) {

            log.info("UserId="+acl.getUserId()+" BoxId="+box.getId()+" ACL is set only with Effective Rights. Setting these right also as explicite rights.");
            // Any other ACL with only effective rights keeps them and gets the same value as
            // explicit rights.
            updateAcl(ACLS.RIGHTS, acl.getEffectiveRights(), acl, db);
        }

        return false;
    }

    
    private void changeInheritedToExplicit(Acl acl, DSLContext db) {

        // Callers only reach this with nonzero inherited rights, so the throw fires in practice
        // when effective rights are zero.
        if (ValueUtil.isZero(acl.getInheritedRights()) || ValueUtil.isZero(acl.getEffectiveRights())) {
            throw new IllegalStateException("Inherited or Effective Rights are not set in ACL boxId=" + acl.getBoxId() + " userId=" + acl.getUserId());
        }

        // 1] transfer Inherited right to Explicit right
        if (acl.getRights() == null) {

            // For example, with rights null and inherited 6, RIGHTS becomes 6 and INHERITED_RIGHTS
            // is then set to 0; effective rights stay as they were.
            Integer newRights = acl.getInheritedRights();
            log.info("Setting boxId=" + acl.getBoxId() + " userId=" + acl.getUserId() + " Explicit Rights to: " + newRights);
            updateAcl(ACLS.RIGHTS, newRights, acl, db);

        } else {
            log.info("Explicit Rights of ACL boxId=" + acl.getBoxId() + " userId=" + acl.getUserId() + " are already set. They will not be overwritten.");
        }

        // 2] clean Inherited Rights
        log.info("Cleaning Inherited rights of ACL boxId=" + acl.getBoxId() + " userId=" + acl.getUserId());
        // Inherited rights are cleared even when explicit rights were already set and kept.
        updateAcl(ACLS.INHERITED_RIGHTS, 0, acl, db);

    }


    //set Read permission to effective rights
    private void addReadPerm(Acl acl, DSLContext db) {

        // Only the effective rights change; explicit and inherited rights are not touched.
        Permissions p = Permissions.get(acl.getEffectiveRights());
        p = p.plus(2);

        int editedEffective = p.getAcl();

        log.info("Adding Read permission for userId="+acl.getUserId()+" in SafeBox Group id="+acl.getBoxId()+" because of whole tree visibility from the child box. Orig="+acl.getEffectiveRights() + " -> New="+editedEffective);

        updateAcl(ACLS.EFFECTIVE_RIGHTS, editedEffective, acl, db);
    }


    private void updateAcl(TableField<AclsRecord, Integer> tableField, int value, Acl acl, DSLContext db) {
       
       // The box id and user id pair is expected to match exactly one row; any other count throws
       // and fails the whole migration.
       int affectedRows = db.update(ACLS).
                set(tableField, value).
                where(ACLS.BOX_ID.eq(acl.getBoxId()).and(ACLS.USER_ID.eq(acl.getUserId()))).execute();
       
        if (affectedRows == 1) {
            log.info("ACL boxId=" + acl.getBoxId() + " userId=" + acl.getUserId() + " was successfully edited.");
        } else {
            throw new IllegalStateException("1 database row should be edited, but there was " + affectedRows + " affected rows!");
        }
    }


    private void createReadPermAcl(Integer userId, Box box, DSLContext db) {

        log.info("Creating new Read ACL for userId=" + userId + " in SafeBox Group id=" + box.getId() + " because of whole tree visibility from the child box.");

        // Explicit rights stay null, so the grant exists only in the effective rights column.
        int affectedRows = db.insertInto(ACLS, ACLS.BOX_ID,
                ACLS.USER_ID,
                ACLS.EFFECTIVE_RIGHTS,
                ACLS.RIGHTS,
                ACLS.INHERITED_RIGHTS,
                ACLS.CREATED,
                ACLS.MODIFIED
            ).values(box.getId(),
                     userId,
                     2,
                     null,
                     0,
                     DateUtil.timestamp(),
                     DateUtil.timestamp()
            ).execute();
        
        if (affectedRows == 1) {
            log.info("ACL userId=" + userId + " boxId=" + box.getId() + " successfully inserted.");
        } else {
            throw new IllegalStateException("Database insert of ACL userId=" + userId + " boxId=" + box.getId() + " failed!");
        }
    }


    private boolean notMarkedAsDeleted(Box box, Box parentBox) {
        return ValueUtil.isNotTrue(box.getDeleted()) && ValueUtil.isNotTrue(parentBox.getDeleted()); 
    }

    
    private Acl boxAcl(Integer userId, Box box, DSLContext db) {

        // A null user id aborts the run rather than running a query that would find nothing.
        if (userId == null) {
            throw new IllegalStateException("userId is null");
        }

        // fetchOneInto gives null when no row matches, which callers treat as a missing ACL, and
        // throws if more than one row matches.
        return db.select().from(ACLS)
                .where(ACLS.BOX_ID.eq(box.getId()).and(ACLS.USER_ID.eq(userId)))
                .fetchOneInto(Acl.class);
    }


    private void deleteAcl(Acl acl, DSLContext db) {

        log.info("SafeBox Group ACL boxId=" + acl.getBoxId() + " userId=" + acl.getUserId() + " was probably been created because of whole tree visibility from a child box, but there is no child box with permissions now. This ACL will be deleted...");

        int affectedRows = db.deleteFrom(ACLS).
                where(ACLS.BOX_ID.eq(acl.getBoxId()).and(ACLS.USER_ID.eq(acl.getUserId()))).execute();

        if (affectedRows == 1) {
            log.info("ACL boxId=" + acl.getBoxId() + " userId=" + acl.getUserId() + " was successfully deleted.");
        } else {
            throw new IllegalStateException("1 database row should be deleted, but there was " + affectedRows + "!");
        }
    }


    private boolean isRootBox(Box box) {
        // A box is the root exactly when its parent id is null.
        return box.getParentId() == null;
    }


    private Collection<Integer> boxIds(Collection<Box> boxes) {
       
        Collection<Integer> ret = new ArrayList<>(boxes.size());
        for (Box b : boxes) {
            ret.add(b.getId());
        }
        return ret;
    }


    private boolean hasChildAcl(Acl acl, Collection<Box> childBoxes, DSLContext db) {

        // Counts ACL rows of the same user on any of the given child boxes.
        return db.fetchCount(
                db.select().
                        from(ACLS).
                        where(ACLS.BOX_ID.in(boxIds(childBoxes)).and(ACLS.USER_ID.eq(acl.getUserId())))
        ) > 0;
    }


    private Collection<Box> notDeletedChildBoxes(Box thisBox, Collection<Box> allBoxes) {

        // childBoxes returns a new list, so removeIf leaves the list of all boxes untouched.
        Collection<Box> ret = childBoxes( thisBox, allBoxes);

        //Remove boxes marked as deleted
        ret.removeIf( b -> ValueUtil.isTrue(b.getDeleted()));

        return ret;
    }


    //Only the boxes directly parented to the thisBox returned, not the full tree.
    private Collection<Box> childBoxes(Box thisBox, Collection<Box> allBoxes) {

        // Each call scans every loaded box, so the cost grows with the number of SafeBoxes and
        // groups.
        Collection<Box> retChilds = new ArrayList<>();

        for (Box b : allBoxes) {
            if (b.getParentId() != null && b.getParentId().equals(thisBox.getId())) {
                retChilds.add(b); //box with this thisBoxId as a parentId
            }
        }

        return retChilds;
    }


    private Logger log = LoggerFactory.getLogger(V1_23__Repair_inconsistent_permissions.class);
}
