package cz.drabevex.securewinbox.services;

import static cz.drabevex.securewinbox.db.schema.Tables.PERMISSION_BLACKLIST;
import static cz.drabevex.securewinbox.db.schema.Tables.PERMISSION_TEMPLATES;

import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.dao.PermissionTemplateDAO;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.PermissionBlacklist;
import cz.drabevex.securewinbox.db.schema.tables.pojos.PermissionTemplate;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Usertag;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.server.resources.safe.PermissionResult;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Resource;

import org.jooq.Configuration;
import org.jooq.Record;
import org.jooq.RecordMapper;
import org.jooq.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-box, per-usertag permission templates. rights holds the explicit value, with null meaning
 * inherit. effectiveRights is rights when set, otherwise inheritedRights, otherwise 0. Changes on
 * a group are pushed down to its children.
 */
public class PermissionTemplateService extends ServiceBase {
	protected static final Logger log = LoggerFactory.getLogger(PermissionTemplateService.class);

	@Resource PermissionTemplateDAO permissionTemplateDAO;
	@Resource BoxService boxService;
	@Resource DomainService domainService;
	@Resource UsertagService usertagService;
	@Resource EventPublisher events;

	public PermissionTemplateService(PermissionTemplateDAO templateDAO, Configuration longTransactionConfiguration) {
		super(templateDAO, longTransactionConfiguration);
	}

	/**
	 * Returns permissions of given usertag on given safe group or
	 * account. If the box is an account, its parent
	 * id is used.
	 */
	public Permissions getPerms(Integer usertagId, Box box) {
		// Accounts use their parent group's template rather than one of their own.
		Integer boxId = box.getType() == BoxType.ACCOUNT
				? box.getParentId()
				: box.getId();

		return getBoxPerms(usertagId, boxId);
	}

	private Permissions getBoxPerms(Integer usertagId, Integer boxId) {
		final int rights = permissionTemplateDAO.selectPerms(boxId, usertagId);
		return Permissions.get(rights);
	}

	/***
	 * Returns permission templates associated with given boxId
	 * If Box is top folder, templates from all domains are returned
	 */
	public List<PermissionTemplate> list(Integer boxId) {
		return permissionTemplateDAO.selectByBox(boxId);
	}

	/***
	 * Returns permission templates associated with given boxId
	 * If Box is top folder, templates assigning permissions to usertags from given domain are returned.
	 */
	public List<PermissionTemplate> list(Integer boxId, ReadOnlyDomain domain) {
		if(boxService.isRootBoxId(boxId)) {
			return permissionTemplateDAO.selectByBoxAndDomain(boxId, domain.getId());
		} else {
			return permissionTemplateDAO.selectByBox(boxId);
		}
	}

	/**
	 * Returns permission templates associated with given boxId converted to entities using mapper.
	 *
	 * @param boxId id of the box whose templates should be returned
	 * @param domain current domain
	 * @param mapper mapper to pojo
	 */
	public <T> List<T> listInto(Integer boxId, ReadOnlyDomain domain, RecordMapper<? super Record,T> mapper) {
		if (boxService.isRootBoxId(boxId)) {
			return permissionTemplateDAO.selectRecordsByBoxAndDomain(boxId, domain.getId()).map(mapper);
		} else {
			return permissionTemplateDAO.selectRecordsByBox(boxId).map(mapper);
		}
	}

	/**
	 * Lists permssion templates for given box and provides output suitable for API.
	 *
	 * @param boxId id of the box whose templates should be returned
	 * @param domain current domain
	 */
	public List<PermissionResult> listAsPermissionResults(Integer boxId, ReadOnlyDomain domain) {
		// The usertag's domain name is looked up separately for each record.
		return listInto(boxId, domain, rec -> {
			final PermissionTemplate template = rec.into(PermissionTemplate.class);
			final Usertag tag = rec.into(Usertag.class);
			final String tagDomain = domainService.getDomainName(tag.getDomain());
			return new PermissionResult(template, tag, tagDomain);
		});
	}

	/**
	 * Collected as a set, so each usertag id appears once.
	 */
	public Set<Integer> listBoxTagSet(Integer safeBoxId) {
		return db()
				.select(PERMISSION_TEMPLATES.USERTAG_ID)
				.from(PERMISSION_TEMPLATES)
				.where(PERMISSION_TEMPLATES.BOX_ID.eq(safeBoxId))
				.fetchSet(PERMISSION_TEMPLATES.USERTAG_ID);
	}

