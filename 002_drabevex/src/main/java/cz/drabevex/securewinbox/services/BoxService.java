/*
 * Manages boxes stored in the BOXES table: the root group, safe box groups, safe boxes, white
 * envelopes and the records under them. It also keeps each user's encryption keys in BOX_KEYS and
 * each user's preferred display order in USER_BOX_PREFS. Every write goes through save, which
 * checks duplicate names against the database and a static in-process counter, enforces license
 * counts and refreshes the search index. Create, update, move, soft delete and undelete wrap save
 * in transactions and call the permission service. Password pattern, preset and external-file path
 * are resolved by walking from a box up to domain and global configuration, and cleanup routines
 * hard-delete boxes left without keys.
 */
package cz.drabevex.securewinbox.services;

import static cz.drabevex.securewinbox.beans.Permissions.SAFE_ACCESS;
import static cz.drabevex.securewinbox.db.QueryUtilsKt.hasAnyPerm;
import static cz.drabevex.securewinbox.db.QueryUtilsKt.hasPerm;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.BoxKey;
import cz.drabevex.passwords.core.BoxKeyRepository;
import cz.drabevex.passwords.core.BoxKeyType;
import cz.drabevex.passwords.core.ex.InvalidWhiteBoxKeyException;
import cz.drabevex.passwords.core.ex.SafeBoxNotFoundException;
import cz.drabevex.passwords.core.ex.WhiteBoxNotOpenedException;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.api.ResourceBundleProvider;
import cz.drabevex.securewinbox.beans.ActionPreviewData;
import cz.drabevex.securewinbox.beans.DomainProperties;
import cz.drabevex.securewinbox.beans.PasswordSettings;
import cz.drabevex.securewinbox.beans.PathData;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.beans.SafeBoxData;
import cz.drabevex.securewinbox.beans.UserPermissions;
import cz.drabevex.securewinbox.config.SecureWinboxConfig;
import cz.drabevex.securewinbox.config.enums.AllowCreateTagsFromRecord;
import cz.drabevex.securewinbox.config.enums.CustomRecordColumn;
import cz.drabevex.securewinbox.config.enums.SafeBoxDeleteMode;
import cz.drabevex.securewinbox.db.DbUtils;
import cz.drabevex.securewinbox.db.EntityProcessor;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.pojos.SafeBox;
import cz.drabevex.securewinbox.db.schema.Tables;
import cz.drabevex.securewinbox.db.schema.tables.Acls;
import cz.drabevex.securewinbox.db.schema.tables.BoxKeys;
import cz.drabevex.securewinbox.db.schema.tables.Boxes;
import cz.drabevex.securewinbox.db.schema.tables.Users;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.pojos.UserBoxPref;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxKeysRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxesRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.UserBoxPrefsRecord;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.DuplicateBoxException;
import cz.drabevex.securewinbox.ex.LicenseException;
import cz.drabevex.securewinbox.ex.RecordNotFoundException;
import cz.drabevex.securewinbox.ex.ResourceNotAvailableException;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.utils.DateUtil;
import cz.drabevex.securewinbox.utils.SafeUtil;
import cz.drabevex.securewinbox.utils.UserUtil;

import java.sql.Timestamp;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.jooq.Condition;
import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.ResultQuery;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the key repository for the password manager, with Integer box and record ids and User as
 * the user type; the overridden methods read and write BOX_KEYS rows and resolve the box a record
 * belongs to.
 */
public class BoxService extends ServiceBase implements BoxKeyRepository<Integer, Integer, User>
{

	private static final Logger log = LoggerFactory.getLogger(BoxService.class);

	/**
	 * Stored name of the root group row that createRootBox inserts; getRootSafeBox never shows it
	 * and uses a localized name instead.
	 */
	public static final String ROOT_BOX_NAME = "__ROOT__GROUP__";
	/**
	 * Sentinel id with no row behind it; get maps it to the synthetic white-envelope root built by
	 * getWhiteBoxesRoot.
	 */
	private static final Integer WHITEBOXES_ROOT_ID = -1;

	@Resource
	private Config config;
	@Resource
	private LocaleProvider localeProvider;
	@Resource
	private ResourceBundleProvider bundleProvider;
	@Resource
	private UserService userService;
	@Resource
	private DomainService domainService;
	@Resource
	private UserPropertiesService userPropertiesService;
	@Resource
	private PermissionService permissionService;
	@Resource
	private PermissionTemplateService permissionTemplateService;
	@Resource
	private IndexService indexService;
	@Resource
	private AccountService accountService;
	@Resource
	private TagService tagService;
	@Resource
	private AuditService auditService;
	@Resource
	private NotificationService notificationService;
	@Resource
	private LicenseService licenseService;
	@Resource
	private BoxLicenseService boxLicenseService;
	@Resource
	private ExtAppService extAppService;
	@Resource
	private PasswordManager<Integer, Integer, User> passwordManager;

	/**
	 * Lazily cached id of the root group row. getRootBoxId fills it on the first lookup that finds
	 * the row, and createRootBox sets it directly; while no root row exists it stays null, so
	 * every call queries again.
	 */
	private Integer rootBoxId;

	/**
	 * Column sets for updating an existing box in save. Leaving out CREATED keeps the original
	 * creation time; also leaving out DOMAIN_ID when the incoming box has no domain keeps the
	 * stored domain instead of overwriting it with null.
	 */
	private static final Field<?>[] allExceptDomainAndCreatedId = DbUtils.fieldsExcept(Tables.BOXES,
			Tables.BOXES.DOMAIN_ID, Tables.BOXES.CREATED);
	private static final Field<?>[] allExceptCreatedId = DbUtils.fieldsExcept(Tables.BOXES,
			Tables.BOXES.CREATED);

	public BoxService(Configuration configuration, Configuration longTransactionConfiguration)
	{
		super(configuration, longTransactionConfiguration);
	}

	/**
	 * Rebuilds the search index in two passes: first every non-deleted row of type SAFEGROUP, then
	 * every non-deleted SAFEBOX whose parent row is not deleted. The second query joins on the
	 * first alias without a type filter, so only the parent's deleted flag decides; the false
	 * passed to the index matches what save passes for a new box.
	 */
	public void reindexBoxes()
	{
		Boxes sg = Tables.BOXES.as("sg");
		ResultQuery<Record> groupQuery = db().select(sg.fields()).from(sg).where(sg.TYPE.eq(BoxType.SAFEGROUP))
				.and(sg.DELETED.isFalse());
		DbUtils.forEach(groupQuery, box -> indexService.indexSafeBox(box, false), Box.class);

		Boxes sb = Tables.BOXES.as("sb");
		ResultQuery<Record> boxQuery = db().select(sb.fields()).from(sb).join(sg).on(sb.PARENT_ID.eq(sg.ID))
				.where(sb.TYPE.eq(BoxType.SAFEBOX)).and(sb.DELETED.isFalse()).and(sg.DELETED.isFalse());
		DbUtils.forEach(boxQuery, box -> indexService.indexSafeBox(box, false), Box.class);
	}

	/**
	 * Resolves which stored key a user gets for a box. An unknown or invalid id throws
	 * RecordNotFoundException, because get returns null for both.
	 */
	@Override
	public BoxKey<Integer, User> getBoxKey(Integer boxId, User user)
			throws WhiteBoxNotOpenedException, InvalidWhiteBoxKeyException
	{
		Box box = get(boxId);
		if (box == null)
			throw new RecordNotFoundException(boxId, "SafeBox");

		BoxKeyType type;
		// For a white envelope, a user other than the owner is served the owner's unlocked key by
		// the user service as soon as the owner's envelope is opened; otherwise the key type
		// records whether the requester is the owner or holds a shared copy.
		if (box.getType() == BoxType.WHITEBOX)
		{
			User owner = userService.get(box.getOwnerUserId());
			boolean sameUser = userService.sameUser(owner, user);
			if (!sameUser && userService.isWhiteBoxOpened(owner))
				// return key accessing by white admin
				return userService.getUnlockedWhiteBoxKey(owner,user);

			type = sameUser ? BoxKeyType.ENCRYPTED_WHITEBOX_KEY : BoxKeyType.ENCRYPTED_WHITEBOX_KEY_SHARE;
		} else
			type = BoxKeyType.ENCRYPTED_SAFEBOX_KEY;

		// Looks up the stored key row for exactly this box and user; with no row the method
		// returns null instead of throwing.
		BoxKeysRecord rec = getBoxKeysRecord(boxId, user.getId());
		BoxKey<Integer, User> ret;
		if (rec != null)
			ret = new BoxKey<Integer, User>(boxId, user, rec.getKey(), type);
		else
			ret = null;
		return ret;
	}

	/**
	 * The envelope owned by the user, or null when there is none; fetchOneInto makes jOOQ throw if
	 * the user owns more than one WHITEBOX row.
	 */
	Box getWhiteBox(Integer userId)
	{
		return db().selectFrom(Tables.BOXES)
				.where(Tables.BOXES.OWNER_USER_ID.eq(userId).and(Tables.BOXES.TYPE.eq(BoxType.WHITEBOX)))
				.fetchOneInto(Box.class);
	}


	private BoxKeysRecord getBoxKeysRecord(Integer boxId, Integer userId)
	{
		return db().selectFrom(Tables.BOX_KEYS).where(Tables.BOX_KEYS.BOX_ID.eq(boxId))
				.and(Tables.BOX_KEYS.USER_ID.eq(userId)).fetchOne();
	}

	/**
	 * True as soon as any user holds a key row for the box, whether or not the key column is
	 * filled.
	 */
	@Override
	public boolean hasAnyBoxKey(Integer boxId)
	{
		return db().fetchCount(DSL.selectOne().
				from(Tables.BOX_KEYS).
				where(Tables.BOX_KEYS.BOX_ID.eq(boxId)))>0;
	}

	/**
	 * Users holding a key row for the box, joined to USERS and sorted by username.
	 */
	public List<User> listUsersWithBoxKeys(Integer boxId)
	{
		return db().select(Tables.USERS.fields()).from(Tables.BOX_KEYS)
				.join(Tables.USERS).on(Tables.BOX_KEYS.USER_ID.eq(Tables.USERS.ID))
				.where(Tables.BOX_KEYS.BOX_ID.eq(boxId))
				.orderBy(Tables.USERS.USERNAME).fetchInto(User.class);
	}

	@Override
	public void deleteBoxKey(Integer boxId, User user)
	{
		db().delete(Tables.BOX_KEYS).where(Tables.BOX_KEYS.BOX_ID.eq(boxId))
				.and(Tables.BOX_KEYS.USER_ID.eq(user.getId())).execute();
	}

	@Override
	public void saveBoxKey(BoxKey<Integer, User> boxKey)
	{
		Integer safeboxId = boxKey.getSafebox();
		Integer userId = boxKey.getUser().getId();
		String key = boxKey.getKey();
		saveBoxKey(safeboxId, userId, key);
	}

	/**
	 * Upsert of a key: an existing row for the box and user is reused, otherwise a new record is
	 * created, and store then updates or inserts. CREATED is reset to the current time on every
	 * save, so it holds the time of the latest write rather than the first.
	 */
	public void saveBoxKey(Integer safeboxId, Integer userId, String key)
	{
		BoxKeysRecord boxKey = getBoxKeysRecord(safeboxId, userId);
		if (boxKey == null)
			boxKey = db().newRecord(Tables.BOX_KEYS);

		boxKey.setBoxId(safeboxId);
		boxKey.setUserId(userId);
		boxKey.setKey(key);
		boxKey.setCreated(DateUtil.timestamp());
		boxKey.store();
	}

	/**
	 * Records are BOXES rows too, so the box of a record is that row's PARENT_ID.
	 * SafeBoxNotFoundException is thrown both when the record does not exist and when its parent
	 * is null.
	 */
	@Override
	public Integer getBoxIdByAccountId(Integer accountId)
	{
		Integer boxId = db().selectFrom(Tables.BOXES).where(Tables.BOXES.ID.eq(accountId))
				.fetchOne(Tables.BOXES.PARENT_ID);
		if (boxId == null)
			throw new SafeBoxNotFoundException();

		return boxId;
	}

	/**
	 * Maps a password to the id of the box row that holds it through PASSWORDS.BOX_ID; returns
	 * null when the password is unknown.
	 */
	public Integer getAccount(Integer passwordId)
	{
		return db()
				.select(Tables.BOXES.ID).from(Tables.BOXES).join(Tables.PASSWORDS)
				.on(Tables.BOXES.ID.eq(Tables.PASSWORDS.BOX_ID))
				.where(Tables.PASSWORDS.ID.eq(passwordId))
				.fetchOneInto(Integer.class);
	}

	/**
	 * Dispatches on the id: a valid id loads the box (throwing if it is missing or deleted) and
	 * continues the inherited lookup, while an id that is not valid, such as the null parent at
	 * the top of the tree, ends the walk at the domain and global settings.
	 */
	private String getPasswordPattern(Integer boxId, User currentUser)
	{
		if (ValueUtil.isValidID(boxId))
		{
			Box safeBox = loadSafeBox(boxId);
			return getPasswordPattern(safeBox, currentUser);
		} else
			return getGlobalPasswordPattern(currentUser);
	}

	/**
	 * returns nonnull String pattern if pattern of safeBox/parents or global pattern should be used<br/>
	 * if preset should be used, returns null
	 *
	 * @param safeBox private pattern taken from safeBox and its parent (if not set)
	 * @param currentUser
	 */
	public String getPasswordPattern(Box safeBox, User currentUser)
	{
		// A preset set on this box wins over any pattern, so null is returned here and
		// getPasswordPresetId returns the preset instead.
		if (safeBox.getPasswordPresetId()!=null)
			return null;
		String pattern = safeBox.getPasswordPattern();
		// A blank pattern is inherited. For example, a safe box with no pattern under a group
		// whose pattern is filled returns the group's pattern; if the group's pattern is blank
		// too, the walk continues to the domain and the configuration.
		if (ValueUtil.isBlank(pattern))
			return getPasswordPattern(safeBox.getParentId(), currentUser);
		else
			return pattern;
	}

	/**
	 * returns passwordPresetId of safeBox/parents or global one if preset should be used<br/>
	 * if pattern should be used, returns null
	 *
	 * @param safeBox
	 * @param currentUser
	 */
	public Integer getPasswordPresetId(Box safeBox, User currentUser)
	{
		// Mirror of the pattern walk: the box's own preset wins, its own non-blank pattern stops
		// inheritance and yields null, and otherwise the parent is asked. Once the parent is the
		// root, the domain or global preset decides.
		if (safeBox.getPasswordPresetId()!=null)
			return safeBox.getPasswordPresetId();
		if (ValueUtil.isNotBlank(safeBox.getPasswordPattern()))
			return null;

		Integer parentId = safeBox.getParentId();
		if (!isRootBoxId(parentId))
		{
			Box parentBox = loadSafeBox(parentId);
			return getPasswordPresetId(parentBox, currentUser);
		}
		else
			return getGlobalPasswordPresetId(currentUser);
	}

	/**
	 * Global pattern lookup in order: a domain preset means no pattern; then a non-blank domain
	 * pattern; then, only if the global setting is PATTERN, the passwordSafePattern configuration
	 * value; finally a built-in default pattern string.
	 */
	private String getGlobalPasswordPattern(User currentUser)
	{
		ReadOnlyDomain domain = userService.getCachedUserDomain(currentUser);
		if (domain.getPasswordPresetId()!=null)
			//pattern is not set if preset is set
			return null;

		String domainPasswordPattern = domain.getPasswordPattern();
		if (ValueUtil.isNotBlank(domainPasswordPattern))
		{
			return domainPasswordPattern;
		}

		if (getGlobalPasswordSettings()!=SecureWinboxConfig.PasswordSettingsSwbConfig.PATTERN)
			// one of global presets is set
			return null;

		String systemPasswordPattern = config.get("passwordSafePattern");
		if (ValueUtil.isNotBlank(systemPasswordPattern))
			return systemPasswordPattern;

		// default
		return "CVCVdddCVCCVdC";
	}

