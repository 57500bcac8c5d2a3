/*
 * Stores, orders and resolves password presets kept in the PASSWORD_PRESETS table. Saving,
 * deleting and reordering all run under one static lock, so within this process two saves cannot
 * both pass the count check or take the same next priority. Priority is a 1-based order in which a
 * lower number wins: new presets go to the end, and reorderPresets renumbers every row. For a safe
 * account, the preset comes from the account's own preset id first. Failing that, it comes from
 * the lowest-numbered preset among its tags, then from whatever the box service reports for the
 * box hierarchy, and otherwise it is null.
 */
package cz.drabevex.securewinbox.services;

import static cz.drabevex.securewinbox.db.schema.Tables.BOXES;
import static cz.drabevex.securewinbox.db.schema.Tables.DOMAINS;
import static cz.drabevex.securewinbox.db.schema.Tables.PASSWORD_PRESETS;
import static cz.drabevex.securewinbox.db.schema.Tables.TAGS;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.beans.AssignmentInfo;
import cz.drabevex.securewinbox.beans.AssignmentType;
import cz.drabevex.securewinbox.beans.PasswordSettings;
import cz.drabevex.securewinbox.config.SecureWinboxConfig;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.PasswordPreset;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Tag;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.records.PasswordPresetsRecord;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.RecordNotFoundException;
import cz.drabevex.securewinbox.ex.TagNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;