	/** Loads permission template from DB by primary key, when not found a new unsaved template is returned */
	public PermissionTemplate load(Integer safeBoxId, Integer usertagId) {
		final PermissionTemplate template = permissionTemplateDAO.selectOne(safeBoxId, usertagId);
		if (template != null) {
			return template;
		} else {
			return newTemplate(safeBoxId, usertagId);
		}
	}

	/**
	 * created is left null, which saveTemplate() reads as "not yet in the database". Null rights
	 * means the box inherits.
	 */
	private PermissionTemplate newTemplate(Integer boxId, Integer usertagId) {
		PermissionTemplate template = new PermissionTemplate();
		template.setBoxId(boxId);
		template.setUsertagId(usertagId);
		template.setRights(null);
		template.setInheritedRights(0);
		template.setEffectiveRights(0);
		return template;
	}

	/**
	 * Sets new permissions for given usertag on given box. If box is group this
	 * permission will be distributed into the children. If box is account nothing
	 * has to be done, since accounts has no children.
	 */
	public void setTemplate(final Integer usertagId, final Box box, final ReadOnlyDomain domain, final Permissions perms) {
		transaction( new Transaction.Task() {

			@Override
			public void run() {
				Usertag usertag = usertagService.load(usertagId);
				if(usertag == null) {
					throw new IllegalArgumentException("Invalid usertag id!");
				}

				// On a root box, only usertags from the current domain may be assigned.
				if(boxService.isRootBoxId(box.getId()) && !usertag.getDomain().equals(domain.getId())) {
					throw new IllegalArgumentException("Usertag is not from current domain!");
				}

				PermissionTemplate template = load(box.getId(), usertagId);
				template.setRights(perms.getAcl());
				// Explicit rights override whatever is inherited, so effective equals the new
				// value.
				template.setEffectiveRights(perms.getAcl());

				saveTemplate(template);

				// Children are updated in the same transaction as the group's own template.
				if (BoxType.SAFEBOX_GROUP == box.getType()) {
					boxService.forEachChildBox(box, domain, child -> {
						updateInherited(child, template);
					});
				}
			}
		});
	}

	/**
	 * A new non-private box takes inherited rights from each of its parent's templates. A root
	 * parent yields only the given domain's usertags.
	 */
	public void initTemplates(final Box box, final ReadOnlyDomain domain) {
		if(!box.getPrivateBox()) {
			List<PermissionTemplate> templates = list(box.getParentId(), domain);
			for(PermissionTemplate template : templates) {
				updateInherited(box, template);
			}
		}
	}

	/**
	 * Removes permission template, so the box is set to inherit permissions.
	 * If the box is group, this state is propagated to all its children.
	 */
	void removeTemplate(Integer usertagId, Box box, ReadOnlyDomain domain) {
		PermissionTemplate template = load(box.getId(), usertagId);
		if (template != null) {
			template.setRights(null);
			// Once the explicit rights are removed, effective falls back to inherited, or 0. A
			// value of 0 makes saveTemplate() delete the row.
			template.setEffectiveRights(Optional.ofNullable(template.getInheritedRights()).orElse(0));
			saveTemplate(template);

			if (BoxType.SAFEBOX_GROUP == box.getType()) {
				boxService.forEachChildBox(box, domain, child -> {
					updateInherited(child, template);
				});
			}
		}
	}

	/**
	 * Saves template to DB, removes the template if it is going to be empty.
	 */
	protected void saveTemplate(PermissionTemplate template) {
		// A non-null created means the row exists. Existing with effective 0 is deleted, existing
		// otherwise is updated, new with non-zero is inserted, and new with 0 is not stored.
		if (template.getCreated() != null && template.getEffectiveRights() == 0) {
			permissionTemplateDAO.delete(template);
		} else if (template.getCreated() != null){
			permissionTemplateDAO.update(template);
		} else if (template.getEffectiveRights() != 0) {
			permissionTemplateDAO.insert(template);
		}

		// Sent on every call, even when nothing was written.
		onPermissionTemplatesChanged(template.getBoxId());
	}

