/*
 * Manages user tags stored in the USERTAGS table and their links to users (USER_USERTAGS) and to
 * domains (DOMAIN_USERTAGS) through jOOQ queries on the connection from db(). The public save
 * methods run inside transaction(...) and also synchronize on the shared saveLock, and validation
 * runs before any write. Reads combine a user's direct tags with the tags linked to the user's
 * domain, so callers see one set. Renames and deletes are refused while an "ldap" config section
 * still names the tag as DOMAIN\NAME. Changes to a user's tag set are announced through the event
 * publisher.
 */
package cz.drabevex.securewinbox.services;

import static cz.drabevex.securewinbox.db.schema.Tables.USERTAGS;
import static org.jooq.impl.DSL.selectOne;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.ResourceBundleProvider;
import cz.drabevex.securewinbox.beans.AgregatedUserUsertags;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.schema.Tables;
import cz.drabevex.securewinbox.db.schema.tables.pojos.DomainUsertag;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.pojos.UserUsertag;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Usertag;
import cz.drabevex.securewinbox.db.schema.tables.records.UsertagsRecord;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ldap.GroupUsertag;
import cz.drabevex.securewinbox.utils.DateUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Resource;

import org.jooq.Condition;
import org.jooq.Configuration;
import org.jooq.Record;
import org.jooq.Record2;
import org.jooq.Result;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsertagService extends ServiceBase {

	private static final Logger log = LoggerFactory.getLogger(UsertagService.class);

	/**
	 * Exposed for callers; this class does not read it.
	 */
	public final static int MAX_TAG_LENGTH = 32;
	/**
	 * Colour value stored by doSave when a tag arrives with a null colour.
	 */
	public final static int NO_COLOR = 0;

	@Resource
	protected DomainService domainService;
	@Resource
	protected UserService userService;
	@Resource
	protected EventPublisher events;
	@Resource
	protected Config config;
	@Resource
	private ResourceBundleProvider bundleProvider;


	public UsertagService(Configuration configuration, Configuration longTransactionConfiguration) {
		super(configuration, longTransactionConfiguration);
	}

	/**
	 * Runs the three checks and the write inside one transaction while holding saveLock. Another
	 * save of tags cannot slip between the duplicate check and the insert within this JVM.
	 */
	public void save(final Usertag usertag) throws AppException {
		transaction(new Transaction.ThrowingTask() {
			@Override
			public void run() throws AppException {
				synchronized (saveLock) {
					checkDuplicateName(usertag);
					checkDomainNotChanged(usertag);
					checkUsertagRenameNotInLdapConnector(usertag);
					doSave(usertag);
				}
			}
		});
	}

	/**
	 * Any id that ValueUtil.isZero accepts is turned into null, so such a tag takes the insert
	 * path, and created is set only there. modified is refreshed on every call. The generated or
	 * existing id is copied back into the passed bean so the caller can use it afterwards.
	 */
	protected void doSave(Usertag usertag) {
		if (ValueUtil.isZero(usertag.getId())) {
			usertag.setId(null);
		}
		UsertagsRecord usertagRecord = db().newRecord(Tables.USERTAGS);
		if (usertag.getColor() == null) {
			usertag.setColor(NO_COLOR);
		}
		usertagRecord.from(usertag);
		Timestamp timestampNow = DateUtil.timestamp();
		usertagRecord.setModified(timestampNow);
		if (usertag.getId() == null) {
			usertagRecord.setCreated(timestampNow);
			usertagRecord.insert();
		} else {
			usertagRecord.update();
		}
		usertag.setId(usertagRecord.getId());
	}
	
	/**
	 * Only acts on an existing tag whose name differs from the stored one. The LDAP lookup uses
	 * the stored name, so a rename of a tag referenced as, for example, "corp\hr" is refused while
	 * that reference remains. Changing only the colour is allowed.
	 */
	protected void checkUsertagRenameNotInLdapConnector(Usertag usertag) throws AppException {
		if (ValueUtil.isNotZero(usertag.getId())) {
			Usertag orig = this.load(usertag.getId());
			String origName = domainService.getDomainName(orig.getDomain()) + "\\" + orig.getName();
			if (!usertag.getName().equals(orig.getName())) {
				checkLdapSections(origName, "m:usertags.rename.inuse");
			}
		}
	}
	
	/**
	 * Builds the stored "DOMAIN\NAME" form the same way as the rename check, but refuses
	 * regardless of what is being changed.
	 */
	protected void checkUsertagDeleteNotInLdapConnector(Integer usertagId) throws AppException {
		Usertag orig = this.load(usertagId);
		String origName = domainService.getDomainName(orig.getDomain()) + "\\" + orig.getName();
		checkLdapSections(origName, "m:usertags.delete.inuse");
	}
		
	/**
	 * Scans every "ldap" config instance. The first exact, case-sensitive match in either
	 * connectorUsertags or the usertag of a groupUsertags entry throws, with the given localized
	 * message key. Sections lacking either list are skipped.
	 */
	private void checkLdapSections(String origName, String errMsg) throws AppException {
		for(ConfigSection cs : config.getInstances("ldap")) {
			List<String> connectorUsertags = cs.getValues("connectorUsertags");
			if (connectorUsertags != null) {
				for(String cu : connectorUsertags) {
					if (origName.equals(cu))
						throw new AppException(Localized.msg(errMsg), "Usertag is in use");
				}
			}
			List<GroupUsertag> groupUsertags = cs.getObjects("groupUsertags", GroupUsertag.class);
			if (groupUsertags != null) {
				for(GroupUsertag gu : groupUsertags) {
					if (origName.equals(gu.getUsertag()))
						throw new AppException(Localized.msg(errMsg), "Usertag is in use");
				}
			}
		}
	}

	/**
	 * The LDAP check runs first, so a tag still referenced there is never deleted. Nothing here
	 * touches the link tables; only the USERTAGS row is deleted.
	 */
	public void delete(Integer usertagId) throws AppException {
		checkUsertagDeleteNotInLdapConnector(usertagId);
		db()
				.deleteFrom(Tables.USERTAGS)
				.where(Tables.USERTAGS.ID.eq(usertagId))
				.execute();
	}

	/**
	 * Removes every tag owned by the domain without the per-tag LDAP check that delete(Integer)
	 * performs.
	 */
	public void deleteAllUsertagsFromDomain(Integer domainId) {
		db()
				.deleteFrom(Tables.USERTAGS)
				.where(Tables.USERTAGS.DOMAIN.eq(domainId))
				.execute();
	}

	/**
	 * Only the user's directly linked tags; tags that come from the user's domain are not
	 * included.
	 */
	public Collection<String> readUsertags(Integer userId) {
		return db()
				.select(Tables.USERTAGS.NAME)
				.from(Tables.USERTAGS)
				.join(Tables.USER_USERTAGS)
				.onKey()
				.where(Tables.USER_USERTAGS.USER_ID.eq(userId))
				.fetchInto(String.class)
				;
	}

	public Collection<Usertag> listUsertags(User user) {
		return idsAndUsertags(user).values();
	}

	public Set<Integer> listUsertagIds(User user) {
		return idsAndUsertags(user).keySet();
	}

	/**
	 * Merges direct and domain-level tags into a map keyed by tag id. A tag reachable both ways
	 * appears once; the domain entry, put second, replaces the user one. Only ID and NAME are
	 * loaded into the beans, and HashMap gives the values no fixed order.
	 */
	private Map<Integer, Usertag> idsAndUsertags(User user) {
		Collection<Usertag> userUsertags = db()
				.select(Tables.USERTAGS.ID, Tables.USERTAGS.NAME)
				.from(Tables.USERTAGS)
				.join(Tables.USER_USERTAGS)
				.onKey()
				.where(Tables.USER_USERTAGS.USER_ID.eq(user.getId()))
				.fetchInto(Usertag.class);
		Collection<Usertag> domainUsertags = db()
				.select(Tables.USERTAGS.ID, Tables.USERTAGS.NAME)
				.from(Tables.USERTAGS)
				.join(Tables.DOMAIN_USERTAGS)
				.onKey()
				.where(Tables.DOMAIN_USERTAGS.DOMAIN_ID.eq(user.getDomain()))
				.fetchInto(Usertag.class);

		Map<Integer, Usertag> uniqueTags = new HashMap<>();
		userUsertags.forEach((usertag) -> {
			Usertag usertag1 = uniqueTags.put(usertag.getId(), usertag);
		});
		domainUsertags.forEach((usertag) -> {
			Usertag usertag1 = uniqueTags.put(usertag.getId(), usertag);
		});
		return uniqueTags;
	}

	public Collection<UserUsertag> listUserUsertags(Integer userId) {
		return db()
				.selectFrom(Tables.USER_USERTAGS)
				.where(Tables.USER_USERTAGS.USER_ID.eq(userId))
				.fetchInto(UserUsertag.class);
	}
	public Collection<DomainUsertag> listDomainUsertags(Integer domainId) {
		return db()
				.selectFrom(Tables.DOMAIN_USERTAGS)
				.where(Tables.DOMAIN_USERTAGS.DOMAIN_ID.eq(domainId))
				.fetchInto(DomainUsertag.class);
	}


	/**
	 * Fills the two caller-supplied collections in place by the MANUAL flag of each direct link.
	 * Domain tags are not added to either collection.
	 */
	public void listManualAndSyncedUsertags(Integer userId, Collection<String> manualUsertags, Collection<String> syncedUsertags) {
		selectUserUsertags(userId).forEach((rec) -> {
			String tagName = rec.get(Tables.USERTAGS.NAME);
			if (rec.get(Tables.USER_USERTAGS.MANUAL)) {
				manualUsertags.add(tagName);
			} else {
				syncedUsertags.add(tagName);
			}
		});
	}

	/**
	 * Returns one entry per user id, keyed by that id. Domain tags are queried once per distinct
	 * domain thanks to the domainTags cache, so ten users of one domain cost one domain query plus
	 * a single IN query for all direct links.
	 */
	public Map<Integer, AgregatedUserUsertags> listAgregatedUsertags(Collection<User> users) {
		final Map<Integer, AgregatedUserUsertags> retMap = new HashMap<>();
		final Collection<Integer> userIds = new ArrayList<>(users.size());
		users.forEach((u) -> { userIds.add(u.getId()); });
		
		final Map<Integer, Collection<Usertag>> domainTags = new HashMap<>();
		for(User u : users) {
			final AgregatedUserUsertags agregatedTags = retMap.computeIfAbsent(u.getId(), (uId) -> { return new AgregatedUserUsertags(); });
			domainTags.computeIfAbsent(u.getDomain(), (dId) -> { return selectDomainUsertags(dId); }).forEach((tag) -> {
				agregatedTags.getDomainUsertags().add(tag.getName());
				agregatedTags.getUsertagIds().add(tag.getId());
			});
		}
		// retMap.get cannot yield null here because the query is limited to userIds, and each of
		// them got an entry in the loop above.
		selectUserUsertags(userIds).forEach((rec) -> {
			final Integer userId = rec.get(Tables.USER_USERTAGS.USER_ID);
			final Integer usertagId = rec.get(Tables.USERTAGS.ID);
			final String tagName = rec.get(Tables.USERTAGS.NAME);
			final AgregatedUserUsertags agregatedTags = retMap.get(userId);
			
			// A tag linked both to the user and to the domain has its id added twice; whether that
			// produces a duplicate depends on the collection type of AgregatedUserUsertags.
			agregatedTags.getUsertagIds().add(usertagId);
			if (rec.get(Tables.USER_USERTAGS.MANUAL)) {
				agregatedTags.getManualUsertags().add(tagName);
			} else {
				agregatedTags.getSyncedUsertags().add(tagName);
			}
		});
		
		return retMap;
	}

	public Collection<String> readDomainUsertags(Integer domainId) {
		return db()
				.select(Tables.USERTAGS.NAME)
				.from(Tables.DOMAIN_USERTAGS)
				.join(Tables.USERTAGS)
				.onKey()
				.where(Tables.DOMAIN_USERTAGS.DOMAIN_ID.eq(domainId))
				.fetchInto(String.class)
				;
	}

	/**
	 * Unlike readDomainUsertags, this selects every USERTAGS column so the beans are fully
	 * populated.
	 */
	private Collection<Usertag> selectDomainUsertags(Integer domainId) {
		return db()
				.select(Tables.USERTAGS.fields())
				.from(Tables.DOMAIN_USERTAGS)
				.join(Tables.USERTAGS)
				.onKey()
				.where(Tables.DOMAIN_USERTAGS.DOMAIN_ID.eq(domainId))
				.fetchInto(Usertag.class)
				;
	}

	/**
	 * Batch form used by listAgregatedUsertags. It returns joined rows that carry both
	 * USER_USERTAGS and USERTAGS fields.
	 */
	private Result<Record> selectUserUsertags(Collection<Integer> userIds) {
		return db()
				.select()
				.from(Tables.USER_USERTAGS)
				.join(Tables.USERTAGS)
				.onKey()
				.where(Tables.USER_USERTAGS.USER_ID.in(userIds))
				.fetch();
	}

	private Result<Record> selectUserUsertags(Integer userId) {
		return db()
				.select()
				.from(Tables.USER_USERTAGS)
				.join(Tables.USERTAGS)
				.onKey()
				.where(Tables.USER_USERTAGS.USER_ID.eq(userId))
				.fetch();
	}



	/**
	 * DSL.noCondition() lets the shared private list(Condition) return all tags, sorted by name.
	 */
	public List<Usertag> list() {
		return list(DSL.noCondition());
	}

	/**
	 * A null domain id means no filter, not an empty result.
	 */
	public List<Usertag> list(Integer domainId) {
		if (domainId != null) {
			return this.list(USERTAGS.DOMAIN.eq(domainId));
		}
		return this.list();
	}

	private List<Usertag> list(Condition cond) {
		return db()
				.selectFrom(Tables.USERTAGS)
				.where(cond)
				.orderBy(USERTAGS.NAME)
				.fetchInto(Usertag.class);
	}

	/**
	 * A selected domain outside the user's manageable set yields an empty list rather than an
	 * error. Without a selection, the tags of all manageable domains are returned.
	 */
	public List<Usertag> listManageable(User currentUser, Integer selectedDomainId) {
		final Set<Integer> manageableDomains = this.domainService.manageableDomainSet(currentUser);
		if (selectedDomainId != null) {
			if (manageableDomains.contains(selectedDomainId)) {
				return list(selectedDomainId);
			}
			return Collections.EMPTY_LIST;
		} else {
			return list(USERTAGS.DOMAIN.in(manageableDomains));
		}
	}

	/**
	 * Returns null when no row matches; jOOQ's fetchOneInto throws if more than one row does.
	 */
	public Usertag load(Integer tagId) {
		return db()
				.select()
				.from(Tables.USERTAGS)
				.where(Tables.USERTAGS.ID.eq(tagId))
				.fetchOneInto(Usertag.class)
				;
	}

	public String getTagName(Integer tagId) {
		return db()
				.select(Tables.USERTAGS.NAME)
				.from(Tables.USERTAGS)
				.where(Tables.USERTAGS.ID.eq(tagId))
				.fetchOneInto(String.class)
				;
	}

	/**
	 * A missing row yields the localized "deleted" label instead of null, so displays of dangling
	 * tag ids still show text. For domain "corp" and tag "hr" the result is "corp\hr" with
	 * backslash=true, otherwise "corp/hr".
	 */
	public String getFullName(Integer tagId, boolean backslash) {
		Record2<Integer, String> rec = db()
				.select(
						Tables.USERTAGS.DOMAIN, Tables.USERTAGS.NAME)
				.from(Tables.USERTAGS)
				.where(Tables.USERTAGS.ID.eq(tagId))
				.fetchOne()
				;
		if (rec != null) {
			return this.getFullName(
					rec.get(Tables.USERTAGS.DOMAIN), rec.get(Tables.USERTAGS.NAME), backslash ? "\\" : "/");
		} else {
			return Localized._T(bundleProvider.getBundle(), "m:usertags.deleted.label");
		}
	}

	public String getFullName(Usertag tag, boolean backslash) {
		return this.getFullName(tag.getDomain(), tag.getName(), backslash ? "\\" : "/");
	}

	private String getFullName(Integer domainId, String tagName, String separator) {
		return this.domainService.getDomainName(domainId) + separator + tagName;
	}

	public boolean exists(Integer id) {
		return exists(USERTAGS.ID.eq(id));
	}

	public boolean exists(String name) {
		Condition cond = USERTAGS.NAME.eq(name);
		return exists(cond);
	}

	/**
	 * LIMIT 1 caps the count at one, so the query only tests for existence.
	 */
	public boolean exists(Condition cond) {
		return db().fetchCount(selectOne().from(USERTAGS).where(cond).limit(1)) > 0;
	}


	/**
	 * Compares names case-insensitively within the same domain, so "Sales" clashes with an
	 * existing "sales". An existing tag is excluded by its own id, so saving it unchanged passes.
	 * The same name in another domain is allowed.
	 */
	protected void checkDuplicateName(Usertag usertag) throws AppValidationException {
		Condition cond = USERTAGS.NAME.equalIgnoreCase(usertag.getName()).and(USERTAGS.DOMAIN.eq(usertag.getDomain()));
		if (ValueUtil.isNotZero(usertag.getId())) {
			cond = cond.and(USERTAGS.ID.notEqual(usertag.getId()));
		}
		if (db().fetchCount(selectOne().from(USERTAGS).where(cond)) > 0) {
			throw new AppValidationException("name", "m:usertag.duplicate.name", "duplicate usertag name");
		}
	}

	/**
	 * Reloads the stored tag and refuses the save if the domain id differs. New tags (zero or null
	 * id) skip the check.
	 */
	protected void checkDomainNotChanged(Usertag usertag) throws AppValidationException {
		if (ValueUtil.isNotZero(usertag.getId())) {
			if (!this.load(usertag.getId()).getDomain().equals(usertag.getDomain())) {
				throw new AppValidationException("Domain cannot be changed");
			}
		}
	}

	/**
	 * The passed set is changed by doSaveUsertags, so callers should not reuse it afterwards.
	 */
	public void saveUsertags(final Integer userId, final Set<Integer> usertags, final boolean manual) throws AppException {
		transaction(new Transaction.ThrowingTask() {
			@Override
			public void run() throws AppException {
				synchronized (saveLock) {
					doSaveUsertags(userId, usertags, manual);
				}
			}
		});
	}

	/**
	 * Reconciles one category of the user's direct tags against the requested ids; manual says
	 * which category is being written. Ids that are kept are removed from the set, so the final
	 * loop inserts only new links. Example: the user has manual {1} and synced {2,3}, and a synced
	 * save with {1,2,4} keeps 1 and 2, deletes 3 and inserts 4 as synced. A manual save with {2,5}
	 * on the same state deletes 1, deletes synced 2 and reinserts it as manual, leaves 3 alone and
	 * inserts 5.
	 */
	protected void doSaveUsertags(final Integer userId, final Set<Integer> usertags, final boolean manual) {
		boolean changed = false;
		for(UserUsertag existingTag : listUserUsertags(userId)) {
			final char ins = manual ? 'M' : 'S';
			final char exi = existingTag.getManual() ? 'M' : 'S';
			// A synced save never demotes a manual link: any requested id already linked is kept
			// whatever its category.
			if (usertags.contains(existingTag.getUsertagId()) && (!manual || existingTag.getManual())) { // tag already assigned -> keep
				if (log.isTraceEnabled()) { log.debug("rem " + ins + " | " + exi + " (" + existingTag.getUsertagId() + ")"); }
				usertags.remove(existingTag.getUsertagId());
			} else if (
				(
					!usertags.contains(existingTag.getUsertagId()) &&
					(manual == existingTag.getManual())
				) || (
					usertags.contains(existingTag.getUsertagId()) &&
					manual && !existingTag.getManual()
				)
			) { // obsolete tag of the same category, or synced tag re-assigned manually -> delete
				if (log.isTraceEnabled()) { log.debug("del " + ins + " | " + exi + " (" + existingTag.getUsertagId() + ")"); }
				db()
						.delete(Tables.USER_USERTAGS)
						.where(Tables.USER_USERTAGS.USER_ID.eq(userId).and(Tables.USER_USERTAGS.USERTAG_ID.eq(existingTag.getUsertagId())))
						.execute();
				changed = true;
			}
		}
		
		for (Integer newTag : usertags) {
			db()
					.insertInto(Tables.USER_USERTAGS, Tables.USER_USERTAGS.USER_ID, Tables.USER_USERTAGS.USERTAG_ID, Tables.USER_USERTAGS.MANUAL, Tables.USER_USERTAGS.CREATED)
					.values(userId, newTag, manual, DateUtil.timestamp())
					.execute();
			changed = true;
		}
		
		// The event is sent only when a row was actually deleted or inserted, so a save that
		// changes nothing stays silent.
		if (changed) {
			onUserUsertagsChanged(userId);
		}
	}

	private void onUserUsertagsChanged(Integer userId) {
		events.send("user.usertags.changed", userId, Integer.class);
	}

	public void saveDomainUsertags(final Integer domainId, final Set<Integer> usertags) throws AppException {
		transaction(new Transaction.ThrowingTask() {
			@Override
			public void run() throws AppException {
				synchronized (saveLock) {
					doSaveDomainUsertags(domainId, usertags);
				}
			}
		});
	}

	/**
	 * Same reconciliation as for users but without categories or an event. Ids already linked are
	 * dropped from the set. A link whose tag is missing from the set has its DOMAIN_USERTAGS rows
	 * for that tag id deleted. Whatever remains in the set is then inserted for the domain.
	 */
	protected void doSaveDomainUsertags(final Integer domainId, final Set<Integer> usertags) {
		for(DomainUsertag existingTag : listDomainUsertags(domainId)) {
			if (usertags.contains(existingTag.getUsertagId())) {
				usertags.remove(existingTag.getUsertagId());
			} else {
				db()
						.delete(Tables.DOMAIN_USERTAGS)
						.where(Tables.DOMAIN_USERTAGS.USERTAG_ID.eq(existingTag.getUsertagId()))
						.execute();
			}
		}
		for (Integer newTag : usertags) {
			db()
					.insertInto(Tables.DOMAIN_USERTAGS, Tables.DOMAIN_USERTAGS.DOMAIN_ID, Tables.DOMAIN_USERTAGS.USERTAG_ID, Tables.DOMAIN_USERTAGS.CREATED)
					.values(domainId, newTag, DateUtil.timestamp())
					.execute();
		}
	}
	
	/**
	 * Static, so all instances of this class in one JVM share one monitor for every save path.
	 */
	protected static final Object saveLock = new Object();


	/**
	 * Read single usertag Id by name within the given domain.
	 */
	public Integer getTagId(Integer domainId, String tagName) {
		// The name match is exact and case-sensitive. It returns null when the tag is absent, and
		// jOOQ throws if several rows match.
		return db()
				.select(Tables.USERTAGS.ID)
				.from(Tables.USERTAGS)
				.where(Tables.USERTAGS.NAME.eq(tagName).and(Tables.USERTAGS.DOMAIN.eq(domainId)))
				.fetchOneInto(Integer.class);
	}

	/**
	 * Read multiple user tag Ids by names of the single domain.
	 * Unknown names are logged and ignored.
	 */
	public Set<Integer> readUsertagIds(Integer domainId, Collection<String> tagNames) {
		// The TreeSet collapses repeated names to one id and keeps the ids sorted.
		Set<Integer> tagIds = new TreeSet<>();
		for (String tagName : tagNames) {
			Integer tagId = getTagId(domainId, tagName);
			if (tagId != null) {
				tagIds.add(tagId);
			} else {
				log.warn("Invalid usertag name '" + tagName + "' (domain " + domainId.toString() + ") not found in database. -> ignoring.");
			}
		}
		return tagIds;
	}

	/**
	 * Return users having given usertag assigned.
	 *
	 * Be careful when using for domain usertags, the result then contains
	 * all users of the domain.
	 */
	public Collection<User> usersByUsertag(Integer usertagId) {
		// A tag linked to a domain is treated as held by the domain's users, and their list comes
		// from userService. Otherwise, users are found through their direct links.
		final Integer domainTagDomainId =
		db().select(Tables.DOMAIN_USERTAGS.DOMAIN_ID)
				.from(Tables.DOMAIN_USERTAGS)
				.where(Tables.DOMAIN_USERTAGS.USERTAG_ID.eq(usertagId))
				.fetchOneInto(Integer.class);
		if (domainTagDomainId != null) {
			return userService.list(domainTagDomainId, "", true);
		} else {
			return db().select(Tables.USERS.fields())
					.from(Tables.USERS)
					.join(Tables.USER_USERTAGS).onKey()
					.where(Tables.USER_USERTAGS.USERTAG_ID.eq(usertagId))
					.fetchInto(User.class);
		}
	}

	/**
	 * Split domain and name from input string represented in format DOMAIN\NAME.
	 * Both parts are unescaped; without a backslash only the name is returned.
	 */
	public String[] parseDomainTag(String domainTag) {
		// Only the first backslash splits. For example, "corp\hr" gives ["corp", "hr"], while "hr"
		// gives ["hr"], which callers detect by the array length.
		int domainEnd = domainTag.indexOf('\\');
		if (domainEnd == -1) {
			return new String[] { domainTag };
		}
		String domainName = ValueUtil.unescape(domainTag.substring(0, domainEnd));
		String username = ValueUtil.unescape(domainTag.substring(domainEnd + 1));
		return new String[] { domainName, username };
	}

	/**
	 * Derive the domain from usertag string : <code>[DOMAIN_NAME]\TAG_NAME</code>
	 * and parse usertags.
	 */
	public Set<Integer> readUsertagIds(Collection<String> domainTagNames, Integer defaultDomainId) {
		// Each entry is resolved to a domain and a tag name. "corp\hr" looks up the domain named
		// corp, while a plain "hr" uses defaultDomainId. An unknown domain or tag is logged and
		// skipped, so the result may be smaller than the input.
		Set<Integer> tagIds = new TreeSet<>();
		for (String domainTagName : domainTagNames) {
			String[] domainTag = parseDomainTag(domainTagName);
			Integer domainId = null;
			String tagName;
			if (domainTag.length == 2) {
				domainId = this.domainService.getDomainId(domainTag[0]);
				tagName = domainTag[1];
				if (domainId == null) {
					log.warn("Invalid usertag domain name '" + domainTagName + "' (domain " + domainTag[0] + ") not found in database. -> ignoring.");
				}
			} else {
				domainId = defaultDomainId;
				tagName = domainTag[0];
			}
			if (domainId != null) {
				Integer tagId = getTagId(domainId, tagName);
				if (tagId != null) {
					tagIds.add(tagId);
				} else {
					log.warn("Invalid usertag name '" + tagName + "' (domain " + domainId.toString() + ") not found in database. -> ignoring.");
				}
			}
		}
		return tagIds;
	}

	/**
	 * Return true when tag name is defined in domain, domain is either default domain
	 * or domain specified in the domain tag string; or false otherwise.
	 */
	public boolean existDomainUsertag(String domainTagName, Integer defaultDomainId) {
		// Returns false early for an unknown domain name so no lookup by a missing id follows.
		// Otherwise, true only when the tag name exists in the resolved domain.
		String[] domainTag = parseDomainTag(domainTagName);
		Integer domainId;
		String tagName;
		if (domainTag.length == 2) {
			String domainName = domainTag[0];
			if (!this.domainService.exists(domainName)) {
				return false;
			}
			domainId = this.domainService.getDomainId(domainName);
			tagName = domainTag[1];
		} else {
			domainId = defaultDomainId;
			tagName = domainTag[0];
		}
		
		if (!this.domainService.exists(domainId)) {
			return false;
		}
		return domainId != null && getTagId(domainId, tagName) != null;
	}

}
