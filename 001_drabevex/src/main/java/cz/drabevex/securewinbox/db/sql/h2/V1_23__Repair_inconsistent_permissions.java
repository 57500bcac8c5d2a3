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

public class V1_23__Repair_inconsistent_permissions implements JdbcMigration {

	private final Set<Integer> usersWithoutRootAcl = new HashSet<>();
	private final Set<Integer> usersWithoutRootReadPerm = new HashSet<>();

	@Override
	public void migrate(Connection connection) {
		Configuration configuration = new DefaultConfiguration();
		configuration.set(SQLDialect.H2);
		configuration.set(new DefaultConnectionProvider(connection));

		try (DSLContext db = DSL.using(configuration)) {
			Map<Integer, Box> boxesMap = new HashMap<>();
			List<Box> boxes = db
					.select().from(BOXES)
						.where(BOXES.TYPE.in(BoxType.SAFEBOX, BoxType.SAFEBOX_GROUP))
					.orderBy(BOXES.ID.desc())
						.fetchInto(Box.class);
			for (Box b : boxes) {
				boxesMap.put(b.getId(), b);
			}

			for(Box box : boxes) {
				if(!isRootBox(box)) {
					Box parentBox = boxesMap.get(box.getParentId());
					if(parentBox==null) {
						throw new IllegalStateException("SafeBox/SafeBox Group \""+box.getName()+"\" id="+box.getId()+" has parrentId="+box.getParentId()+" which does not exist!");
					}

					List<Acl> acls = db
							.select().from(ACLS)
								.where(ACLS.BOX_ID.eq(box.getId()))
							.fetchInto(Acl.class);
					for(Acl acl : acls) {

						processAcl(acl, box, parentBox, boxes, db);
					}
				}
			}
		} catch (Exception e) {
			log.error("UPGRADE: migration failed", e);
			throw new RuntimeException("Migration: " + getClass().getSimpleName() + "failed");
		}
	}

	private void processAcl(Acl acl, Box box, Box parentBox, List<Box> allBoxes, DSLContext db) {

		if(checkAndModifyOrDeleteAclWithOrphanedEffectiveRights(acl, box, allBoxes, db)) return;

		// Does parent allow Read permission
		checkAndAddReadPermToParent(acl, box, parentBox, db);

		checkInheritanceAndConvertInheritedToExplicitRights(acl, parentBox, db);
	}

	private void checkInheritanceAndConvertInheritedToExplicitRights(Acl acl, Box parentBox, DSLContext db) {
		if(ValueUtil.isNotZero(acl.getInheritedRights())) {
			Acl parentAcl = boxAcl(acl.getUserId(), parentBox, db);
			if(parentAcl==null) {
				log.info("Parent ACL (boxId="+parentBox.getId()+") of ACL (boxId="+acl.getBoxId()+" userId="+acl.getUserId()+") does not exist. -> Inherited rights will be modified to explicit rights.");
				changeInheritedToExplicit(acl, db);
			} else {
				// check if parent ACL can't share -> then inherited can't be
				if(Permissions.cannotShare(parentAcl.getEffectiveRights())) {
					log.info("Parent ACL (boxId="+parentBox.getId()+") of ACL (boxId="+acl.getBoxId()+" userId="+acl.getUserId()+") does not have inheriting permissions. -> Inherited rights will be modified to explicit rights.");
					changeInheritedToExplicit(acl, db);
				}
			}
		}
	}

	private void checkAndAddReadPermToParent(Acl acl, Box box, Box parentBox, DSLContext db) {
		if(notMarkedAsDeleted(box,parentBox)) {
			// If box has permissions and parent does not have read permission
			// Add 'Read' to parent effective permissions
			Acl parentAcl = boxAcl(acl.getUserId(), parentBox, db);
			if(parentAcl==null) {
				if(isRootBox(parentBox)) {
					if(usersWithoutRootAcl.add(acl.getUserId())) {
						log.warn("UserId="+acl.getUserId()+" has no permission to the root box!");
					}
				} else {
					log.info("UserId="+acl.getUserId()+" has access to the box id="+box.getId()+", but has no ACL to the parent box id="+parentBox.getId());
					createReadPermAcl(acl.getUserId(), parentBox, db);
				}
			} else {
				if(Permissions.cannotRead(parentAcl.getEffectiveRights())) {
					// There is permission to the box, but not to parent -> add read permission to parent
					if(isRootBox(parentBox)) {
						if(usersWithoutRootReadPerm.add(acl.getUserId())) {
							log.info("UserId="+acl.getUserId()+" has no Read permission to the root box!");
						}
					} else {
						log.info("UserId="+acl.getUserId()+" has access to the box id="+box.getId()+", but can't read box id="+parentBox.getId());
						addReadPerm(parentAcl, db);
					}
				}
			}
		}
	}