	private void onPermissionTemplatesChanged(Integer boxId) {
		events.send("box.templates.changed", boxId, Integer.class);
	}

	/** Removes permission template of given usertag on given box in a transaction,
	 * so the box inherits permissions.
	 */
	public void deleteTemplate(final Integer usertagId, final Box box, final ReadOnlyDomain domain) {
		// Runs in a transaction so that the removal and its propagation to children commit
		// together.
		transaction(new Transaction.Task() {
			@Override
			public void run() {
				removeTemplate(usertagId, box, domain);
			}
		});
	}

	/**
	 * Updates inherited permission of given Box accordint to
	 * given parent.
	 */
	void updateInherited(Box box, PermissionTemplate parentTemplate) {
		// Returning here also leaves the whole subtree below a private box untouched.
		if(box.getPrivateBox()) {
			return;
		}

		//Do not update private boxes or root boxes
		if(boxService.isRootBoxId(box.getId())) {
			return;
		}

		PermissionTemplate template = load(box.getId(), parentTemplate.getUsertagId());

		// The parent's effective rights become this box's inherited rights.
		Integer parentRights = parentTemplate.getEffectiveRights();
		template.setInheritedRights(parentRights);

		// Explicit rights win over inherited ones, with 0 when both are null. For example, rights
		// null with parent 5 gives 5. Rights 3 gives 3.
		template.setEffectiveRights(firstNonNull(template.getRights(), template.getInheritedRights(), 0));

		saveTemplate(template);

		// With explicit non-zero rights, this box's effective value does not depend on the parent,
		// so its children are not revisited.
		if (BoxType.SAFEBOX_GROUP == box.getType() && ( template.getRights() == null || template.getRights() == 0)) {
			boxService.forEachChildBox(box, child -> {
				updateInherited(child, template);
			});
		}
	}

	public boolean isRejected(int boxId, int userId) {
		final List<PermissionBlacklist> rejectedUsers = db()
				.select()
				.from(PERMISSION_BLACKLIST)
				.where(PERMISSION_BLACKLIST.BOX_ID.eq(boxId)
						.and(PERMISSION_BLACKLIST.USER_ID.eq(userId)))
				.fetchInto(PermissionBlacklist.class);
		// True if any blacklist row exists for this box and user.
		return rejectedUsers.size() > 0;
	}

	public Collection<Integer> listRejected(int boxId) {
		return db()
				.select(PERMISSION_BLACKLIST.USER_ID)
				.from(PERMISSION_BLACKLIST)
				.where(PERMISSION_BLACKLIST.BOX_ID.eq(boxId))
				.fetchInto(Integer.class);
	}

	public void setRejected(int boxId, int userId) {
		// The lock makes the check-then-insert atomic within this process, which prevents
		// duplicate rows from concurrent calls.
		synchronized (rejectLock) {
			if (!isRejected(boxId, userId)) {
				db()
					.insertInto(PERMISSION_BLACKLIST, PERMISSION_BLACKLIST.BOX_ID, PERMISSION_BLACKLIST.USER_ID, PERMISSION_BLACKLIST.CREATED)
					.values(boxId, userId, new Timestamp(System.currentTimeMillis()))
					.execute();
			}
		}
	}

	/**
	 * Does nothing when no matching row exists.
	 */
	public void removeFromRejected(int boxId, int userId) {
		db()
			.deleteFrom(PERMISSION_BLACKLIST)
			.where(PERMISSION_BLACKLIST.BOX_ID.eq(boxId)
				.and(PERMISSION_BLACKLIST.USER_ID.eq(userId)))
			.execute();
	}

	private static final Object rejectLock = new Object();

	/**
	 * Returns the first non-null argument, or null when all are null or none are given. For
	 * example, (null, 4, 0) gives 4.
	 */
	static Integer firstNonNull (Integer ...vals) {
		for (Integer v : vals) {
			if (v != null) {
				return v;
			}
		}
		return null;
	}


	/**
	 * Returns Result of Records, use record.into(entity) to convert to PermissionTemplate entity
	 */
	public Result<Record> listPermissionTemplates(Integer usertagId, User currentUser, boolean auditor) {
		return permissionTemplateDAO.selectRecordsByUsertag(usertagId, currentUser.getId(), auditor);
	}
}