	/**
	 * Global preset lookup: a domain preset is returned first; otherwise a preset applies only
	 * when the global setting is PRESET, and then the passwordSafePreset configuration value is
	 * read as an integer. A bad configuration value surfaces as AppRuntimeException carrying the
	 * config error's message.
	 */
	private Integer getGlobalPasswordPresetId(User currentUser) throws AppRuntimeException
	{
		ReadOnlyDomain domain = userService.getCachedUserDomain(currentUser);
		Integer domainPasswordPresetId = domain.getPasswordPresetId();
		if (domainPasswordPresetId!=null)
			return domainPasswordPresetId;

		if (getGlobalPasswordSettings()!=SecureWinboxConfig.PasswordSettingsSwbConfig.PRESET)
			// global preset is not used
			return null;

		try
		{
			return config.getIntValue("passwordSafePreset");
		}
		catch (ConfigValueException e)
		{
			throw new AppRuntimeException(e.getLocalizedMessage());
		}
	}

	/**
	 * Global choice between pattern and preset, with PATTERN as the fallback value handed to the
	 * configuration lookup.
	 */
	private SecureWinboxConfig.PasswordSettingsSwbConfig getGlobalPasswordSettings()
	{
		return config.getEnum("passwordSafeSettings", SecureWinboxConfig.PasswordSettingsSwbConfig.PATTERN);
	}

	/**
	 * gets external files path<br/>
	 * not applicable for accounts
	 *
	 * @param boxId
	 * @param domain nullable explicit domain if safeBox has no domain assigned
	 *
	 * @return path
	 */
	public String getExternalFilesPath(Integer boxId, ReadOnlyDomain domain)
	{
		// A valid id loads the box and continues with the box's own domain when it has one, else
		// the explicit domain; other ids go straight to the domain and global setting.
		if (ValueUtil.isValidID(boxId))
		{
			Box safeBox = loadSafeBox(boxId);
			return getExternalFilesPath(safeBox, boxOrExplicitDomain(safeBox,domain));
		}
		else
			return getGlobalExternalFilesPath(domain);
	}

	/**
	 * gets external files path<br/>
	 * not applicable for accounts
	 *
	 * @param safeBox
	 * @param domain explicit domain if safeBox has no domain assigned
	 */
	public String getExternalFilesPath(Box safeBox, ReadOnlyDomain domain)
	{
		// A blank path is inherited from the parent, passing along the resolved domain so that a
		// root group without a domain still finds the right domain settings at the top.
		String path = safeBox.getExternalFilesPath();
		if (ValueUtil.isBlank(path))
			return getExternalFilesPath(safeBox.getParentId(), boxOrExplicitDomain(safeBox,domain));
		return path;
	}

	/**
	 * A null domain or a blank domain property falls back to the safeExternalFilesPath
	 * configuration value, which may itself be absent.
	 */
	private String getGlobalExternalFilesPath(ReadOnlyDomain domain)
	{
		if (domain!=null)
		{
			String path = domain.getDomainProperties().getSafeExternalFilesPath();
			if (ValueUtil.isNotBlank(path))
				return path;
		}
		return config.get("safeExternalFilesPath");
	}

	/**
	 * Prefers the domain stored on the box; only when that lookup yields nothing is the caller's
	 * explicit domain used.
	 */
	private ReadOnlyDomain boxOrExplicitDomain(Box safeBox, ReadOnlyDomain explicitDomain)
	{
		//try to get domain by existing domainId; or use explicit domain (e.g., for root group, which has no domain reference)
		ReadOnlyDomain boxDomain = domainService.getReadOnly(safeBox.getDomainId());
		if (boxDomain!=null)
			return boxDomain;
		else
			return explicitDomain;
	}

	/**
	 * gets Custom Record Column setting
	 * <br/>
	 * Applicable only for safe boxes and white boxes (safeBox.getType())<br/>
	 *
	 * @param safeBox
	 * @param currentUser
	 * @return null if custom column is not applicable
	 */
	public CustomRecordColumn getCustomRecordColumn(Box safeBox, User currentUser)
	{
		// Only safe boxes and white envelopes get a custom column; groups and records get null.
		if (safeBox.getType()!=BoxType.SAFEBOX && safeBox.getType()!=BoxType.WHITEBOX)
			//custom record is not applied in other rows than regular records
			return null;

		// A box without a domain is treated as belonging to the system domain when reading the
		// domain setting.
		Integer boxDomainId = safeBox.getDomainId()!=null ? safeBox.getDomainId() : domainService.getSystemDomainId();

		// Priority is the user's own customRecordColumn property, then the domain setting, then
		// the configuration with DESCRIPTION as its fallback. The user property is parsed with
		// Enum.valueOf, so a stored name that is not a constant throws IllegalArgumentException.
		String userProperty = userPropertiesService.getProperty(currentUser.getId(), "customRecordColumn");
		if (ValueUtil.isNotBlank(userProperty))
			return CustomRecordColumn.valueOf(userProperty);

		return domainService.getReadOnlyOptional(boxDomainId)
			.map(ReadOnlyDomain::getDomainProperties)
			.map(DomainProperties::getCustomRecordColumn)
			.orElse(config.getEnum("customRecordColumn", CustomRecordColumn.DESCRIPTION));
	}

	/**
	 * Removes every key row of the user, across safe boxes and white envelopes alike.
	 */
	public void deleteSafeBoxKeys(Integer userId)
	{
		db().delete(Tables.BOX_KEYS).where(Tables.BOX_KEYS.USER_ID.eq(userId)).execute();
	}

	/**
	 * Saves safe box with license checks.
	 *
	 * @param box Saved {@link Box} instance
	 * @throws DuplicateBoxException When duplicate box with the same name and parent already exists in database
	 */
	public void save(Box box) throws DuplicateBoxException, LicenseException
	{
		save(box, true);
	}

	/**
	 * Saves safe box, optionally performing license checks.
	 *
	 * @param box Saved {@link Box} instance
	 * @param checkLicense Do not avoid license checks
	 * @throws DuplicateBoxException When duplicate box with the same name and parent already exists in database
	 */
	private void save(Box box, boolean checkLicense) throws DuplicateBoxException, LicenseException
	{
		// Trims the name before the duplicate check and the write, so names differing only in
		// outer spaces collide; a null name fails here. A zero id marks the box as new.
		box.setName(box.getName().trim());
		boolean isNew = ValueUtil.isZero(box.getId());

		if (box.getType() == BoxType.SAFEBOX || box.getType() == BoxType.SAFEBOX_GROUP)
		{
			// Runs before any write, so a duplicate rejects the save with nothing changed; records
			// are not checked.
			checkDuplicateName(box);
		}// nema smysl osetrovat pro accounty. staci unique ID v tabulce boxu

		// The record is built from the whole box each time; on insert its id is cleared so the
		// database assigns one, and the generated id is copied back into the caller's box.
		BoxesRecord boxRecord = db().newRecord(Tables.BOXES);
		boxRecord.from(box);

		Timestamp now = DateUtil.timestamp();
		Box orig;

		if (isNew)
		{
			orig = null;
			// New boxes pass both the box license and the external-application license checks;
			// updates only re-check the external-application license against the stored version.
			if (checkLicense) {
				boxLicenseService.checkBoxLicense(box);
				boxLicenseService.checkExtAppBoxLicense(box, null);
			}

			boxRecord.setId(null);
			boxRecord.setCreated(now);
			boxRecord.setModified(now);
			boxRecord.insert();
			box.setId(boxRecord.getId());
		} else
		{
			// přímý update jooq na DB (obchází dirty tracking)

			orig = get(box.getId());
			if (checkLicense)
			{
				boxLicenseService.checkExtAppBoxLicense(box, orig);
			}

			boxRecord.setModified(now);
			if (boxRecord.getDomainId() == null) {
				if (log.isDebugEnabled()) {
					log.debug("updating box record " + box.getName() + " ("+box.getId()+") with no domain set");
				}
				boxRecord.update(allExceptDomainAndCreatedId);
			} else {
				boxRecord.update(allExceptCreatedId);
			}
		}

		// Add SafeGroup and SafeBox to the index (not accounts and not logically deleted boxes)
		if (!ValueUtil.isTrue(box.getDeleted()) && box.getType() != BoxType.ACCOUNT)
		{
			indexService.indexSafeBox(box, !isNew);
		}

		// Counters are adjusted only after the write succeeded: a new box increments the count, an
		// update moves the external-application count from the old box to the new.
		if (isNew)
		{
			boxLicenseService.incrementCountAfterAdd(box);
		} else
		{
			boxLicenseService.updateExtAppBoxCount(box, orig);
		}
	}

	private void checkApplicationIdNotModified(Box box)
	{
	}

	/**
	 * Sorts in place with BoxComparator in the current request locale: preferred order first, then
	 * type, privacy and name.
	 */
	private void sort(List<Box> safeBoxes)
	{
		Locale locale = localeProvider.getCurrentLocale();
		safeBoxes.sort(BoxComparator.forLocale(locale));
	}