	private boolean checkAndModifyOrDeleteAclWithOrphanedEffectiveRights(Acl acl, Box box, List<Box> allBoxes, DSLContext db) {
		// If this is a SafeBox Group with effective rights only and no rights and no inh rights -> could be created automatically and its child perms deleted
		if(
				(box.getType() == BoxType.SAFEBOX_GROUP)
				&&
				(acl.getRights()==null && ValueUtil.isZero(acl.getInheritedRights()))
				&&
				(ValueUtil.isNotZero(acl.getEffectiveRights()) && acl.getEffectiveRights().equals(2))
		) {
			if(!hasChildAcl(acl, notDeletedChildBoxes(box,allBoxes),db)) {
				// There is not any ACL in child boxes -> this ACL might have been created automatically -> could remain after manual delete of child ACLs -> delete ACL
				deleteAcl(acl, db);
				return true;
			}
		} else {
			// Check, if we can't compute effective rights -> only with rights set
			if(ValueUtil.isNotZero(acl.getEffectiveRights()) && acl.getRights()==null && ValueUtil.isZero(acl.getInheritedRights())){
				// effective rights only -> copy them to explicit rights
				log.info("UserId="+acl.getUserId()+" BoxId="+box.getId()+" ACL is set only with Effective Rights. Setting these right also as explicite rights.");
				updateAcl(ACLS.RIGHTS, acl.getEffectiveRights(), acl, db);
			}
		}
		return false;
	}

	private void changeInheritedToExplicit(Acl acl, DSLContext db) {
		// Inherited rights will be modified to explicit rights
		// If this Acl already has Explicit Rights set -> Do not edit them, just move Inherit Rights to Explicit Rights if still not set
		if(ValueUtil.isZero(acl.getInheritedRights()) || ValueUtil.isZero(acl.getEffectiveRights())) throw new IllegalStateException("Inherited or Effective Rights are not set in ACL boxId="+acl.getBoxId()+" userId="+acl.getUserId());
		if(acl.getRights()==null) {
			Integer newRights = acl.getInheritedRights();
			log.info("Setting boxId="+acl.getBoxId()+" userId="+acl.getUserId()+" Explicit Rights to: "+newRights);
			updateAcl(ACLS.RIGHTS, newRights, acl, db);
		} else {
			log.info("Explicit Rights of ACL boxId="+acl.getBoxId()+" userId="+acl.getUserId()+" are already set. They will not be overwritten.");
		}
		log.info("Cleaning Inherited rights of ACL boxId="+acl.getBoxId()+" userId="+acl.getUserId());
		updateAcl(ACLS.INHERITED_RIGHTS, 0, acl, db);
	}

	private void addReadPerm(Acl acl, DSLContext db) {
		int editedEffective = Permissions.get(acl.getEffectiveRights()).plus(2).getAcl();
		log.info("Adding Read permission for userId="+acl.getUserId()+" in SafeBox Group id="+acl.getBoxId()+" because of whole tree visibility from the child box. Orig="+acl.getEffectiveRights()+" -> New="+editedEffective);
		updateAcl(ACLS.EFFECTIVE_RIGHTS, editedEffective, acl, db);
	}