import org.jooq.Condition;
import org.jooq.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordPresetService extends ServiceBase {
	/**
	 * The cap is checked only when a new preset is inserted; updates to existing presets never
	 * consult it.
	 */
	private static final int MAX_NUMBER_OF_PRESETS = 20;
	@Resource protected AuditService auditService;
	@Resource private TagService tagService;
	@Resource private BoxService boxService;
	@Resource private DomainService domainService;
	@Resource private Config config;
	private static final Logger log = LoggerFactory.getLogger(PasswordPresetService.class);

	public PasswordPresetService(Configuration configuration, Configuration longTransactionConfiguration) {
		super(configuration, longTransactionConfiguration);
	}

	public List<PasswordPreset> list() {
		return this.db()
			.selectFrom(PASSWORD_PRESETS)
			.orderBy(PASSWORD_PRESETS.PRIORITY)
			.fetchInto(PasswordPreset.class);
	}

	/**
	 * Throws RecordNotFoundException instead of returning null, so callers such as
	 * getInheritedPreset and highestPriorityTagPreset never receive null from here.
	 */
	public PasswordPreset load(int id) {
		PasswordPreset ret = this.db()
			.selectFrom(PASSWORD_PRESETS)
			.where(PASSWORD_PRESETS.ID.eq(id))
			.fetchOneInto(PasswordPreset.class);
		if (ret == null) {
			throw new RecordNotFoundException(id, "PasswordPreset");
		}
		return ret;
	}

	/**
	 * Collects every tag, then domain, then box whose PASSWORD_PRESET_ID matches, each as a kind
	 * plus a display name; a box's kind comes from AssignmentType.assignmentTypeOfBox. An empty
	 * list means nothing references the preset.
	 */
	public List<AssignmentInfo> getPresetUsages(PasswordPreset preset) {
		final int presetId = preset.getId();

		List<AssignmentInfo> ret = new ArrayList<>();

		List<Tag> tagsWithPresets = db().selectFrom(TAGS).where(TAGS.PASSWORD_PRESET_ID.eq(presetId)).fetchInto(Tag.class);
		tagsWithPresets.forEach(t -> ret.add(new AssignmentInfo(AssignmentType.RECORD_TAG, t.getName())));

		List<Domain> domainsWithPresets = db().selectFrom(DOMAINS).where(DOMAINS.PASSWORD_PRESET_ID.eq(presetId)).fetchInto(Domain.class);
		domainsWithPresets.forEach(d -> ret.add(new AssignmentInfo(AssignmentType.DOMAIN, d.getName())));

		List<Box> boxesWithPresets = db().selectFrom(BOXES).where(BOXES.PASSWORD_PRESET_ID.eq(presetId)).fetchInto(Box.class);
		boxesWithPresets.forEach(b -> ret.add(new AssignmentInfo(AssignmentType.assignmentTypeOfBox(b), b.getName())));

		return ret;
	}

	/**
	 * Ids are turned into string keys; the priority order from list() is not kept, because HashMap
	 * has no order.
	 */
	public Map<String, String> getPresetIdsAndNames() {
		Collection<PasswordPreset> presets = list();
		Map<String, String> ret =  new HashMap<>(presets.size());
		presets.forEach(p -> {
			String s = ret.put(p.getId().toString(), p.getName());
		});
		return ret;
	}

	public void save(PasswordPreset preset) throws AppValidationException {
		synchronized (saveLock) {
			// For an existing preset, the name check excludes the preset's own row, so saving it
			// unchanged does not count as a duplicate.
			checkUniqueName(preset);
			// A zero id marks an unsaved preset, which is inserted; any other id must match a
			// stored row.
			final boolean newPreset = ValueUtil.isZero(preset.getId());

			PasswordPresetsRecord presetRec;
			if (newPreset) {
				checkMaxNumberOfPresets();
				// New presets always get the next free priority, whatever priority the caller set.
				preset.setPriority(nextPriorityNumber());
				presetRec = db().newRecord(PASSWORD_PRESETS);
			} else {
				presetRec = this.db()
					.selectFrom(PASSWORD_PRESETS)
					.where(PASSWORD_PRESETS.ID.eq(preset.getId()))
					.fetchOne();
				if (presetRec == null) {
					throw new RecordNotFoundException(preset.getId(), "PasswordPreset");
				}
				// The stored row's readonly flag decides, not the flag on the incoming preset.
				if (ValueUtil.isTrue(presetRec.get(PASSWORD_PRESETS.READONLY, Boolean.class))) {
					throw new AppValidationException("m:password.preset.not.saved.isreadonly");
				}
			}
			// Copies the preset's matching fields into the record before store() inserts or
			// updates it.
			presetRec.from(preset);
			presetRec.store();
		}
	}

	/**
	 * Rejects once the table already holds MAX_NUMBER_OF_PRESETS rows; with 20 rows stored, a 21st
	 * insert fails.
	 */
	private void checkMaxNumberOfPresets() throws AppValidationException {
		if (this.db()
				.selectCount()
				.from(PASSWORD_PRESETS)
				.fetchOne(0, int.class)
				>= MAX_NUMBER_OF_PRESETS) {
			throw new AppValidationException(
					Localized.msg("m:password.preset.not.saved.maxNumber.exceeded", MAX_NUMBER_OF_PRESETS),
					"max number of password presets exceeded");
		}
	}

	private void checkUniqueName(PasswordPreset preset) throws AppValidationException {
		Condition nameCond = PASSWORD_PRESETS.NAME.eq(preset.getName());
		if(ValueUtil.isNotZero(preset.getId())) {
			nameCond = nameCond.and(PASSWORD_PRESETS.ID.ne(preset.getId()));
		}
		if (this.db().selectCount()
				.from(PASSWORD_PRESETS)
				.where(nameCond)
				.fetchOne(0, int.class) > 0) {
			throw new AppValidationException("name",
					Localized.msg("m:password.preset.not.saved.duplicate.name", preset.getName()),
					"duplicate password preset name");
		}
	}

	/**
	 * Re-entering saveLock while save already holds it is fine, because Java monitors are
	 * reentrant. With stored priorities 1, 2 and 5 this returns 6; with an empty table it returns
	 * 1.
	 */
	private int nextPriorityNumber() {
		synchronized (saveLock) {
			Integer currentMax = this.db()
					.select(PASSWORD_PRESETS.PRIORITY)
					.from(PASSWORD_PRESETS)
					.orderBy(PASSWORD_PRESETS.PRIORITY.desc())
					.limit(1)
					.fetchOneInto(Integer.class);
			return currentMax != null ? currentMax + 1 : 1;
		}
	}

	/**
	 * Listed ids get consecutive priorities from 1 in list order, and any remaining presets follow
	 * in id order. An id that updates no row is skipped without using up a number. Example: the
	 * list [7, 99, 3] over rows 3, 5 and 7 gives 7→1, skips 99, gives 3→2, then 5→3.
	 */
	public void reorderPresets(List<Integer> orderedPresetIds) {
		synchronized (saveLock) {
			int i = 1;
			for (Integer id : orderedPresetIds) {
				if (doUpdatePriority(i, id)) {
					i++;
				}
			}
			for (Integer id : db().select(PASSWORD_PRESETS.ID).from(PASSWORD_PRESETS).where(PASSWORD_PRESETS.ID.notIn(orderedPresetIds)).orderBy(PASSWORD_PRESETS.ID).fetchInto(Integer.class)) {
				if (doUpdatePriority(i, id)) {
					i++;
				}
			};
		}
	}

	private boolean doUpdatePriority(int priority, Integer id) {
		// True only when exactly one row changed, which is how reorderPresets decides whether to
		// advance the counter.
		return 1 == db().update(PASSWORD_PRESETS).set(PASSWORD_PRESETS.PRIORITY, priority).where(PASSWORD_PRESETS.ID.eq(id)).execute();
	}

	/**
	 * Only when the system password mode is PRESET does the configured system preset id block
	 * deletion; any failure reading that value is rethrown as an AppException carrying its
	 * message.
	 */
	private void checkPresetIdNotUsedInSystemConfig(final int presetId) throws AppException {
		if (config.getEnum("passwordSafeSettings", SecureWinboxConfig.PasswordSettingsSwbConfig.PATTERN) == SecureWinboxConfig.PasswordSettingsSwbConfig.PRESET) {
			int systemPresetId;
			try {
				systemPresetId = config.getIntValue("passwordSafePreset");
			} catch (Exception e) {
				throw new AppException(e.getLocalizedMessage());
			}
			if (presetId == systemPresetId) {
				throw new AppValidationException("m:password.preset.not.deleted.is.system.preset");
			}
		}
	}

	/**
	 * The system-config check runs before the transaction. Inside it, load throws for an unknown
	 * id, and with used set, references from boxes, tags and domains are set to null in the same
	 * transaction before the row is deleted.
	 */
	public void delete(int presetId, boolean used) throws AppException {
		synchronized (saveLock) {
			checkPresetIdNotUsedInSystemConfig(presetId);

			transaction(new Transaction.ThrowingTask() {
				@Override
				public void run() throws AppException {
					if (ValueUtil.isTrue(load(presetId).getReadonly())) {
						throw new AppValidationException("m:password.preset.not.deleted.isreadonly");
					}
					if (used) {
						removeFromBoxes(presetId);
						removeFromTags(presetId);
						domainService.updateDomainPassworsPresetToNull(presetId);
					}
					db().deleteFrom(PASSWORD_PRESETS).where(PASSWORD_PRESETS.ID.eq(presetId)).execute();
				}

				private void removeFromTags(int presetId) {
					db().update(TAGS)
						.set(TAGS.PASSWORD_PRESET_ID, (Integer)null)
						.where(TAGS.PASSWORD_PRESET_ID.eq(presetId))
						.execute();
				}

				private void removeFromBoxes(int presetId) {
					db().update(BOXES)
						.set(BOXES.PASSWORD_PRESET_ID, (Integer)null)
						.where(BOXES.PASSWORD_PRESET_ID.eq(presetId))
						.execute();
				}
			});
		}
	}

	/**
	 * Returns {@link PasswordPreset} inherited from tags or, if none of them has one, from the box hierarchy.
	 * @return may be null if no Password policy is assigned to any item in the hierarchy
	 */
	public PasswordPreset getInheritedPreset(Box safeBox, Collection<Tag> tags, User currentUser) {
		// Tag presets take precedence over the box hierarchy, even when the box hierarchy also has
		// a preset.
		Optional<PasswordPreset> tagPreset = highestPriorityTagPreset(tags);
		if (tagPreset.isPresent()) {
			return tagPreset.get();
		}
		Integer presetId = boxService.getPasswordPresetId(safeBox, currentUser);
		if (presetId != null) {
			return load(presetId);
		}
		return null;
	}

	/**
	 * The map keeps one entry per preset id, but putIfAbsent still evaluates load for every tag
	 * carrying a preset. min picks the lowest priority number: tags whose presets have priorities
	 * 4 and 2 yield the priority-2 preset.
	 */
	private Optional<PasswordPreset> highestPriorityTagPreset(Collection<Tag> tags) {
		if (tags != null && !tags.isEmpty()) {
			Map<Integer, PasswordPreset> tagPresets = new HashMap<>();
			tags.forEach(t -> {
				if (t.getPasswordPresetId() != null) {
					int presetId = t.getPasswordPresetId();
					tagPresets.putIfAbsent(presetId, load(presetId));
				}
			});
			return tagPresets.values().stream().min(Comparator.comparing(PasswordPreset::getPriority));
		}
		return Optional.empty();
	}

	/**
	 * Static, so one lock is shared by all instances of this service.
	 */
	private static final Object saveLock = new Object();

	/**
	 * The pattern and the preset are resolved separately: the pattern from the box service, the
	 * preset from the tags and then the box. The account's own preset id is not consulted here,
	 * unlike in getEffectivePreset.
	 */
	public PasswordSettings getIhneritedPasswordSettings(SafeAccount account, User currentUser) throws TagNotFoundException {
		Box safeBox = boxService.loadSafeBox(account.getParentId());
		PasswordPreset inheritedPreset = getInheritedPreset(safeBox, tagService.tagsFromNames(account.getTags(), safeBox.getDomainId()), currentUser);
		String inheritedPattern = boxService.getPasswordPattern(safeBox, currentUser);
		return new PasswordSettings(inheritedPattern, inheritedPreset != null ? inheritedPreset.getId() : null);
	}

	/**
	 * The account's own preset id wins outright. Tags are read from storage only when the account
	 * has none, and setTags writes them back into the passed account object.
	 */
	public PasswordPreset getEffectivePreset(Box safeBox, final SafeAccount account, User currentUser) throws TagNotFoundException {
		final Integer presetId = account.getPasswordPresetId();
		if (!account.hasTags()) {
			account.setTags(tagService.readBoxTagNames(account.getId()));
		}
		PasswordPreset effectivePreset;
		if (presetId == null) {
			effectivePreset = getInheritedPreset(safeBox, tagService.tagsFromNames(account.getTags(), safeBox.getDomainId()), currentUser);
		} else {
			effectivePreset = load(presetId);
		}
		return effectivePreset;
	}
}