	/**
	 * Same ordering for SafeBoxData without the preferred-order step.
	 */
	public void sortSafeBoxesData(List<SafeBoxData> safeBoxesData)
	{
		Locale locale = localeProvider.getCurrentLocale();
		safeBoxesData.sort(BoxDataComparator.forLocale(locale));
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// checking boxes with duplicate names during save; to avoid concurrency problems:
	//   * it is synchronized across threads (for the same parent dir)
	//   * checks are performed twice - i.e., out of transaction to limit the number of waits
	//   * is thread-safe

	private void checkDuplicateName(Box safeBox) throws DuplicateBoxException
	{
		// First stage: a duplicate already in the database rejects the save and carries the
		// existing id.
		Integer duplicateNameBoxId = getDuplicateNameId(safeBox);
		if (duplicateNameBoxId != null)
		{
			throw new DuplicateBoxException(duplicateNameBoxId);
		}
		{
			Integer parentId = safeBox.getParentId();
			// Second stage, skipped when the box has no parent: an in-memory counter of saves
			// still in flight, keyed by owner for private boxes or domain for shared ones, then
			// parent id, then lower-cased name. For example, two threads saving "Mail" under
			// parent 7 in domain 3 both pass the query; the first sets the count to 1, the second
			// raises it to 2, undoes its own increment back to 1 and throws.
			if (parentId != null)
			{

				// Null owner or domain ids are mapped to 0 so the maps never get a null key.
				Integer ownerId = ValueUtil.toInt(safeBox.getOwnerUserId(), 0);
				Integer domainId = ValueUtil.toInt(safeBox.getDomainId(), 0);
				// Lower-cased with Locale.ROOT so the key does not depend on the server's default
				// locale.
				String boxName = safeBox.getName().toLowerCase(Locale.ROOT);

				synchronized (checkDuplicateLock)
				{
					Map<Integer, Map<String, Integer>> savesInProgress;
					if (ValueUtil.isTrue(safeBox.getPrivateBox()))
					{
						savesInProgress = privateSavesInProgress.computeIfAbsent(ownerId, o -> new HashMap<>());
					} else
					{
						savesInProgress = sharedSavesInProgress.computeIfAbsent(domainId, d -> new HashMap<>());
					}
					Map<String, Integer> boxesSaves = savesInProgress.computeIfAbsent(parentId, p -> new HashMap<>());
					// The counter is raised under the lock; a value above one means another save
					// of the same name under the same parent and scope has not yet finished.
					if (boxesSaves.compute(boxName, (n, c) -> c != null ? c + 1 : 1) > 1)
					{
						// Undoes this call's increment before throwing, so the failed save does
						// not block later attempts; the null id means the rival box is not yet
						// known.
						checkDuplicateNameFinalize(safeBox, parentId, ownerId, domainId, boxName);
						// early trigger of duplicate exception
						throw new DuplicateBoxException(null);
					}
				}

				// When a transaction is running, the counter is held until it commits or rolls
				// back, which keeps a second save blocked while the first is uncommitted; without
				// a transaction it is released at once.
				Transaction<?> current = Transaction.getCurrent();
				if (current!=null)
				{
					current.onFinalize(noArg ->
					{
						//finalize save safebox; after commit or rollback
						synchronized (checkDuplicateLock)
						{
							checkDuplicateNameFinalize(safeBox, parentId, ownerId, domainId, boxName);
						}
					});
				}
				else
				{
					synchronized (checkDuplicateLock)
					{
						//directly finalize save safebox (no transaction)
						checkDuplicateNameFinalize(safeBox, parentId, ownerId, domainId, boxName);
					}
				}

			}
		}

	}

	/**
	 * Decrements the in-flight count and prunes empty entries at every level so the static maps do
	 * not grow with finished saves. Callers hold checkDuplicateLock, and the private flag must be
	 * the same one used when the count was raised.
	 */
	private void checkDuplicateNameFinalize(Box safeBox, Integer parentId, Integer ownerId,
											Integer domainId, String boxName)
	{
		Map<Integer, Map<String, Integer>> savesInProgress = ValueUtil.isTrue(safeBox.getPrivateBox()) ? privateSavesInProgress.get(ownerId) : sharedSavesInProgress.get(domainId);
		Map<String, Integer> boxSaves = savesInProgress.get(parentId);
		if (boxSaves!=null)
		{
			if (boxSaves.computeIfPresent(boxName, (n, c) -> c - 1)<1)
				boxSaves.remove(boxName);
			if (boxSaves.isEmpty())
				savesInProgress.remove(parentId);
			if (savesInProgress.isEmpty())
			{
				if (ValueUtil.isTrue(safeBox.getPrivateBox()))
					privateSavesInProgress.remove(ownerId);
				else
					sharedSavesInProgress.remove(domainId);
			}
		}
	}

	/**
	 * Guards both in-flight maps; being static, it covers every BoxService instance in the same
	 * JVM.
	 */
	private static final Object checkDuplicateLock = new Object();
	/**
	 * Structure: scope id (owner for private boxes, domain for shared) to parent id to lower-cased
	 * name to the number of unfinished saves.
	 */
	private static final Map<Integer,Map<Integer,Map<String, Integer>>> privateSavesInProgress = new HashMap<>();
	private static final Map<Integer,Map<Integer,Map<String, Integer>>> sharedSavesInProgress = new HashMap<>();

	/**
	 * Existence test with the same rules as getDuplicateNameId, used by move and undelete where
	 * only a yes or no is needed.
	 */
	public boolean hasDuplicateName(Box safeBox)
	{
		DbUtils.Conditions cond = duplicateNameCond(safeBox);

		return db().fetchCount(DSL.selectOne()
				.from(Tables.BOXES)
				.where(cond.build())) > 0;
	}

	/**
	 * Returns the id of the first matching row, logging a warning when several already exist; null
	 * means no duplicate.
	 */
	public Integer getDuplicateNameId(Box safeBox)
	{
		DbUtils.Conditions cond = duplicateNameCond(safeBox);

		List<Integer> duplList = db().select(Tables.BOXES.ID).from(Tables.BOXES).where(cond.build())
				.fetchInto(Integer.class);

		if (duplList != null && !duplList.isEmpty())
		{
			if (duplList.size() > 1)
			{
				log.warn("Found more than one Safe Box/Safe Box Group with name '{}' (returned duplicate id={})", safeBox.getName().trim(), duplList.get(0));
			}

			return duplList.get(0);
		} else
		{
			return null;
		}
	}

	/**
	 * A duplicate is a non-deleted SAFEBOX or SAFEGROUP row with the same name ignoring case, the
	 * same parent and the same private flag. A box that already has an id is excluded so it does
	 * not match itself; private boxes are compared within the owner's boxes, shared ones within
	 * the domain.
	 */
	private DbUtils.Conditions duplicateNameCond(Box safeBox)
	{
		DbUtils.Conditions cond = DbUtils.Conditions.get(
				Tables.BOXES.DELETED.isFalse(),
				Tables.BOXES.NAME.equalIgnoreCase(safeBox.getName()),
				Tables.BOXES.PARENT_ID.eq(safeBox.getParentId()),
				Tables.BOXES.PRIVATE_BOX.eq(safeBox.getPrivateBox()),
				Tables.BOXES.TYPE.in(BoxType.SAFEBOX, BoxType.SAFEGROUP));
		if (ValueUtil.isNotZero(safeBox.getId()))
		{
			cond.and(Tables.BOXES.ID.notEqual(safeBox.getId()));
		}
		if (ValueUtil.isTrue(safeBox.getPrivateBox()))
		{
			cond.and(Tables.BOXES.OWNER_USER_ID.eq(safeBox.getOwnerUserId()));
		} else
		{
			cond.and(Tables.BOXES.DOMAIN_ID.eq(safeBox.getDomainId()));
		}
		return cond;
	}


	/**
	 * Moves SafeBox into another Safe Box Group in transaction
	 *
	 * @param safeBox Moved box
	 * @param destSafeBox Destination Safe Box Group
	 * @param accessCode
	 * @throws AppException
	 * @throws AppValidationException When destination group is not Safe Box group or perm conflicts occur, or box with the new group already exists
	 */
	public void moveSafeBox(final Box safeBox, final Box destSafeBox, final AccessCode<User> accessCode) throws AppException
	{

		// Moving into the current parent is a no-op, so the duplicate check cannot then find the
		// box clashing with itself.
		if (ValueUtil.isEqual(safeBox.getParentId(), destSafeBox.getId()))
		{
			return;
		}

		if (destSafeBox.getType() != BoxType.SAFEBOX_GROUP)
		{
			throw new AppValidationException("Destination safe box " + destSafeBox.getId() + ":"
					+ destSafeBox.getName() + " must be safe box group");
		}

		// All steps of the move share one transaction, so a name clash or permission failure
		// leaves the box where it was.
		this.transaction(new Transaction.ThrowingTask() {
			@Override
			public void run() throws AppException
			{
				doMoveSafeBox(safeBox, destSafeBox, accessCode);
			}
		});
	}

	private void doMoveSafeBox(Box safeBox, Box destSafeBox, AccessCode<User> accessCode) throws AppException {
		// The original parent is captured before the parent id changes, because visibility and
		// preferred order are updated on the old parent afterwards.
		Box originalParentBox = loadSafeBox(safeBox.getParentId());
		// The destination domain comes from getBoxDomain, so moving into the root group takes the
		// acting user's domain.
		Integer destDomainId = getBoxDomain(destSafeBox, accessCode.getUser()).getId();
		boolean moveToAnotherDomain = ValueUtil.isNotEqual(safeBox.getDomainId(), destDomainId);

		// Parent and domain are changed before the duplicate check so it tests the name against
		// the destination's contents.
		safeBox.setParentId(destSafeBox.getId());
		safeBox.setDomainId(destDomainId);

		if (hasDuplicateName(safeBox))
		{
			throw new AppValidationException(Localized.msg("m:safebox.move.duplicate",
					destSafeBox.getName(),
					safeBox.getName(),
					destSafeBox.getId(),
					safeBox.getId()),
				"name conflict");
		}

		// A box moved into a private group has its own private flag cleared; a private box may not
		// enter a shared group.
		if (ValueUtil.isTrue(destSafeBox.getPrivateBox()))
		{
			safeBox.setPrivateBox(false);

		} else if (ValueUtil.isTrue(safeBox.getPrivateBox()))
		{
			// presuneme vlastnene privatni SB do sdilene SBG

			throw new AppValidationException("Cannot move private Safe Box into Safe Box Group!");
		}

		// Permissions are recalculated for the new parent before the old parent's visibility is
		// updated.
		permissionService.updatePerms(safeBox, accessCode);
		permissionService.updateExParentVisibility(originalParentBox, safeBox);

		// Move down setting of order - otherwise box would be visibly twice in refresh request on browser (once in previous order and once in bottom)
		removePreferredOrder(safeBox, originalParentBox);

		// Ulozim safebox pres standardni metodu save
		save(safeBox);


		// Record tags are domain-specific, so they are dropped when the box lands in a different
		// domain.
		if (moveToAnotherDomain) {
			tagService.deleteAllBoxRecordTags(safeBox.getId());
		}
	}

	/**
	 * Should be called outside transaction or in transaction.
	 *
	 * @param safeBox
	 * @param accessCode
	 * @throws AppException
	 */
	public void saveSafeBox(final Box safeBox, final AccessCode<User> accessCode) throws AppException
	{
		// A zero parent id is replaced with the real root id before saving, so top-level boxes
		// always point at the root row.
		if (ValueUtil.isZero(safeBox.getParentId()))
		{
			safeBox.setParentId(getRootBoxId());
		}

		transaction(new Transaction.ThrowingTask() {
			@Override
			public void run() throws AppException {
				// A non-zero id means an update, zero means a create; both run inside one
				// transaction.
				if (ValueUtil.isNotZero(safeBox.getId())) {
					updateSafeBox(safeBox, accessCode);
				} else {
					createSafeBox(safeBox, accessCode);
				}
			}
		});
	}

	private void createSafeBox(Box safeBox, AccessCode<User> accessCode) throws AppValidationException, LicenseException {
		// The box is saved first so it has an id before permissions and permission templates are
		// attached; templates come from the acting user's domain.
		save(safeBox);
		permissionService.initPerms(safeBox, accessCode);
		permissionTemplateService.initTemplates(safeBox, domainService.getReadOnly(accessCode.getUser().getDomain()));
	}

	void updateSafeBox(Box safeBox, AccessCode<User> accessCode) throws AppValidationException, LicenseException {
		// Loads the stored box, failing if it is missing or deleted, and refuses to change the box
		// type.
		Box origSafeBox = loadSafeBox(safeBox.getId());

		if (origSafeBox.getType() != safeBox.getType()) {
			throw new AppValidationException("Updated box type '" + safeBox.getType() + "' is not same as the original '" + origSafeBox.getType() + "'.");
		}

		boolean isPrivate = ValueUtil.isTrue(safeBox.getPrivateBox());
		boolean origIsPrivate = ValueUtil.isTrue(origSafeBox.getPrivateBox());

		// When privacy changes, the acting user becomes owner, and permissions are recalculated
		// from the incoming box before the stored copy is saved.
		if (origIsPrivate != isPrivate)
		{
			safeBox.setOwnerUserId(accessCode.getUser().getId());

			// nastaven owner na prihlaseneho - kvuli sdilene prava na root. skupine

			// takhle nejdrive update na puvodni stav
			origSafeBox.setPrivateBox(isPrivate);
			origSafeBox.setOwnerUserId(safeBox.getOwnerUserId());
			permissionService.updatePerms(safeBox, accessCode);
			// a pote aplikovani nastaveni podle dashboardu
		}
		// Only name, description, password pattern, external path, compliance profile and preset
		// are copied from the incoming box; every other field keeps its stored value.
		origSafeBox.setName(safeBox.getName());
		origSafeBox.setDescription(safeBox.getDescription());
		origSafeBox.setPasswordPattern(safeBox.getPasswordPattern());
		origSafeBox.setExternalFilesPath(safeBox.getExternalFilesPath());
		origSafeBox.setComplianceProfileId(safeBox.getComplianceProfileId());
		origSafeBox.setPasswordPresetId(safeBox.getPasswordPresetId());

		save(origSafeBox);
	}


	/**
	 * Zero and the real root id both return a synthetic root object, the sentinel returns the
	 * synthetic white-envelope root, a valid id reads the row, and anything else gives null. The
	 * synthetic objects are built fresh on each call.
	 */
	public Box get(Integer boxId)
	{
		Box result;
		if (isRootBoxId(boxId))
			result = getRootSafeBox();
		else if (isWhiteBoxesRootId(boxId))
			result = getWhiteBoxesRoot();
		else if (ValueUtil.isValidID(boxId))
			result = db().selectFrom(Tables.BOXES).where(Tables.BOXES.ID.eq(boxId)).fetchOneInto(Box.class);
		else
			result = null;

		return result;
	}

	public Box loadSafeBox(Integer boxId)
	{
		return loadSafeBox(boxId, false);
	}

	/**
	 * Missing boxes throw RecordNotFoundException. Unless ignoreDeleted is set, deleted boxes
	 * throw ResourceNotAvailableException, where deleted follows isDeleted(Box): the box's own
	 * flag or its parent's.
	 */
	public Box loadSafeBox(Integer boxId, boolean ignoreDeleted)
	{
		Box safeBox = get(boxId);
		if (safeBox == null)
			throw new RecordNotFoundException(boxId, "SafeBox");

		if (!ignoreDeleted && isDeleted(safeBox))
			throw new ResourceNotAvailableException("SafeBox: id=" + boxId);

		return safeBox;
	}

	public Box loadSafeGroup(Integer boxId)
	{
		return loadSafeGroup(boxId, false);
	}

	/**
	 * Like loadSafeBox, but a box of any other type is reported as not found.
	 */
	public Box loadSafeGroup(Integer boxId, boolean ignoreDeleted)
	{
		Box safeBox = get(boxId);
		if (safeBox == null || safeBox.getType() != BoxType.SAFEBOX_GROUP)
		{
			throw new RecordNotFoundException(boxId, "SafeBox Group");
		}
		if (!ignoreDeleted && isDeleted(safeBox))
		{
			throw new ResourceNotAvailableException("SafeBox Group: id=" + boxId);
		}

		return safeBox;
	}

	/**
	 * Same checks as loadSafeBox with no type check and no option to accept deleted rows.
	 */
	public Box loadRecord(Integer recordId)
	{
		Box record = get(recordId);
		if (record == null)
			throw new RecordNotFoundException(recordId, "Record");

		if (isDeleted(record))
			throw new ResourceNotAvailableException("Box Record: id=" + record.getId());

		return record;
	}


	public User getOwner(Box box)
	{
		// When the owner is the system administrator, the returned User's username is overwritten
		// in place with a localized "no owner" text.
		User owner = userService.get(box.getOwnerUserId());
		fixSystemOwnerUsername(owner);

		return owner;
	}

		private void fixSystemOwnerUsername(User owner)
		{
			if (owner != null && userService.isSystemAdmin(owner))
			{
				owner.setUsername(Localized._T(bundleProvider.getBundle(), "m:safebox.no.owner"));
			}
		}

	//lists all boxes with read permissions. Groups and all their boxes (for user)
	public List<Box> listAllByUser(User user, Box rootBox, User authenticatedUser) {
		return listAllByUser(user, rootBox, authenticatedUser, false);
	}

	//lists all boxes with read permissions. Groups and all their boxes
		// or all boxes all users (if auditor is set)
	public List<Box> listAllByUser(User user, Box rootBox, User authenticatedUser, boolean auditor)
	{
		return listAllByUser(user, rootBox, authenticatedUser, auditor, false);
	}

		/**
		 * Lists the user's readable children of rootBox and expands each group by one level of its
		 * readable children. Records and other types are dropped. Each box must also be reportable
		 * by the authenticated user, checked before and after expansion. For example, a group with
		 * two readable safe boxes yields the group followed by both boxes.
		 */
		public List<Box> listAllByUser(User user, Box rootBox, User authenticatedUser, boolean auditor, boolean includeDeleted)
		{
			// TODO - rewrite and optimise as query
			List<Box> result = listByUser(user, rootBox, includeDeleted).stream()
				.filter(box -> reportableByAuthUser(box, authenticatedUser, auditor))
				.flatMap(box ->
				{
					switch (box.getType())
					{
						case SAFEBOX:
							return Stream.of(box);
						case SAFEBOX_GROUP:
							return Stream.concat(
								Stream.of(box),
								listByUser(user, box, includeDeleted).stream()
							);
						default:
							return Stream.of();
					}
				})
				.filter(box-> reportableByAuthUser(box, authenticatedUser, auditor))
				.collect(Collectors.toList());

			return result;
		}

		/**
		 * Test, whether current user can make report about chosen box
		 *
		 * @param box chosen box
		 * @param authenticatedUser current user
		 * @param auditor true, if audit
		 * @return true, if current user can make report about box
		 */
		public boolean reportableByAuthUser(Box box, User authenticatedUser, boolean auditor) {
			// Asking for auditor mode as a non-auditor throws AccessDeniedException rather than
			// returning false.
			if (auditor && ValueUtil.isNotTrue(authenticatedUser.getAuditor())) {
				throw new AccessDeniedException("Current user is not Auditor");
			}
			// Auditors may report on boxes of their own domain; an auditor from the system domain
			// may report on every box. Non-auditors need read rights on the box itself.
			if (auditor) {
				return ValueUtil.isEqual(authenticatedUser.getDomain(), box.getDomainId())
					|| domainService.isSystemDomain(authenticatedUser.getDomain());
			} else {
				return permissionService.getPerms(authenticatedUser, box).canRead();
			}
		}

	public List<Box> listGroupsByUser(User user)
	{
		return listGroupsByUser(user, false);
	}

	// vrati vsechny accessibilni skupiny
	public List<Box> listGroupsByUser(User user, Boolean deleted)
	{
		// The system administrator's id is handed to SafeUtil.isAccessibleBox, which makes the
		// final decision on each group the query returned.
		Integer systemUserId = userService.getSystemAdmin().getId();

		// Groups directly under the root on which the user has READ rights; deleted true lists
		// only deleted groups, false only live ones, and null both.
		List<Box> list = listByUser(user.getId(), getRootBoxId(), Collections.singleton(BoxType.SAFEBOX_GROUP), Permissions.READ, deleted);	// non-compliant query permissions

		List<Box> result = list.stream().filter(box -> SafeUtil.isAccessibleBox(box, user, systemUserId))
				.collect(Collectors.toList());

		return result;
	}

	public List<Box> listGroupsForAuditor(User user) {
		return listGroupsForAuditor(user, false);
	}

	public List<Box> listGroupsForAuditor(User user, Boolean deleted) {
		// Auditor variant: no permission join, only the domain restriction applied in
		// listByUserOrAuditor.
		return listByUserOrAuditor(user, getRootBoxId(), Collections.singleton(BoxType.SAFEBOX_GROUP), null, deleted, true);
	}

	public List<Box> listByUser(User user, Box safeBox)
	{
		return listByUser(user, safeBox, false);
	}

		public List<Box> listByUser(User user, Box safeBox, boolean includeDeleted)
		{
			// Including deleted boxes is expressed as null, which drops the deleted filter
			// entirely rather than asking for deleted boxes only.
			Boolean deleted = includeDeleted ? null : false;
			return listByUser(user, safeBox, Permissions.READ, deleted);
		}

	public List<Box> listForAuditor(User user, Box safeBox) {
		return listForAuditor(user, safeBox, false);
	}

	public List<Box> listForAuditor(User user, Box safeBox, boolean includeDeleted) {
		Boolean deleted = includeDeleted ? null : false;
		// A null box passes a null parent, which lists every box in the auditor's scope except the
		// root row.
		return listByUserOrAuditor(user, safeBox != null ? safeBox.getId() : null, Collections.emptySet(), null, deleted, true);
	}

	public List<Box> listByUser(User user, Box safeBox, Permissions perms)
	{
		return listByUser(user, safeBox, perms, false);
	}

		public List<Box> listByUser(User user, Box safeBox, Permissions perms, Boolean deleted)
		{
			return listByUser(user.getId(), safeBox != null ? safeBox.getId() : null, Collections.emptySet(),
					perms, deleted);
		}

		public List<Box> listByUser(Integer userId, Integer parentSafeBoxId)
		{
			return listByUser(userId, parentSafeBoxId, Collections.emptySet(), Permissions.READ, false);	// non-compliant query permissions
		}

	public List<Box> listByUser(User user, Set<BoxType> types, Permissions perms)
	{
		return listByUser(user.getId(), null, types, perms, false);
	}

	private List<Box> listByUser(Integer userId, Integer parentSafeBoxId, Set<BoxType> types, Permissions perms, Boolean deleted)
	{
			// Only the id of the placeholder user is read on the non-auditor path.
			return listByUserOrAuditor(UserUtil.emptyUser(userId), parentSafeBoxId, types, perms, deleted, false);
	}

		private List<Box> listByUserOrAuditor(User user, Integer parentSafeBoxId, Set<BoxType> types, Permissions perms, Boolean deleted, boolean auditor)
		{
			DbUtils.Conditions cond = DbUtils.Conditions.get();
			// A valid parent limits results to its direct children; otherwise all boxes are
			// considered except the root row itself.
			if (ValueUtil.isValidID(parentSafeBoxId))
				cond.and(Tables.BOXES.PARENT_ID.eq(parentSafeBoxId));
			else
				cond.and(Tables.BOXES.ID.ne(getRootBoxId()));// exclude the root box group

			if (types != null && !types.isEmpty())
				cond.and(Tables.BOXES.TYPE.in(types));

			// Tri-state deleted filter: true keeps only deleted rows, false only live ones, null
			// applies no filter.
			if (ValueUtil.isTrue(deleted))
				cond.and(Tables.BOXES.DELETED.isTrue());
			else if (ValueUtil.isFalse(deleted))
				cond.and(Tables.BOXES.DELETED.isFalse());

			List<Box> result;

			// Non-auditors see only boxes where their ACL row grants the requested rights; perms
			// must be non-null here. Left joins add the user's preferred order and watch flags,
			// which fetchInto maps into Box through the column aliases.
			if (!auditor) {
				result = db().select(Tables.BOXES.fields())
						.select(Tables.ACLS.EFFECTIVE_RIGHTS.as("boxAcl"))
						.select(Tables.USER_BOX_PREFS.ORDER.as("order"))
						.select(Tables.BOX_META.WATCHED.as("watched"))
						.select(Tables.BOX_META.WATCHED_ACCESSES.as("watchedAccesses"))
						.from(Tables.BOXES)
						.join(Tables.ACLS).on(Tables.BOXES.ID.eq(Tables.ACLS.BOX_ID),
								Tables.ACLS.USER_ID.eq(user.getId()),
								hasPerm(perms.getAcl()))
						.leftOuterJoin(Tables.USER_BOX_PREFS).on(
								Tables.USER_BOX_PREFS.BOX_ID.eq(Tables.BOXES.ID)
										.and(Tables.USER_BOX_PREFS.USER_ID.eq(user.getId())))
						.leftOuterJoin(Tables.BOX_META).on(
								Tables.BOX_META.BOX_ID.eq(Tables.BOXES.ID)
										.and(Tables.BOX_META.USER_ID.eq(user.getId())))
						.where(cond.build())
						.fetchInto(Box.class);
			} else {
				// Auditors skip ACLs entirely; outside the system domain they are limited to boxes
				// of their own domain.
				Integer userDomainId = user.getDomain();
				// automatically reportable for system_admin domain - other conditions will be ignored
				if (!domainService.isSystemDomain(userDomainId)) {
					cond.and(Tables.BOXES.DOMAIN_ID.eq(userDomainId));
				}

				result = db().select()
						.from(Tables.BOXES)
						.where(cond.build())
						.fetchInto(Box.class);
			}

			// Auditor rows carry no preferred order, so BoxComparator sorts them by type, privacy
			// and name only.
			sort(result);
			return result;
		}

	/**
	 * Changes the owner of the box away from the original owner.
	 *
	 * @param box Safe Box
	 * @param origOwner Original owner
	 */
	void changeOwnership(Box box, User origOwner)
	{
		User newOwner;
		// Private boxes and records go to the system administrator without any permission change.
		if (ValueUtil.isTrue(box.getPrivateBox()) || box.getType() == BoxType.ACCOUNT)
			// for private boxes and accounts system admin will be the new owner
			newOwner = userService.getSystemAdmin();
		else
		{
			// Otherwise the candidate is taken from the box's permission list sorted by effective
			// rights ascending. It must not be the departing owner, must share that owner's domain
			// and must hold a key row for the box; with no such user the system administrator
			// takes over.
			newOwner = permissionService.listPermissions(box).stream()
					.sorted(Comparator.comparing(UserPermissions::getEffectiveRights))
					.map(UserPermissions::getUser)
					.filter(user -> !userService.sameUser(origOwner, user)) // exclude user. who want to be deleted
					.filter(user -> ValueUtil.isEqual(user.getDomain(), origOwner.getDomain()))
					.filter(user -> hasKeyForBoxAndUser(box.getId(), user.getId()))
					.findFirst()
					.orElseGet(() -> userService.getSystemAdmin());

			// The new owner receives on the box the rights they hold on its parent group, read
			// before the owner id changes.
			Permissions parentPerms = permissionService.getPerms(newOwner, get(box.getParentId()));
			box.setOwnerUserId(newOwner.getId());

			permissionService.setPerms(newOwner, box, parentPerms, true);
		}

		log.debug("changing ownership of box '{}' to '{}'", box.getName(), newOwner);

		// The owner column is written directly rather than through save, so no duplicate, license
		// or index step runs.
		db().update(Tables.BOXES).set(Tables.BOXES.OWNER_USER_ID, newOwner.getId())
				.where(Tables.BOXES.ID.eq(box.getId())).execute();
	}


	public void delete(Integer boxId, User currentUser) {
		// The root group can never be deleted; a null current user leaves DELETED_BY_USER_ID
		// empty.
		if (isRootBoxId(boxId))
		{
			throw new AppRuntimeException("You can not delete root safe box group");
		}
		Integer currentUserId = currentUser != null ? currentUser.getId() : null;

		transaction(new Transaction.Task() {
			@Override
			public void run() {
				// Soft delete: the row keeps its data and only the flag, deleter and modification
				// time change, so unDelete can restore it.
				db().update(Tables.BOXES)
						.set(Tables.BOXES.DELETED, true)
						.set(Tables.BOXES.DELETED_BY_USER_ID, currentUserId)
						.set(Tables.BOXES.MODIFIED, DateUtil.timestamp())
						.where(Tables.BOXES.ID.eq(boxId))
						.execute();

				// Remove boxes from index
				Box box = get(boxId);
				// The box is re-read after the update so the index removal and parent visibility
				// see the deleted state.
				removeFromIndexRecursive(box);
				permissionService.updateExParentVisibility(get(box.getParentId()), box);
			}
		});
	}

	private void removeFromIndexRecursive(Box safeBox)
	{
		// SAFEGROUP boxes are walked recursively; for any other type the children are treated as
		// records and removed from the record index. The box itself is removed last.
		if (safeBox.getType() == BoxType.SAFEGROUP)
		{
			DbUtils.forEach(db().selectFrom(Tables.BOXES)
					.where(Tables.BOXES.PARENT_ID.eq(safeBox.getId())),
					this::removeFromIndexRecursive, Box.class);
		} else
		{
			DbUtils.forEach(db().select(Tables.BOXES.ID)
					.from(Tables.BOXES)
					.where(Tables.BOXES.PARENT_ID.eq(safeBox.getId())),
					accountId -> indexService.removeAccountFromIndex(accountId), Integer.class);
		}

		indexService.removeSafeBoxFromIndex(safeBox.getId());
	}

	/**
	 * Inverse of removeFromIndexRecursive: the box is indexed first, then its children
	 * recursively, or its records through the account service.
	 */
	private void addToIndexRecursive(Box box) {
		indexService.indexSafeBox(box, true);

		if (box.getType() == BoxType.SAFEGROUP) {
			DbUtils.forEach(db().selectFrom(Tables.BOXES).where(Tables.BOXES.PARENT_ID.eq(box.getId())),
					this::addToIndexRecursive, Box.class);
		} else {
			accountService.listBySafeBox(box.getId()).forEach(account -> accountService.index(account, false));
		}
	}

	private void doUndelete(Box safeBox) throws AppException {
		// Only a box flagged deleted is cleared and saved; in every case it is re-indexed and its
		// parent's visibility updated.
		if (safeBox.getDeleted())
		{
			safeBox.setDeleted(false);
			safeBox.setDeletedByUserId(null);

			// A name now taken by a live box gets a numeric suffix tried up to nine times. For
			// example, "Mail" with "Mail" and "Mail(1)" present becomes "Mail(2)"; if "Mail(1)" to
			// "Mail(9)" all exist, the last try is kept and save rejects it as a duplicate.
			int counter = 0;
			String name = safeBox.getName();
			while (hasDuplicateName(safeBox)) {
				if (++counter < 10) {
					safeBox.setName(name + "(" + counter + ")");
				} else {
					break;
				}
			}
			save(safeBox);
		}

		addToIndexRecursive(safeBox);
		permissionService.updateParentVisibility(safeBox);
	}

	/**
	 * Undeletes the {@link Box} even in long transaction
	 *
	 * @param boxId safe box id
	 * @throws AppException
	 */
	public void unDelete(final Integer boxId) throws AppException
	{
		// Does not check the parents itself; callers use checkUndeletable beforehand.
		transaction(new Transaction.ThrowingTask() {
			@Override
			public void run() throws AppException {
				Box boxToUndelete = get(boxId);
				doUndelete(boxToUndelete);
			}
		});
	}

	/**
	 * Checks, that if undeleting the {@link Box}, any parent will not be still deleted.<br/>
	 * If so, then undeleting of the {@link Box} is not possible.<br/>
	 * Can be used in long transaction.
	 *
	 * @param boxId tested box id
	 * @throws AppException when any parent is deleted
	 */
	public void checkUndeletable(final Integer boxId) throws AppException
	{
		Box boxToUndelete = get(boxId);
		checkUndeletable(boxToUndelete);
	}

	/**
	 * Checks, that if undeleting the {@link Box}, any parent will not be still deleted.<br/>
	 * If so, then undeleting of the {@link Box} is not possible.<br/>
	 * Can be used in long transaction.
	 *
	 * @param box tested box
	 * @throws AppException when any parent is deleted
	 */
	public void checkUndeletable(final Box box) throws AppException
	{
		// The message key includes the deleted parent's type name, so groups and safe boxes get
		// different texts.
		Box deletedParent = getDeletedParent(box, 0);
		if (deletedParent != null)
		{
			throw new AppException(Localized.msg("m:safe.undelete.unable.parent." + deletedParent.getType().name() + ".deleted",
				box.getName(), deletedParent.getName()),
					box + " can not be undeleted! Parent " + deletedParent.getType() + " " + deletedParent + " is deleted.");
		}
	}

		/**
		 * Obtains any parent of the {@link Box} which is still deleted.
		 *
		 * @param checkedLevel tested {@code Box}
		 * @param level current level depth
		 * @return deleted parent of the {@code checkedLevel} if exists, {@code null} otherwise
		 */
		private Box getDeletedParent(Box checkedLevel, int level) {
			// Walks at most three levels (0, 1, 2), enough for record, safe box and group under
			// the root; a deeper chain throws. For example, a record at level 0 leads to its safe
			// box, then its group at level 2, whose parent is the root, so null is returned.
			if (level > 2)
			{
				throw new IllegalStateException("Too many parent levels - possibly corrupted database");
			}
			Integer parentId = checkedLevel.getParentId();
			// Every box except the root must have a parent, so a null parent id is treated as an
			// inconsistency.
			if (parentId == null)
			{
				throw new IllegalStateException("parentId of " + checkedLevel + " is null");
			}

			if (isRootBoxId(parentId))
			{
				return null;
			}

			Box parentBox = get(parentId);
			if (parentBox == null)
			{
				// The reported missing type is a safe box for records and a group for everything
				// else.
				BoxType parentType = checkedLevel.getType() == BoxType.ACCOUNT ? BoxType.SAFEBOX : BoxType.SAFEBOX_GROUP;
				throw new RecordNotFoundException(parentId, parentType.toString());
			}

			if (ValueUtil.isTrue(parentBox.getDeleted()))
			{
				return parentBox;
			}
			else
			{
				return getDeletedParent(parentBox, level + 1);
			}
		}

	/**
	 * Obtains all deleted parents of all provided {@link Box}es
	 *
	 * @param boxes boxes whose parents are obtained
	 * @return Map of boxId - deleted parent pairs
	 */
	public Map<Integer, Box> listDeletedParents(Collection<Box> boxes) {
		// Boxes without a deleted parent are simply absent from the map; an inconsistency thrown
		// by getDeletedParent stops the whole call.
		Map<Integer, Box> deleted = new HashMap<>();
		boxes.forEach(b -> {
			Box deletedParent = getDeletedParent(b, 0);
			if (deletedParent != null) {
				deleted.put(b.getId(), deletedParent);
			}
		});
		return deleted;
	}

	/**
	 * Deletes completely (from database) the example of {@link Box} entity. Even in long transaction.
	 *
	 * @param boxId box id to completely delete
	 *
	 */
	public void destroy(Integer boxId)
	{
		Box boxToDelete = get(boxId);
		// An unknown id is ignored silently.
		if (boxToDelete != null)	{
			destroy(boxToDelete);
		}
	}

	/**
	 * Deletes completely (from database) example of {@link Box} entity. Even in long transaction.
	 *
	 * @param box box object
	 *
	 */
	public void destroy(Box box) {
		// Hard delete of this single row followed by the license decrement; children are not
		// removed by this method.
		db().delete(Tables.BOXES).where(Tables.BOXES.ID.eq(box.getId())).execute();
		boxLicenseService.decrementCountAfterDelete(box);
	}

	/**
	 * Deleted safe boxes and groups on which the user's ACL grants any one of the given
	 * permissions.
	 */
	public List<Box> listDeletedSafeBoxes(User currentUser, Permissions perms) {
		return db().select(Tables.BOXES.fields())
				.from(Tables.BOXES)
				.join(Tables.ACLS).on(Tables.ACLS.BOX_ID.eq(Tables.BOXES.ID)
						.and(Tables.ACLS.USER_ID.eq(currentUser.getId())))
				.where(Tables.BOXES.DELETED.eq(true))
				.and(Tables.BOXES.TYPE.in(BoxType.SAFEBOX, BoxType.SAFEBOX_GROUP))
				.and(hasAnyPerm(perms))
				.fetchInto(Box.class);
	}

	/**
	 * Every deleted safe box and group, with no permission or domain filter.
	 */
	public List<Box> listDeletedSafeBoxes() {
		return db().select(Tables.BOXES.fields())
				.from(Tables.BOXES)
				.where(Tables.BOXES.DELETED.eq(true)
						.and(Tables.BOXES.TYPE.in(BoxType.SAFEBOX, BoxType.SAFEBOX_GROUP)))
				.fetchInto(Box.class);
	}

	/**
	 * Deleted safe boxes and groups of one domain.
	 */
	public List<Box> listDeletedSafeBoxes(int domainId) {
		return db().select(Tables.BOXES.fields())
			.from(Tables.BOXES)
			.where(Tables.BOXES.DELETED.eq(true)
				.and(Tables.BOXES.DOMAIN_ID.eq(domainId))
				.and(Tables.BOXES.TYPE.in(BoxType.SAFEBOX, BoxType.SAFEBOX_GROUP)))
			.fetchInto(Box.class);
	}

	public List<Box> listByParentGroup(Box parentGroup)
	{
		// Direct SAFEBOX children of a real group, deleted ones included; the root and non-group
		// boxes are rejected as arguments.
		if (isRootBoxId(parentGroup.getId()))
		{
			throw new IllegalArgumentException("parentGroup must not be the root box");
		}
		if (parentGroup.getType() != BoxType.SAFEBOX_GROUP)
		{
			throw new IllegalArgumentException("parentGroup must be the type SAFEBOX_GROUP");
		}

		return db().select(Tables.BOXES.fields())
				.from(Tables.BOXES)
				.where(Tables.BOXES.PARENT_ID.eq(parentGroup.getId())
						.and(Tables.BOXES.TYPE.eq(BoxType.SAFEBOX)))
				.fetchInto(Box.class);
	}

	/**
	 * <b>Warning:</b> ignores {@link BoxType#WHITEBOX} type
	 *
	 * @return true, if any key of application has been created for any user
	 */
	public boolean hasAnySafeboxKeys()
	{
		// True when BOX_KEYS has any row at all.
		return db().fetchCount(DSL.selectOne().from(Tables.BOX_KEYS).limit(1))>0;
	}

	/**
	 * <b>Warning:</b> ignores {@link BoxType#WHITEBOX} type
	 *
	 * @return true, if any key of logged user has been created
	 */
	public boolean hasAnySafeboxKeysForCurrentUser()
	{
		// Uses the user bound to the current request; without one the answer is false.
		User currentUser = UserContext.currentUser();
		if (currentUser!=null)
		{
			Integer currentUserId = currentUser.getId();
			return hasKeyForUser(currentUserId);
		}
		return false;
	}

	public boolean hasKeyForUser(Integer userId)
	{
		// An invalid user id short-circuits to false without a query.
		return ValueUtil.isValidID(userId) && db().fetchCount(DSL.selectOne().from(Tables.BOX_KEYS)
			.where(Tables.BOX_KEYS.USER_ID.eq(userId)).limit(1))>0;
	}

	public boolean hasKeyForBoxAndUser(Integer safeBoxId, Integer userId)
	{
		// Counts a key row even when its key column is empty.
		return ValueUtil.isValidID(safeBoxId) && ValueUtil.isValidID(userId) &&
			db().fetchCount(DSL.selectOne().from(Tables.BOX_KEYS)
				.where(Tables.BOX_KEYS.BOX_ID.eq(safeBoxId)
					.and(Tables.BOX_KEYS.USER_ID.eq(userId))).limit(1))>0;
	}

	void deleteAdminWhiteBoxKeys(User whiteAdmin)
	{
		// Only for a white administrator: removes the administrator's key rows for other users'
		// white envelopes while keeping the key to the administrator's own envelope.
		if (SwbRole.isWhiteAdmin(whiteAdmin)) {
			DbUtils.Conditions cond = DbUtils.Conditions.get(
					Tables.BOX_KEYS.USER_ID.eq(whiteAdmin.getId()),
					DSL.exists(
							DSL.select(Tables.BOXES.ID)
									.from(Tables.BOXES)
									.where(
											Tables.BOX_KEYS.BOX_ID.eq(Tables.BOXES.ID),
											Tables.BOXES.TYPE.eq(BoxType.WHITEBOX)
									)
					)
			);

			Box whiteBox = getWhiteBox(whiteAdmin.getId());
			if (whiteBox != null) {
				// do not delete key of owner
				cond.and(Tables.BOX_KEYS.BOX_ID.ne(whiteBox.getId()));
			}

			db().delete(Tables.BOX_KEYS).where(cond.build()).execute();
		}
	}

	void deleteWhiteBoxAdminKeys(User whiteUser)
	{
		// Only for a white user: removes every other user's key to this user's envelope, keeping
		// the owner's key.
		if (SwbRole.isWhiteUser(whiteUser)) {
			Box whiteBox = getWhiteBox(whiteUser.getId());
			if (whiteBox != null) {
				db().delete(Tables.BOX_KEYS).where(
						Tables.BOX_KEYS.BOX_ID.eq(whiteBox.getId()),
						Tables.BOX_KEYS.USER_ID.ne(whiteUser.getId())
				).execute();
			}
		}
	}

	void deleteTagsInWhiteEnvelope(User whiteBoxUser) {
		// Removes the record tags inside the white user's envelope, if the user has one.
		if (SwbRole.isWhiteUser(whiteBoxUser)) {
			Box whiteBox = getWhiteBox(whiteBoxUser.getId());
			if (whiteBox != null) {
				tagService.deleteAllBoxRecordTags(whiteBox.getId());
			}
		}
	}

	// sets domainId by owner
	void updatePrivateBoxesDomain(User user, Integer domainId) {
		// Moves all private boxes owned by the user to the given domain; shared boxes keep theirs.
		db().update(Tables.BOXES)
				.set(Tables.BOXES.DOMAIN_ID, domainId)
				.where(Tables.BOXES.OWNER_USER_ID.eq(user.getId()),
						Tables.BOXES.PRIVATE_BOX.isTrue())
				.execute();
	}

	/**
	 * Visits every safe box and group, deleted ones included.
	 */
	public void forEachSafeBox(DbUtils.EntityTask<Box, RuntimeException> task) {
		DbUtils.forEach(db().selectFrom(Tables.BOXES)
				.where(Tables.BOXES.TYPE.eq(BoxType.SAFEBOX)
						.or(Tables.BOXES.TYPE.eq(BoxType.SAFEBOX_GROUP))), task, Box.class);
	}

	/**
	 * Children of the root are restricted to the given domain, so the domain must be non-null when
	 * the parent is the root.
	 */
	public void forEachChildBox(Box parent, ReadOnlyDomain domain, DbUtils.EntityTask<Box, RuntimeException> task) {
		DbUtils.Conditions conds = DbUtils.Conditions.get();
		conds.and(Tables.BOXES.PARENT_ID.eq(parent.getId()));
		if (isRootBoxId(parent.getId())) {
			conds.and(Tables.BOXES.DOMAIN_ID.eq(domain.getId()));
		}
		DbUtils.forEach(db().selectFrom(Tables.BOXES).where(conds.build()), task, Box.class);
	}

	/**
	 * Visits all direct children regardless of type, domain or deleted flag.
	 */
	public void forEachChildBox(Box parent, DbUtils.EntityTask<Box, RuntimeException> task)
	{
		DbUtils.forEach(
				db().selectFrom(Tables.BOXES).where(Tables.BOXES.PARENT_ID.eq(parent.getId()))
		, task, Box.class);
	}

	/**
	 * Every box the user owns except white envelopes, deleted ones and records included.
	 */
	public List<Box> listUserBoxes(User user)
	{
		return db().selectFrom(Tables.BOXES)
				.where(
						Tables.BOXES.TYPE.ne(BoxType.WHITEBOX)
						.and(Tables.BOXES.OWNER_USER_ID.eq(user.getId())))
		.fetchInto(Box.class);
	}

	/**
	 * Shared direct children of the parent; at the root only those in the user's domain.
	 */
	public List<Box> listShareableBoxes(Box parent, User user)
	{
		DbUtils.Conditions conds = DbUtils.Conditions.get();
		if (isRootBoxId(parent.getId()))
		{
			conds.and(Tables.BOXES.DOMAIN_ID.eq(user.getDomain()));
		}
		conds.and(Tables.BOXES.PARENT_ID.eq(parent.getId()),
				Tables.BOXES.PRIVATE_BOX.isFalse());
		return db().selectFrom(Tables.BOXES).where(conds.build())
				.fetchInto(Box.class);
	}

	@Override
	public List<User> listSharedUsers(Integer safeBoxId)
	{
		// A private box is never shared, so no users are returned for it.
		Box safeBox = get(safeBoxId);
		if (ValueUtil.isTrue(safeBox.getPrivateBox()))
		{
			return Collections.emptyList();
		}

		// Users with both key columns filled, not deleted, and holding any SAFE_ACCESS right in
		// their ACL row for the box; USERS and ACLS are joined through their foreign key.
		return db()
				.select(Tables.USERS.fields())
				.from(Tables.USERS)
				.join(Tables.ACLS).onKey()
				.where(
						Tables.USERS.PRIVATE_KEY.isNotNull(),
						Tables.USERS.PUBLIC_KEY.isNotNull(),
						Tables.USERS.DELETED.isFalse(),
						Tables.ACLS.BOX_ID.eq(safeBoxId),
						hasAnyPerm(SAFE_ACCESS)
				)
				.fetchInto(User.class);
	}

	@Override
	public List<User> listUnSharedUsers(Integer safeBoxId)
	{
		// Scope is the current request user's domain, so a request user must be bound.
		User cu = UserContext.currentUser();
		Integer domainId = cu.getDomain();

		// Users of that domain who are not deleted, have a non-null key in some BOX_KEYS row (the
		// join is on user id only, not on this box), and have no ACL row for the box or one
		// without SAFE_ACCESS.
		return db()
				.select(Tables.USERS.fields())
				.from(Tables.USERS)
				.join(Tables.BOX_KEYS).on(Tables.BOX_KEYS.USER_ID.eq(Tables.USERS.ID))
				.leftOuterJoin(Tables.ACLS).on(Tables.ACLS.USER_ID.eq(Tables.USERS.ID), Tables.ACLS.BOX_ID.eq(safeBoxId))
				.where(
						Tables.USERS.DOMAIN.eq(domainId),
						Tables.USERS.DELETED.isFalse(),
						Tables.BOX_KEYS.KEY.isNotNull(),
						Tables.ACLS.BOX_ID.isNull().or(hasAnyPerm(SAFE_ACCESS).not())
				)
				.fetchInto(User.class);
	}

	/**
	 * Checks whether at least one Safe Admin user exists.
	 *
	 * @param currentUser Current user (Safe Admin)
	 * @return True, if a Safe Admin with public and private keys exists in the user's domain.
	 */
	public boolean hasSafeAdmins(User currentUser)
	{
		Integer domainId = currentUser.getDomain();

		// Looks for a live user in the domain with both key columns filled whose USERS.BOX_ACL
		// grants SHARE; the limit stops at the first match.
		return db()
			.fetchCount(
				DSL.selectOne()
					.from(Tables.USERS)
					.where(
						Tables.USERS.DELETED.isFalse(),
						Tables.USERS.DOMAIN.eq(domainId),
						Tables.USERS.PUBLIC_KEY.isNotNull(),
						Tables.USERS.PRIVATE_KEY.isNotNull(),
						hasPerm(Permissions.SHARE, Tables.USERS.BOX_ACL)
					)
					.limit(1)
			) > 0;
	}

	/**
	 * Checks if user has missing any symmetric keys for secured safeboxes
	 * for which is authorized, which has any symmetric keys in his parent safegroup.<br/>
	 * - if he/she logs in, others can share any safebox of his/her safegroup automatically (without him/her)<br/>
	 * - if he/she is the only user having keys for safebox, it is not senseful to share it<br/>
	 * - only for shared (not private) boxes
	 *
	 * @param user user
	 * @return true, if any waiting for automatic shares exists
	 */
	public boolean hasMissingKeys(User user)
	{
		Boxes b1 = Tables.BOXES.as("B1");
		Boxes b2 = Tables.BOXES.as("B2");
		Acls a1 = Tables.ACLS.as("A1");
		Acls a2 = Tables.ACLS.as("A2");

		// Matches a shared safe box where the user has a key row with an empty key, no rights of
		// their own on the box (no ACL row or null RIGHTS) and any SAFE_ACCESS right inherited on
		// the parent group.
		return db().fetchCount(DSL.selectOne()
			//KEY
			.from(b1)
			.join(
				Tables.BOX_KEYS).on(
				Tables.BOX_KEYS.BOX_ID.eq(b1.ID), Tables.BOX_KEYS.USER_ID.eq(user.getId())
			)
			//PERMISSIONS
			.leftOuterJoin(a1).on(
				a1.BOX_ID.eq(b1.ID),
				a1.USER_ID.eq(user.getId())
			)
			.join(b2).on(
				b1.PARENT_ID.eq(b2.ID)
			)
			.join(a2).on(
				a2.BOX_ID.eq(b2.ID),
				a2.USER_ID.eq(user.getId())
			)
			//WHERE
			.where(b1.PRIVATE_BOX.isFalse())
			.and(b1.TYPE.eq(BoxType.SAFEBOX))
			.and(Tables.BOX_KEYS.KEY.isNull())
			.and(a1.RIGHTS.isNull())
			.and(a2.EFFECTIVE_RIGHTS.isNotNull())
			.and(hasAnyPerm(SAFE_ACCESS, a2.EFFECTIVE_RIGHTS))
			.limit(1))>0;
	}

	/**
	 * Checks whether current user has keys for automatic sharing of other users
	 *
	 * @param userId db user id, which can has shareable boxes
	 * @return true, if user can share keys automatically
	 */
	public boolean loadHasWaitingAutoShareUsers(int userId)
	{
		// True when either question finds something: a user who could receive keys from this user,
		// or a permitted user still missing a key to a box this user holds.
		User u = userService.load(userId);
		return areWaitingAutoShareUsers(u) || hasWaitingKeysForShare(u);
	}

	private boolean areWaitingAutoShareUsers(User cu)
	{
		long startTime = System.currentTimeMillis();
		// Builds a fresh query helper per call with the current root id; the timing is logged only
		// at debug level.
		boolean ret = new WaitingAutoShareUsers(db(),getRootBoxId()).hasKeys(cu);

		if (log.isDebugEnabled())
			log.debug("areWaitingAutoShareUsers(" + cu + ") finished in " + (System.currentTimeMillis() - startTime) + "ms");
		return ret;
	}

	/**
	 * Holds one set of table aliases so that tables and condition refer to the same aliases; the
	 * two must always be used together on one instance.
	 */
	private static final class WaitingAutoShareUsers {
		private final DSLContext db;
		private final int rootBoxId;

		public WaitingAutoShareUsers(DSLContext db, int rootBoxId) {
			this.db = db;
			this.rootBoxId = rootBoxId;
		}

		private final Users autoShareUser = Tables.USERS.as("ASU");
		private final Boxes safeBox = Tables.BOXES.as("SB");
		private final Boxes parentBox = Tables.BOXES.as("PB");
		private final Boxes grandparentBox = Tables.BOXES.as("GPB");
		private final BoxKeys cuBoxKey = Tables.BOX_KEYS.as("CUBK");
		private final BoxKeys autoShareUserBoxKey = Tables.BOX_KEYS.as("ASUBK");
		private final Acls safeBoxACL = Tables.ACLS.as("SBACL");
		private final Acls parentBoxACL = Tables.ACLS.as("PBACL");
		private final Acls grandparentBoxACL = Tables.ACLS.as("GPBACL");

		private Table<?> tables(User cu)
		{
			// The candidate user is cross joined with every box (empty on clause), then narrowed
			// by key and ACL joins. The grandparent joins are outer because a safe box directly
			// under the root has no grandparent.
			return
					autoShareUser
							.join(safeBox).on()
							// CÚ má klíč
							.join(cuBoxKey).on(
									cuBoxKey.BOX_ID.eq(safeBox.ID), cuBoxKey.USER_ID.eq(cu.getId())
							)
							// a ASU nemá klíč
							.leftOuterJoin(autoShareUserBoxKey).on(
									autoShareUserBoxKey.BOX_ID.eq(safeBox.ID), autoShareUserBoxKey.USER_ID.eq(autoShareUser.ID)
							)
							// a ASU nemá dostatečná práva
							.leftOuterJoin(safeBoxACL).on(
									safeBoxACL.BOX_ID.eq(safeBox.ID), safeBoxACL.USER_ID.eq(autoShareUser.ID)
							)
							// ale má je rodič (nebo jeho rodič)
							.join(parentBox).on(
									safeBox.PARENT_ID.eq(parentBox.ID)
							)
							.leftOuterJoin(parentBoxACL).on(
									parentBoxACL.BOX_ID.eq(parentBox.ID), parentBoxACL.USER_ID.eq(autoShareUser.ID)
							)
							.leftOuterJoin(grandparentBox).on(
									parentBox.PARENT_ID.isNotNull().and(
											parentBox.PARENT_ID.eq(grandparentBox.ID)
									)
							)
							.leftOuterJoin(grandparentBoxACL).on(
									grandparentBox.ID.isNotNull().and(
											grandparentBoxACL.BOX_ID.eq(grandparentBox.ID)
									),
									grandparentBoxACL.USER_ID.eq(autoShareUser.ID)
							);
		}

		private Condition condition(User cu)
		{
			// Candidates are other live safe-box administrators of the given user's domain. The
			// box must be a shared safe box of that domain whose parent is shared and either in
			// the domain or the root. The given user must hold a filled key while the candidate
			// has none.
			Integer domainId = cu.getDomain();

			return DSL.and(new Condition[]{
					autoShareUser.DELETED.isFalse(),
					autoShareUser.DOMAIN.eq(domainId),
					safeBox.DOMAIN_ID.eq(domainId),
					parentBox.DOMAIN_ID.eq(domainId).or(parentBox.ID.eq(rootBoxId)),

					//AutoShare user
					autoShareUser.ID.ne(cu.getId()),
					autoShareUser.SAFEBOX_ADMIN.isTrue(),

					//SafeBox
					safeBox.PRIVATE_BOX.isFalse(),
					parentBox.PRIVATE_BOX.isFalse(), //ignore private envelope
					safeBox.TYPE.eq(BoxType.SAFEBOX), //ignore groups

					cuBoxKey.KEY.isNotNull(),
					autoShareUserBoxKey.KEY.isNull(),

					//PERMISSIONS
					safeBoxACL.RIGHTS.isNull().and( //not shared yet
							parentBoxACL.EFFECTIVE_RIGHTS.isNotNull()
									.and(hasPerm(Permissions.SHARE, parentBoxACL.EFFECTIVE_RIGHTS))
									.and(hasAnyPerm(SAFE_ACCESS, parentBoxACL.EFFECTIVE_RIGHTS))
									.or(grandparentBoxACL.EFFECTIVE_RIGHTS.isNotNull()
											.and(hasPerm(Permissions.SHARE, grandparentBoxACL.EFFECTIVE_RIGHTS))
											.and(hasAnyPerm(SAFE_ACCESS, grandparentBoxACL.EFFECTIVE_RIGHTS))
									)
					),
			});
		}

		protected boolean hasKeys(User cu)
		{
			// A count limited to one row, used as an existence test.
			return db.selectCount().from(tables(cu))
				.where(condition(cu)).limit(1)
				.fetchOne().value1() > 0;
		}

		protected List<User> listUsers(User cu)
		{
			// At debug level the full joined rows are fetched and logged first, so the log shows
			// why each candidate matched.
			if (log.isDebugEnabled()) {

				final Result<Record> recs = db.select(
								autoShareUser.ID, autoShareUser.USERNAME, autoShareUser.DOMAIN, autoShareUser.BOX_ACL, autoShareUser.SAFEBOX_ADMIN, autoShareUser.ENABLED, autoShareUser.DELETED,
								safeBox.ID, safeBox.NAME, safeBox.TYPE, safeBox.PRIVATE_BOX, safeBox.PARENT_ID, safeBox.DOMAIN_ID,
								cuBoxKey.BOX_ID, cuBoxKey.CREATED, autoShareUserBoxKey.BOX_ID, autoShareUserBoxKey.CREATED, safeBoxACL.BOX_ID, safeBoxACL.RIGHTS, safeBoxACL.INHERITED_RIGHTS, safeBoxACL.EFFECTIVE_RIGHTS,
								parentBox.ID, parentBox.NAME, parentBox.TYPE, parentBox.PRIVATE_BOX, parentBox.PARENT_ID, parentBox.DOMAIN_ID, parentBoxACL.BOX_ID, parentBoxACL.RIGHTS, parentBoxACL.INHERITED_RIGHTS, parentBoxACL.EFFECTIVE_RIGHTS,
								grandparentBox.ID, grandparentBox.NAME, grandparentBox.TYPE, grandparentBox.PRIVATE_BOX, grandparentBox.PARENT_ID, grandparentBox.DOMAIN_ID, grandparentBoxACL.BOX_ID, grandparentBoxACL.RIGHTS, grandparentBoxACL.INHERITED_RIGHTS, grandparentBoxACL.EFFECTIVE_RIGHTS
						).from(tables(cu))
						.where(condition(cu)).fetch();
				log.debug("WaitingAutoShareUsers listUsers: " + recs.format());
			}
			// Distinct, because one candidate can match through several boxes.
			return db.selectDistinct(autoShareUser.fields()).from(tables(cu))
					.where(condition(cu)).fetchInto(User.class);
		}

	}

	/**
	 * Lists all user who can be currentUser auto shared
	 *
	 * @param cu current user
	 * @return list of users who can be currentUser auto shared
	 */
	public List<User> listWaitingAutoShareUsers(User cu)
	{
		// At debug level the returned users are also written to the log.
		List<User> ret = new WaitingAutoShareUsers(db(),getRootBoxId()).listUsers(cu);
		if (log.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder("listWaitingAutoShareUsers cu=");
			sb.append(cu);
			sb.append("; ret: ");
			ret.forEach(u -> sb.append(u + ", "));
			log.debug(sb.toString());
		}
		return ret;
	}

	private boolean hasWaitingKeysForShare(User cu) {
		long startTime = System.currentTimeMillis();
		BoxKeys cuBoxKeys = Tables.BOX_KEYS.as("CBK");
		Boxes boxes = Tables.BOXES.as("BOX");
		Boxes groups = Tables.BOXES.as("GRP");
		Acls acls = Tables.ACLS.as("ACL");
		Users users = Tables.USERS.as("USR");
		BoxKeys missingBoxKeys = Tables.BOX_KEYS.as("MBK");

		// Finds another enabled, live user with SAFE_ACCESS on a live safe box in a live group for
		// which the given user holds a filled key, while that other user has no key row or an
		// empty key; the left join plus the null test covers both.
		boolean ret = db().selectCount()
				// Current user Box Keys (CBK)
				.from(cuBoxKeys)
				.join(boxes).on(cuBoxKeys.BOX_ID.eq(boxes.ID))
				// Parent groups (GRP)
				.join(groups).on(boxes.PARENT_ID.eq(groups.ID))
				// Current acls (ACL)
				.join(acls).on(cuBoxKeys.BOX_ID.eq(acls.BOX_ID))
				// User where key is waiting for auto-share (USR)
				.join(users).on(acls.USER_ID.eq(users.ID))
				// Missing keys (MBK) for ACLS
				.leftJoin(missingBoxKeys).on(acls.BOX_ID.eq(missingBoxKeys.BOX_ID), acls.USER_ID.eq(missingBoxKeys.USER_ID))
				.where(cuBoxKeys.USER_ID.eq(cu.getId()))
				.and(cuBoxKeys.KEY.isNotNull())
				.and(boxes.DELETED.isFalse())
				.and(groups.DELETED.isFalse())
				.and(boxes.TYPE.eq(BoxType.SAFEBOX))
				.and(acls.USER_ID.ne(cu.getId()))
				.and(hasAnyPerm(Permissions.SAFE_ACCESS, acls.EFFECTIVE_RIGHTS))
				.and(users.DELETED.isFalse())
				.and(users.ENABLED.isTrue())
				.and(missingBoxKeys.KEY.isNull()).limit(1).fetchOne().value1() > 0;

		if (log.isDebugEnabled())
			log.debug("hasWaitingKeysForShare(" + cu + ") finished in " + (System.currentTimeMillis() - startTime) + "ms");
		return ret;
	}

	public List<Acl> listAclsWithoutKeys(User cu)
	{
		long startTime = System.currentTimeMillis();
		BoxKeys cuBoxKeys = Tables.BOX_KEYS.as("CBK");
		Boxes boxes = Tables.BOXES.as("BOX");
		Boxes groups = Tables.BOXES.as("GRP");
		Acls acls = Tables.ACLS.as("ACL");
		Users users = Tables.USERS.as("USR");
		BoxKeys missingBoxKeys = Tables.BOX_KEYS.as("MBK");

		// Same joins and filters as hasWaitingKeysForShare, but returns the matching ACL rows
		// themselves; debug logging lists each ACL and the elapsed time.
		List<Acl> ret = db().select(acls.fields())
				// Current user Box Keys (CBK)
				.from(cuBoxKeys)
				.join(boxes).on(cuBoxKeys.BOX_ID.eq(boxes.ID))
				// Parent groups (GRP)
				.join(groups).on(boxes.PARENT_ID.eq(groups.ID))
				// Current acls (ACL)
				.join(acls).on(cuBoxKeys.BOX_ID.eq(acls.BOX_ID))
				// User where key is waiting for auto-share (USR)
				.join(users).on(acls.USER_ID.eq(users.ID))
				// Missing keys (MBK) for ACLS
				.leftJoin(missingBoxKeys).on(acls.BOX_ID.eq(missingBoxKeys.BOX_ID), acls.USER_ID.eq(missingBoxKeys.USER_ID))
				.where(cuBoxKeys.USER_ID.eq(cu.getId()))
				.and(cuBoxKeys.KEY.isNotNull())
				.and(boxes.DELETED.isFalse())
				.and(groups.DELETED.isFalse())
				.and(boxes.TYPE.eq(BoxType.SAFEBOX))
				.and(acls.USER_ID.ne(cu.getId()))
				.and(hasAnyPerm(Permissions.SAFE_ACCESS, acls.EFFECTIVE_RIGHTS))
				.and(users.DELETED.isFalse())
				.and(users.ENABLED.isTrue())
				.and(missingBoxKeys.KEY.isNull())
				.fetchInto(Acl.class);

		if (log.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder("listAclsWithoutKeys cu=");
			sb.append(cu);
			sb.append("; ret: ");
			ret.forEach(a -> sb.append(permissionService.aclToString(a) + ", "));
			log.debug(sb.toString());
			log.debug("listAclsWithoutKeys(" + cu + ") finished in " + (System.currentTimeMillis() - startTime) + "ms");
		}
		return ret;
	}

	public List<PathData> getPath(Box b, User currentUser)
	{
		// Re-reads the box by id, so the caller's copy only supplies the id. The path has one to
		// three steps, and only the top step carries a domain name, set when it differs from the
		// user's domain.
		Box box = get(b.getId());

		List<PathData> result;
		if (box.getType() == BoxType.SAFEBOX_GROUP)
		{
			result = Collections.singletonList(
					new PathData(box, getBoxDomainName(box, currentUser))
			);
		} else if (box.getType() == BoxType.SAFEBOX)
		{
			// A safe box directly under the root is a one-step path; otherwise its group comes
			// first.
			if (isRootBoxId(box.getParentId()))
			{
				result = Collections.singletonList(
						new PathData(box, getBoxDomainName(box, currentUser))
				);
			} else
			{
				result = new ArrayList<PathData>(2);
				Box parentGroup = get(box.getParentId());
				result.add(new PathData(parentGroup, getBoxDomainName(parentGroup, currentUser)));
				result.add(new PathData(box));
			}
		} else if (box.getType() == BoxType.WHITEBOX)
		{
			// A white envelope's step carries whether the owner's envelope is currently opened.
			boolean opened = isWhiteBoxOpened(box);
			result = Collections.singletonList(new PathData(box, opened));
		} else {		// account

			SafeAccount account = accountService.get(box.getId());
			Box parentBox = get(box.getParentId());

			// A record whose box sits directly under the root has two steps; inside a white
			// envelope both steps carry the opened flag, otherwise the record's flag is false.
			if (isRootBoxId(parentBox.getParentId()))
			{
				result = new ArrayList<PathData>(2);
				if (parentBox.getType() == BoxType.WHITEBOX)
				{

					boolean opened = isWhiteBoxOpened(parentBox);
					result.add(new PathData(parentBox, opened));
					result.add(new PathData(account, opened));
				} else
				{
					result.add(new PathData(parentBox, getBoxDomainName(parentBox, currentUser)));
					result.add(new PathData(account, false));
				}
			} else
			{
				// Otherwise the path is group, box and record.
				result = new ArrayList<PathData>(3);
				Box parentGroup = get(parentBox.getParentId());
				result.add(new PathData(parentGroup, getBoxDomainName(parentGroup, currentUser)));
				result.add(new PathData(parentBox));
				result.add(new PathData(account));
			}

		}

		return result;
	}

		/**
		 * Obtains the domain of the {@link Box} - whether the logged user came
		 * from system or regular domain.
		 *
		 * @param box box
		 * @param currentUser logged user
		 * @return domain name or empty string if has same domain as user
		 */
		private String getBoxDomainName(Box box, User currentUser)
		{
			// With no user, or a box in the user's own domain, the name is empty.
			if (currentUser != null && !ValueUtil.isEqual(currentUser.getDomain(), box.getDomainId()))
			{
				return domainService.getDomainName(box.getDomainId());
			} else
			{
				return "";
			}
		}

	public ReadOnlyDomain getBoxDomain(Box box, User currentUser)
	{
		// The root row has no domain, so it is reported in the user's domain.
		if (isRootBoxId(box.getId()))
			return domainService.getReadOnly(currentUser.getDomain());
		else
			return domainService.getReadOnly(box.getDomainId());
	}

	private boolean isWhiteBoxOpened(Box box)
	{
		// The opened state is tracked per owner by the user service.
		return userService.isWhiteBoxOpened(box.getOwnerUserId());
	}

	public boolean isDeleted(Box box)
	{
		// A null box counts as deleted. Otherwise the box's own flag is read and, unless the
		// parent is the root, the parent's own DELETED column; a grandparent's flag is not
		// consulted here.
		return box == null ||
				ValueUtil.isTrue(box.getDeleted()) || !isRootBoxId(box.getParentId()) && isDeleted(box.getParentId());
	}

	public boolean isDeleted(Integer boxId)
	{
		// Reads only this row's flag.
		return db().selectFrom(Tables.BOXES).where(Tables.BOXES.ID.eq(boxId)).fetchOne(Tables.BOXES.DELETED);
	}

	//region Preferred

	private List<UserBoxPref> getPreferreds(User user, Integer parentBoxId)
	{
		// One user's preferred entries under one parent, ascending by order.
		return db().select(Tables.USER_BOX_PREFS.fields())
				.from(Tables.USER_BOX_PREFS)
				.where(Tables.USER_BOX_PREFS.USER_ID.eq(user.getId()).and(Tables.USER_BOX_PREFS.PARENT_BOX_ID.eq(parentBoxId)))
				.orderBy(Tables.USER_BOX_PREFS.ORDER)
				.fetchInto(UserBoxPref.class);
	}

	/**
	 * Adds order record for user's preferred order of the boxes (at the end)<br/>
	 *
	 * @param user
	 * @param boxId
	 * @param parentBoxId
	 *
	 * @return true, if the record was inserted
	 */
	public boolean addPreferred(User user, int boxId, int parentBoxId)
	{
		// All preferred-order writes share one static lock, so concurrent reorders cannot
		// interleave.
		synchronized (boxOrderSaveLock)
		{
			checkParentBoxIdIsParent(boxId, parentBoxId);


			// The count is taken before compacting, so the new entry goes after all existing ones.
			// For example, orders 1 and 3 give a count of 2, are compacted to 1 and 2, and the new
			// box gets 3.
			int prevCount = db().fetchCount(
					db().select().from(Tables.USER_BOX_PREFS)
							.where(Tables.USER_BOX_PREFS.USER_ID.eq(user.getId()).and(
									Tables.USER_BOX_PREFS.PARENT_BOX_ID.eq(parentBoxId)))
			);

			rearangePreferred(user, parentBoxId); // remove 'empty' entries

			UserBoxPrefsRecord prefsRecord = db().newRecord(Tables.USER_BOX_PREFS);
			prefsRecord.setUserId(user.getId());
			prefsRecord.setBoxId(boxId);
			prefsRecord.setParentBoxId(parentBoxId);
			prefsRecord.setOrder(prevCount + 1); // pridany zaznam na konec

			// True only when exactly one row was inserted.
			return prefsRecord.insert() == 1;
		}
	}

	/**
	 * Saves record for user's preferred order of the boxes<br/>
	 * no selection check is performed!!
	 *
	 * @param userBoxPref
	 */
	public void savePreferred(UserBoxPref userBoxPref)
	{
		synchronized (boxOrderSaveLock)
		{
			// The row is found by user and box and must already exist. The call also runs from
			// rearangePreferred while the lock is held, which works because synchronized locks are
			// reentrant.
			UserBoxPrefsRecord prefsRecord =
					db().selectFrom(Tables.USER_BOX_PREFS)
							.where(Tables.USER_BOX_PREFS.USER_ID.eq(userBoxPref.getUserId()).and(
									Tables.USER_BOX_PREFS.BOX_ID.eq(userBoxPref.getBoxId())))
					.fetchOne();

			prefsRecord.from(userBoxPref);
			prefsRecord.store();
		}
	}

	private void removePreferredOrder(Box box, Box parentBox)
	{
		// Removes the moved box's preferred entries for every user, then compacts each affected
		// user's order under the old parent.
		db().deleteFrom(Tables.USER_BOX_PREFS).where(Tables.USER_BOX_PREFS.BOX_ID.eq(box.getId())).execute();
		rearangePreferred(parentBox);
	}

	public void removePreferredOrder(User user, int boxId, int parentBoxId)
	{
		synchronized (boxOrderSaveLock)
		{
			// The box must really be a child of the given parent, or IllegalArgumentException is
			// thrown.
			checkParentBoxIdIsParent(boxId, parentBoxId);

			db().deleteFrom(Tables.USER_BOX_PREFS)
					.where(Tables.USER_BOX_PREFS.USER_ID.eq(user.getId()).and(
							Tables.USER_BOX_PREFS.BOX_ID.eq(boxId)))
					.execute();

			rearangePreferred(user, parentBoxId);
		}
	}

	public void reorderPreferred(User user, List<Integer> orderedPreferredBoxIds, int parentBoxId)
	{
		synchronized (boxOrderSaveLock)
		{
			// Existing entries are joined to BOXES, so entries whose box row no longer exists drop
			// out.
			List<Integer> origBoxIds =
					db().select(Tables.USER_BOX_PREFS.BOX_ID)
							.from(Tables.USER_BOX_PREFS)
							.innerJoin(Tables.BOXES).on(Tables.USER_BOX_PREFS.BOX_ID.eq(Tables.BOXES.ID))
							.where(Tables.USER_BOX_PREFS.USER_ID.eq(user.getId())
									.and(Tables.USER_BOX_PREFS.PARENT_BOX_ID.eq(parentBoxId)))
							.orderBy(Tables.USER_BOX_PREFS.ORDER).fetchInto(Integer.class);

			// When fewer ids are supplied than exist, the others keep their relative order at the
			// end; remove takes an Integer, so it removes the value, not an index. For example,
			// existing [5, 8, 9] with [9] given becomes [9, 5, 8]. The caller's list is modified,
			// so it must be mutable.
			if (origBoxIds.size() > orderedPreferredBoxIds.size())
			{
				// sestaveni final nove order, aby se zachovaly i neorderovane boxy na konci

				for (Integer boxId : orderedPreferredBoxIds)
				{
					origBoxIds.remove(boxId);
				}

				orderedPreferredBoxIds.addAll(origBoxIds);
			}

			// All of the user's entries under the parent are deleted and re-added one by one, so
			// the orders run 1, 2, 3 in list order.
			db().deleteFrom(Tables.USER_BOX_PREFS)
					.where(Tables.USER_BOX_PREFS.USER_ID.eq(user.getId())
							.and(Tables.USER_BOX_PREFS.PARENT_BOX_ID.eq(parentBoxId)))
					.execute();

			for (int boxId : orderedPreferredBoxIds)
			{
				// An id that fails the parent check or the insert is logged and skipped; the rest
				// are still added.
				try
				{
					addPreferred(user, boxId, parentBoxId);
				} catch (Exception e)
				{
					log.debug("Trying to prefer boxId=" + boxId + " Throws exception: " + e.getMessage());
				}

			}
		}
	}

	private void rearangePreferred(Box parentBox)
	{
		// Compacts the order of every user who has entries under this parent.
		db().selectDistinct(Tables.USER_BOX_PREFS.USER_ID).from(Tables.USER_BOX_PREFS)
				.where(Tables.USER_BOX_PREFS.PARENT_BOX_ID.eq(parentBox.getId()))
				.fetchInto(Integer.class)
				.forEach(userId -> rearangePreferred(userService.getReadOnly(userId), parentBox.getId()));

	}

	private void rearangePreferred(User user, Integer parentBoxId)
	{
		synchronized (boxOrderSaveLock)
		{
			List<UserBoxPref> prefs = getPreferreds(user, parentBoxId);
			// Lowers each order that exceeds its position so gaps close without changing the
			// sequence. For example, orders 2, 5, 6 become 1, 2, 3; orders are only ever lowered.
			int last = 0;
			for (UserBoxPref p : prefs)
			{
				if (p.getOrder() > ++last)
				{
					p.setOrder(last);
					savePreferred(p);
				}
			}
		}
	}

	private void checkParentBoxIdIsParent(int boxId, int parentBoxId)
	{
		// The box must exist; comparing the int with the Integer parent unboxes it, so a box with
		// a null parent fails here.
		Box box = get(boxId);
		if (parentBoxId != box.getParentId())
		{
			throw new IllegalArgumentException("It's not possible to add preferred box to other than its parent box.");
		}
	}

	//endregion

	private static final Object boxOrderSaveLock = new Object();

	public Integer getRootBoxId()
	{
		// The root is the SAFEBOX_GROUP row with no parent; jOOQ's fetchOne throws if several
		// exist. The result is cached only once a row is found.
		if (rootBoxId == null)
		{
			BoxesRecord rootBoxRec =
					db().selectFrom(Tables.BOXES)
							.where(
									Tables.BOXES.PARENT_ID.isNull(),
									Tables.BOXES.TYPE.eq(BoxType.SAFEBOX_GROUP)
							)
			.fetchOne();
			if (rootBoxRec != null)
				rootBoxId = rootBoxRec.getId();
		}
		return rootBoxId;
	}

	public boolean isRootBoxId(Integer boxId)
	{
		// Zero is also treated as the root, matching saveSafeBox, which turns a zero parent into
		// the root id.
		return ValueUtil.isZero(boxId) || ValueUtil.isEqual(boxId, getRootBoxId());
	}

	private boolean isWhiteBoxesRootId(Integer boxId)
	{
		return ValueUtil.isEqual(boxId, WHITEBOXES_ROOT_ID);
	}

	public Box getRootSafeBox()
	{
		// Builds a fresh in-memory group with a localized name and the real root id; no row is
		// read.
		ResourceBundle messages = bundleProvider.getBundle();
		SafeBox box = new SafeBox(
				Localized._T(messages, "m:root.group"),
				"", "",
				null, null, false, null,
				BoxType.SAFEBOX_GROUP
		);
		box.setId(getRootBoxId());
		return box;
	}

	public Box getWhiteBoxesRoot() {
		// Fresh in-memory group with the sentinel id and a localized name.
		ResourceBundle messages = bundleProvider.getBundle();
		SafeBox box = new SafeBox(
				Localized._T(messages, "m:whiteboxes.root"),
				"", "",
				null, null, false, null,
				BoxType.SAFEBOX_GROUP
		);
		box.setId(WHITEBOXES_ROOT_ID);
		return box;
	}

	/**
	 * Previews the action "user delete" - lists safeboxes with keys of the specified users
	 * which would be left without keys or read permissions of other users.
	 *
	 * @param users id of users who will be deleted
	 */
	public List<ActionPreviewData> getDeletePreview(Collection<Integer> users)
	{
		// Two aliases of each table let the correlated subqueries count other rows of the same
		// box.
		BoxKeys bk1 = Tables.BOX_KEYS.as("bk1");
		BoxKeys bk2 = Tables.BOX_KEYS.as("bk2");
		Boxes b1 = Tables.BOXES.as("b1");
		Boxes b2 = Tables.BOXES.as("b2");

		// Correlated counts per box: records under it, key rows held by users outside the list,
		// and READ ACLs of users outside the list.
		Field<Integer> accounts = DSL.selectCount()
				.from(b2)
				.where(b2.PARENT_ID.equal(bk1.BOX_ID))
				.asField("accounts");
		Field<Integer> boxKeys = DSL.selectCount()
				.from(bk2)
				.where(bk2.BOX_ID.equal(b1.ID), bk2.USER_ID.notIn(users))
				.asField("boxKeys");
		Field<Integer> boxRights = DSL.selectCount()
				.from(Tables.ACLS)
				.where(Tables.ACLS.BOX_ID.equal(b1.ID), Tables.ACLS.USER_ID.notIn(users), hasPerm(Permissions.READ))
				.asField("boxPerms");

		// Only safe boxes where a listed user holds a key are considered. A box is kept when
		// either no other user keeps a key or no other user can read it. The inner join with
		// DOMAINS drops boxes without a domain.
		return db().select(accounts, boxKeys, boxRights)
				.select(b1.fields())
				.select(Tables.DOMAINS.NAME)
				.select(Tables.USERS.fields())
				.from(bk1)
				// join boxes
				.join(b1).on(b1.ID.eq(bk1.BOX_ID))
				.join(Tables.USERS).on(b1.OWNER_USER_ID.eq(Tables.USERS.ID))
				.join(Tables.DOMAINS).on(b1.DOMAIN_ID.eq(Tables.DOMAINS.ID))
				.where(b1.TYPE.eq(BoxType.SAFEBOX),
						bk1.USER_ID.in(users))
				.groupBy(bk1.BOX_ID)
				.having(boxKeys.eq(0).or(boxRights.eq(0)))
				.fetch().map(rec -> {
					// The first selected column is the record count, passed as the preview's
					// number alongside the owner's reduced full name and the domain name.
					Box box = rec.into(b1).into(Box.class);
					User owner = rec.into(Tables.USERS).into(User.class);
					fixSystemOwnerUsername(owner);
					
					String domainName = rec.get(Tables.DOMAINS.NAME);
					return new ActionPreviewData(
							box,
							domainName,
							userService.makeFullName(owner, UserUtil.FullNameVariant.REDUCED),
							rec.getValue(0, Integer.class));
				});
	}

	/**
	 * Safe boxes without a single key row; built once and shared by the cleanup queries.
	 */
	private static final Condition SAFEBOXES_WITHOUT_KEYS_COND = DSL.notExists(
			DSL.selectOne()
					.from(Tables.BOX_KEYS)
					.where(Tables.BOX_KEYS.BOX_ID.eq(Tables.BOXES.ID))
	).and(Tables.BOXES.TYPE.eq(BoxType.SAFEBOX));

	private static final Condition WHITEBOXES_WITHOUT_KEYS_COND = DSL.notExists(
			DSL.selectOne()
					.from(Tables.BOX_KEYS)
					.where(Tables.BOX_KEYS.BOX_ID.eq(Tables.BOXES.ID))
	).and(Tables.BOXES.TYPE.eq(BoxType.WHITEBOX));

	/**
	 * Deletes safeboxes without keys, empty private Safe Box Groups without any ACL
	 * and White Envelopes without keys.
	 */
	public void deleteOrphanedBoxes() {
		// Safe boxes first, then empty private groups, then white envelopes.
		deleteSafeboxesWithoutKeys();
		deleteEmptyGroupsWithoutAcl();

		deleteWhiteboxesWithoutKeys();
	}

	private void deleteSafeboxesWithoutKeys() {
		// Only id, type, name, parent and external-application id are loaded; each such box is
		// hard-deleted through destroy and audited individually.
		db().select(Tables.BOXES.ID, Tables.BOXES.TYPE, Tables.BOXES.NAME, Tables.BOXES.PARENT_ID, Tables.BOXES.EXT_APP_ID)
				.from(Tables.BOXES)
				.where(SAFEBOXES_WITHOUT_KEYS_COND)
				.fetchInto(Box.class)
				.forEach(box -> {
					log.debug("deleting {} '{}'", box.getType(), box.getName());
					destroy(box);
					auditService.audit(AuditEventSafe.SAFEBOX_AUTOMATICALLY_TRASHED_NO_KEYS_LEFT, box);
				});
	}

	// delete all (empty) Private Safe Box Group without any ACL (created by GUI yet with no keys for other users)
	private void deleteEmptyGroupsWithoutAcl() {
		// Private groups with no ACL row at all, found by the anti join; a group is destroyed only
		// if it has no child rows, deleted ones included.
		DbUtils.forEach(db()
				.select(Tables.BOXES.ID, Tables.BOXES.TYPE, Tables.BOXES.NAME)
				.from(Tables.BOXES)
				.leftAntiJoin(Tables.ACLS).on(Tables.BOXES.ID.eq(Tables.ACLS.BOX_ID))
				.where(Tables.BOXES.TYPE.eq(BoxType.SAFEBOX_GROUP),
						Tables.BOXES.PRIVATE_BOX.isTrue()),
				rec -> {
					if (db().selectCount().from(Tables.BOXES).where(Tables.BOXES.PARENT_ID.eq(rec.value1())).fetchOne().value1().equals(0)) {
						log.debug("deleting {} '{}'", rec.value2(), rec.value3());
						destroy(rec.value1());
					}
		});
	}

	public int countWhiteboxesWithoutOwnerKeys(Integer domainId) {
		// A white envelope counts when its owner has no key row for it; the join keeps only owners
		// not flagged deleted.
		Condition WHITEBOXES_WITHOUT_OWNER_KEY_COND = DSL.notExists(
			DSL.select(Tables.BOX_KEYS.BOX_ID)
				.from(Tables.BOX_KEYS)
				.where(
					Tables.BOX_KEYS.BOX_ID.eq(Tables.BOXES.ID)
						.and(Tables.BOX_KEYS.USER_ID.eq(Tables.BOXES.OWNER_USER_ID))
				)
		);

		// At debug level each matching envelope is logged before counting.
		if (log.isDebugEnabled()) {
			DbUtils.forEach(db().select(Tables.BOXES.fields()).from(Tables.BOXES)
					.join(Tables.USERS).on(Tables.BOXES.OWNER_USER_ID.eq(Tables.USERS.ID))
					.where(Tables.BOXES.DOMAIN_ID.eq(domainId)
							.and(Tables.BOXES.TYPE.eq(BoxType.WHITEBOX))
							.and(Tables.USERS.DELETED.ne(true))
							.and(WHITEBOXES_WITHOUT_OWNER_KEY_COND)),
					rec -> {
						Box box = rec.into(Box.class);
						log.debug("white envelope without owner key: " + box);
					});
		}

		return db().fetchCount(
			DSL.select(Tables.BOXES.ID)
				.from(Tables.BOXES)
				.join(Tables.USERS)
				 .on(Tables.BOXES.OWNER_USER_ID.eq(Tables.USERS.ID))
				.where(
					Tables.BOXES.DOMAIN_ID.eq(domainId)
						.and(Tables.BOXES.TYPE.eq(BoxType.WHITEBOX))
							.and(Tables.USERS.DELETED.ne(true))
						.and(WHITEBOXES_WITHOUT_OWNER_KEY_COND)
				)
		);
	}

	void deleteWhiteboxesWithoutKeys() {
		// Envelopes without any key row are removed as automatic deletions, which selects the
		// automatic audit event. A failure is logged and not rethrown, so the other cleanup steps
		// are unaffected.
		List<Integer> toDeleteIds = db().select(Tables.BOXES.ID)
				.from(Tables.BOXES)
				.where(WHITEBOXES_WITHOUT_KEYS_COND)
				.fetchInto(Integer.class);

		try {
			// there is no point to call box delete permission check here
			destroyWhiteBoxes(toDeleteIds, false).forEach(envelope -> {
				log.info("White Envelope '{}' deleted (no users have keys)", envelope.getName());
			});
		} catch (AppException e) {
			log.error("Deleting of White Envelopes with no keys FAILED", e);
		}
	}

	/**
	 * Explicitly delete {@code whiteEnvelopeIds}
	 *
	 * @param whiteEnvelopeIds list of White Envelopes to destroy
	 * @return list of deleted White Envelopes
	 * @throws AppException
	 */
	public Collection<Box> destroyWhiteBoxes(Collection<Integer> whiteEnvelopeIds)
			throws AppException {
		// Explicit deletion, audited with the explicit audit event.
		return destroyWhiteBoxes(whiteEnvelopeIds, true);
	}

	private Collection<Box> destroyWhiteBoxes(final Collection<Integer> whiteEnvelopeIds, boolean explicit) throws AppException {
		// Collects the deleted envelopes inside the transaction; an exception for any id stops the
		// loop and propagates out of transaction.
		final Collection<Box> deletedEnvelopes = new ArrayList<>(whiteEnvelopeIds.size());

		this.transaction(new Transaction.ThrowingTask() {
			@Override
			public void run() throws AppException {

				for (Integer envelopeId : whiteEnvelopeIds) {
					Box origEnvelope = deleteWhiteBox(envelopeId);

					//vynuluju priznak bileho cloveka s bilou obalkou zmizele
					db().update(Tables.USERS).set(Tables.USERS.WHITE_USER, false).where(Tables.USERS.ID.eq(origEnvelope.getOwnerUserId())).execute();

					notifyAndAuditDeletedEnvelope(origEnvelope, explicit);

					deletedEnvelopes.add(origEnvelope);
				}
			}

			private Box deleteWhiteBox(int envelopeId) {
				// Fails for a missing or already deleted row and for any box that is not a white
				// envelope.
				Box origEnvelope = loadRecord(envelopeId); // envelope

				if (origEnvelope.getType() != BoxType.WHITEBOX) {
					throw new IllegalStateException("Box with id=" + envelopeId + " is not White Envelope!");
				}

				// Records under the envelope are hard-deleted with it, first, so that they are counted
				// before the cascade of bparent_fkey takes them; the record and external-file license
				// counts are adjusted.
				int deletedRecords = db().delete(Tables.BOXES)
						.where(Tables.BOXES.PARENT_ID.eq(origEnvelope.getId()))
						.execute();
				if (deletedRecords > 0) {
					boxLicenseService.updateNumberOfRecords(-deletedRecords);
					boxLicenseService.invalidateNumberOfExternalFiles();
				}

				int deletedEnvCount = db().delete(Tables.BOXES)
						.where(Tables.BOXES.ID.eq(envelopeId)
								.and(Tables.BOXES.TYPE.eq(BoxType.WHITEBOX)))
						.execute();

				// The type guard in the delete makes a count other than one an inconsistency.
				if (deletedEnvCount != 1) {
					throw new IllegalStateException("White envelope id=" + envelopeId + " was not deleted!");
				}

				return origEnvelope;
			}
		});

		// Domain status and the safebox license count are updated only after the transaction
		// returned normally.
		updateWhiteBoxesStatus(deletedEnvelopes);
		if (!deletedEnvelopes.isEmpty()) {
			boxLicenseService.updateNumberOfSafeboxes(-deletedEnvelopes.size());
		}

		return deletedEnvelopes;
	}

	/**
	 * Updates white boxes status across affected domains
	 *
	 * @param boxes
	 */
	private void updateWhiteBoxesStatus(Collection<Box> boxes) {
		// Each affected domain is updated once even when several envelopes share it; an unknown
		// domain id is logged and skipped.
		Set<Integer> domainsToUpdate = new HashSet<>();
		boxes.forEach(box -> domainsToUpdate.add(box.getDomainId()));

		domainsToUpdate.stream().forEach(domainId -> {
			ReadOnlyDomain domain = domainService.get(domainId);
			if (domain != null) {
				userService.updateWhiteBoxesStatus(domain);
			} else {
				log.error("Invalid domaind Id "+domainId+" detected while updating whiteboxes status!");
			}
		});
	}


	protected void notifyAndAuditDeletedEnvelope(Box envelope, boolean explicite) {
		User owner;
		// An envelope without an owner, or whose owner cannot be found, is audited by its name and
		// nobody is notified.
		if (envelope.getOwnerUserId() != null) {
			owner = userService.get(envelope.getOwnerUserId());
		} else {
			owner = null;
		}
		AuditEventSafe auditEvent;
		if (explicite) {
			auditEvent = AuditEventSafe.WHITE_ENVELOPE_DELETED;
		} else {
			auditEvent = AuditEventSafe.WHITE_ENVELOPE_AUTOMATICALLY_DELETED_NO_KEYS_LEFT;
		}

		// With a known owner, the owner is notified and the audit names the owner with the domain.
		if (owner != null) {
			notificationService.notifyWhiteBoxDeleted(owner);
			auditService.audit(auditEvent,
					userService.makeFullNameWithDomain(owner, UserUtil.FullNameVariant.REDUCED));
		} else {
			auditService.audit(auditEvent, envelope.getName());
		}
	}

	void createRootBox(User systemUser) throws DuplicateBoxException, LicenseException
	{
		// The root group belongs to the system domain and system user; it is saved without license
		// checks and its id is cached at once.
		SafeBox root = new SafeBox(ROOT_BOX_NAME,
				null, null,
				domainService.getReadOnly(domainService.getSystemDomainId()), systemUser,
				false);
		root.setType(BoxType.SAFEBOX_GROUP);
		save(root, false);

		rootBoxId = root.getId();
	}


	/**
	 * Boxes of the same type are ordered private first, then by the locale's collator on the name;
	 * different types go through compareTypes. For example, a private "Zeta" comes before a shared
	 * "Alpha".
	 */
	final static class BoxDataComparator implements Comparator<SafeBoxData>
	{
		private final Collator col;

		private BoxDataComparator(Locale locale)
		{
			this.col = Collator.getInstance(locale);
		}

		static BoxDataComparator forLocale(Locale locale)
		{
			return new BoxDataComparator(locale);
		}

		@Override
		public int compare(SafeBoxData o1, SafeBoxData o2)
		{
			int result;
			if (o1.getType() == o2.getType())
			{
				boolean priv1 = o1.isPrivateBox();
				boolean priv2 = o2.isPrivateBox();
				if (priv1 == priv2)
					result = col.compare(o1.getName(), o2.getName());
				else
					result = priv1 ? -1 : 1;
			} else
			{
				result = compareTypes(o1.getType(), o2.getType());
			}
			return result;
		}
	}

	/**
	 * Two different box types: a group comes first, any other two in the enum's order.
	 */
	private static int compareTypes(BoxType type1, BoxType type2)
	{
		// A group always sorts first; two other types follow the enum's declaration order.
		if (type1 == BoxType.SAFEBOX_GROUP)
			return -1;
		if (type2 == BoxType.SAFEBOX_GROUP)
			return 1;
		return type1.compareTo(type2);
	}

	/**
	 * Compares boxes according to their order if specified. Otherwise according to private access and name.
	 */
	static final class BoxComparator implements Comparator<Box>
	{
		private final Collator col;

		private BoxComparator(Locale locale)
		{
			this.col = Collator.getInstance(locale);
		}

		static BoxComparator forLocale(Locale locale)
		{
			return new BoxComparator(locale);
		}

		@Override
		public int compare(Box o1, Box o2)
		{
			int orderResult = compareOrder(o1.getOrder(), o2.getOrder());
			if (orderResult != 0)
			{
				return orderResult;
			}

			int result;
			if (o1.getType() == o2.getType())
			{
				boolean priv1 = ValueUtil.isTrue(o1.getPrivateBox());
				boolean priv2 = ValueUtil.isTrue(o2.getPrivateBox());
				if (priv1 == priv2)
					result = col.compare(o1.getName(), o2.getName());
				else
					result = priv1 ? -1 : 1;
			} else
			{
				result = compareTypes(o1.getType(), o2.getType());
			}

			return result;
		}

		private int compareOrder(Integer prefOrder1, Integer prefOrder2)
		{
			// Two different orders compare numerically; a box with an order precedes one without.
			// For example, orders 2 and null give -1, while equal or missing orders give 0 and
			// leave the decision to the other criteria.
			if (prefOrder1 != null && prefOrder2 != null)
			{
				if (prefOrder1 > prefOrder2)
				{
					return 1;
				} else if (prefOrder1 < prefOrder2)
				{
					return -1;
				}
			}

			// sortiraji se prioritne boxy co maji order a pak az zbyle
			if (prefOrder1 != null && prefOrder2 == null)
			{
				return -1;
			}

			if (prefOrder1 == null && prefOrder2 != null)
			{
				return 1;
			}

			return 0;
		}
	}

	public int countChildBoxes(Integer id)
	{
		// Counts every direct child regardless of type or deleted flag.
		return db().fetchCount(
				DSL.select(Tables.BOXES.ID).from(Tables.BOXES).where(
				Tables.BOXES.PARENT_ID.eq(id)));
	}

	public Integer countSafeboxRecords(Box safebox) {
		// Only safe boxes have a record count; other types get null.
		if (safebox.getType() != BoxType.SAFEBOX) {
			return null;
		}

		return db().fetchCount(DSL.select(Tables.BOXES.ID).from(Tables.BOXES)
				.where(Tables.BOXES.PARENT_ID.eq(safebox.getId()).and(Tables.BOXES.DELETED.isFalse())));
	}

	/**
	 * returns domainProperties setting if forcing in domainProperties, otherwise global setting
	 * domainProperty is set by taking effective domain (taken for given box)
	 *
	 * @param box
	 */
	public SafeBoxDeleteMode getSafeBoxDeleteMode(Box box) {
		// A domain that sets the override flag forces its own mode; otherwise the configuration
		// decides, falling back to UNRESTRICTED.
		ReadOnlyDomain domain = domainService.getReadOnly(box.getDomainId());
		if (domain!=null)
		{
			DomainProperties domainProperties = domain.getDomainProperties();
			if (ValueUtil.isTrue(domainProperties.getSafeBoxDeleteModeOverride()))
				//forcing on domain
				return domainProperties.getSafeBoxDeleteMode();
		}

		return config.getEnum("safeBoxDeleteMode", SafeBoxDeleteMode.UNRESTRICTED);
	}

	public boolean hasExternalFiles(Box box) {
		// The root is rejected because its children span domains.
		if (isRootBoxId(box.getId()))
			throw new IllegalStateException("Method hasExternalFiles is not applicable for the Root SafeBoxGroup");

		switch (box.getType())
		{
			case SAFEBOX:
			case WHITEBOX:
				return hasExternalFiles(box.getId());
			case SAFEBOX_GROUP:
				// A group checks each child id and stops at the first one holding an external
				// file; its deleted children are checked too.
				for (Integer boxId : childBoxIds(box))
				{
					if (hasExternalFiles(boxId))
						return true;
				}
				return false;
			default:
				throw new IllegalStateException("Method hasExternalFiles is not applicable for box type " + box.getType());
		}
	}

	private Collection<Integer> childBoxIds(Box parent)
	{
		return db().select(Tables.BOXES.ID).from(Tables.BOXES)
				.where(Tables.BOXES.PARENT_ID.eq(parent.getId()))
				.fetchInto(Integer.class);
	}

	/**
	 * Looks for one non-deleted record under the box whose ACCOUNTS row uses the external-file
	 * template; BOXES and ACCOUNTS are joined through their foreign key.
	 */
	private boolean hasExternalFiles(Integer safeBoxId) {
		return db().select(Tables.BOXES.PARENT_ID, Tables.ACCOUNTS.TEMPLATE)
				.from(Tables.BOXES)
				.join(Tables.ACCOUNTS).onKey()
				.where(Tables.BOXES.PARENT_ID.eq(safeBoxId)
						.and(Tables.BOXES.DELETED.ne(true))
						.and(Tables.ACCOUNTS.TEMPLATE.eq("external-file")))
				.limit(1)
				.fetchOne() != null;
	}

	/**
	 * Returns null for records, true for a safe manager, and otherwise whether the domain allows
	 * all users to create tags.
	 */
	public Boolean canCreateRecordTags(Box box, User cu) {
		// No box
		if(box.getType() == BoxType.ACCOUNT) {
			return null;
		}

		// Safe admin
		if(SwbRole.isSafeManager(cu)) {
			return true;
		}

		// By domain preferences
		Integer domainId;
		// The root has no domain, so the user's domain is used for it.
		if(isRootBoxId(box.getId())) {
			domainId = cu.getDomain();
		} else {
			domainId = box.getDomainId();
		}

		return domainService.getAllowCreateTagsFromRecord(domainId) == AllowCreateTagsFromRecord.BY_ALL_USERS;
	}

	/**
	 * Retrieves password settings for given box
	 *
	 * @param safeBox Box record or group as a base for retrieving parents settings
	 * @param currentUser Current user for retrieving password settings of all levels up to the global settings
	 * @return {@link PasswordSettings} password settigns
	 */
	public PasswordSettings getPasswordSettings(Box safeBox, User currentUser)
	{
		// Pattern and preset are resolved by separate walks up the tree; the pattern walk yields
		// null where it meets a preset first, and the preset walk yields null where it meets a
		// pattern first.
		PasswordSettings ret = new PasswordSettings();
		ret.setPasswordPattern(getPasswordPattern(safeBox,currentUser));
		ret.setPasswordPreset(getPasswordPresetId(safeBox,currentUser));
		return ret;
	}

	/**
	 * Hands the box and then each of its parents to the processor. The walk ends when the
	 * processor returns false, after the box that has no parent, or when a box is not found.
	 */
	public void runFromBranchToRoot(EntityProcessor<Box> processor, Integer fromBoxId)
	{
		Box box = get(fromBoxId);
		while (box != null && processor.process(box) && box.getParentId() != null)
			box = get(box.getParentId());
	}

	/**
	 * The pattern the box's parent hands down: the parent's own or inherited pattern, or the global
	 * one when the parent id is not a valid id; null when a preset applies.
	 */
	public String getParentPasswordPattern(Box safeBox, User currentUser)
	{
		return getPasswordPattern(safeBox.getParentId(), currentUser);
	}
}