	private void updateAcl(TableField<AclsRecord, Integer> tableField, int newValue, Acl acl, DSLContext db) {
		int affectedRows = db
				.update(ACLS)
					.set(tableField,newValue)
				.where(ACLS.BOX_ID.eq(acl.getBoxId()).and(ACLS.USER_ID.eq(acl.getUserId())))
				.execute();
		if(affectedRows==1) {
			log.info("ACL boxId="+acl.getBoxId()+" userId="+acl.getUserId()+" was successfully edited.");
			return;
		}
		throw new IllegalStateException("1 database row should be edited, but there was "+affectedRows+" affected rows!");
	}

	private void createReadPermAcl(Integer userId, Box box, DSLContext db) {
		log.info("Creating new Read ACL for userId="+userId+" in SafeBox Group id="+box.getId()+" because of whole tree visibility from the child box.");
		int affectedRows = db
				.insertInto(ACLS, ACLS.BOX_ID, ACLS.USER_ID, ACLS.EFFECTIVE_RIGHTS, ACLS.RIGHTS, ACLS.INHERITED_RIGHTS, ACLS.CREATED, ACLS.MODIFIED)
				.values(box.getId(), userId, 2, null, 0, DateUtil.timestamp(), DateUtil.timestamp())
			.execute();
		if(affectedRows==1) {
			log.info("ACL userId="+userId+" boxId="+box.getId()+" successfully inserted.");
			return;
		}
		throw new IllegalStateException("Database insert of ACL userId="+userId+" boxId="+box.getId()+" failed!");
	}

	private boolean notMarkedAsDeleted(Box box, Box parentBox) {
		return ValueUtil.isNotTrue(box.getDeleted()) && ValueUtil.isNotTrue(parentBox.getDeleted());
	}

	private Acl boxAcl(Integer userId, Box box, DSLContext db) {
		if(userId==null) throw new IllegalStateException("userId is null");
		return db
				.select().from(ACLS)
					.where(ACLS.BOX_ID.eq(box.getId()).and(ACLS.USER_ID.eq(userId)))
				.fetchOneInto(Acl.class);
	}

	private void deleteAcl(Acl acl, DSLContext db) {
		// SafeBox Group ACL was probably been created because of whole tree visibility from a child box, but there is no child box -> delete this ACL
		log.info("SafeBox Group ACL boxId="+acl.getBoxId()+" userId="+acl.getUserId()+" was probably been created because of whole tree visibility from a child box, but there is no child box with permissions now. This ACL will be deleted...");
		int affectedRows = db
				.deleteFrom(ACLS)
					.where(ACLS.BOX_ID.eq(acl.getBoxId()).and(ACLS.USER_ID.eq(acl.getUserId())))
				.execute();
		if(affectedRows==1) {
			log.info("ACL boxId="+acl.getBoxId()+" userId="+acl.getUserId()+" was successfully deleted.");
			return;
		}
		throw new IllegalStateException("1 database row should be deleted, but there was "+affectedRows+"!");
	}

	private boolean isRootBox(Box box) {
		return box.getParentId()==null;
	}

	private Collection<Integer> boxIds(Collection<Box> boxes) {
		Collection<Integer> ret = new ArrayList<>(boxes.size());
		for(Box b : boxes) {
			ret.add(b.getId());
		}
		return ret;
	}

	private boolean hasChildAcl(Acl acl, Collection<Box> childBoxes, DSLContext db) {
		return db.fetchCount(
				db
					.select().from(ACLS)
						.where(ACLS.BOX_ID.in(boxIds(childBoxes)).and(ACLS.USER_ID.eq(acl.getUserId())))
		)>0;
	}

	private Collection<Box> notDeletedChildBoxes(Box thisBox, Collection<Box> allBoxes) {
		Collection<Box> ret = childBoxes(thisBox, allBoxes);
		ret.removeIf(b->ValueUtil.isTrue(b.getDeleted()));
		return ret;
	}

	private Collection<Box> childBoxes(Box thisBox, Collection<Box> allBoxes) {
		Collection<Box> retChilds = new ArrayList<>();
		for(Box b : allBoxes) {
			if(b.getParentId()!=null && b.getParentId().equals(thisBox.getId())) {
				retChilds.add(b);
			}
		}
		return retChilds;
	}

	private Logger log = LoggerFactory.getLogger(V1_23__Repair_inconsistent_permissions.class);

}
