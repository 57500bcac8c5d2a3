/*
 * Manages the rows of the BOXES table and the per-user encrypted keys in BOX_KEYS. Those rows
 * include safe box groups, safe boxes, whiteboxes and the account rows stored beneath them.
 * Creation, moving, soft deletion and restoring run inside transactions, keep the search index in
 * step through IndexService, and adjust ACLs through PermissionService. Listing queries inner-join
 * ACLS, so a user sees only boxes with a matching ACL row. The one piece of mutable state is the
 * cached root group id: createRootBox sets it, or getRootBoxId loads it on first use, and most
 * parent, path and deletion checks depend on it.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.BoxKey;
import cz.drabevex.passwords.core.BoxKey.KeyType;
import cz.drabevex.passwords.core.BoxKeyRepository;
import cz.drabevex.passwords.core.ex.InvalidWhiteBoxKeyException;
import cz.drabevex.passwords.core.ex.MissingWhiteBoxException;
import cz.drabevex.passwords.core.ex.WhiteBoxNotOpenedException;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.api.ResourceBundleProvider;
import cz.drabevex.securewinbox.beans.ActionPreviewData;
import cz.drabevex.securewinbox.beans.PathData;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.beans.UserRights;
import cz.drabevex.securewinbox.db.DbUtils;
import cz.drabevex.securewinbox.db.DbUtils.Conditions;
import cz.drabevex.securewinbox.db.QueryUtilsKt;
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
import cz.drabevex.securewinbox.db.schema.tables.records.BoxKeysRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxesRecord;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.RecordNotFoundException;
import cz.drabevex.securewinbox.ex.ResourceNotAvailableException;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.utils.DateUtil;
import cz.drabevex.securewinbox.utils.SafeUtil;

import java.sql.Timestamp;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.jooq.Condition;
import org.jooq.Configuration;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Record2;
import org.jooq.ResultQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static cz.drabevex.libs.util.Localized._T;
import static cz.drabevex.libs.util.ValueUtil.isBlank;
import static cz.drabevex.libs.util.ValueUtil.isEqual;
import static cz.drabevex.libs.util.ValueUtil.isFalse;
import static cz.drabevex.libs.util.ValueUtil.isNotEqual;
import static cz.drabevex.libs.util.ValueUtil.isNotTrue;
import static cz.drabevex.libs.util.ValueUtil.isNotZero;
import static cz.drabevex.libs.util.ValueUtil.isTrue;
import static cz.drabevex.libs.util.ValueUtil.isValidID;
import static cz.drabevex.libs.util.ValueUtil.isZero;
import static cz.drabevex.securewinbox.db.QueryUtilsKt.hasAnyPerm;
import static cz.drabevex.securewinbox.db.QueryUtilsKt.hasPerm;
import static cz.drabevex.securewinbox.db.schema.Tables.ACLS;
import static cz.drabevex.securewinbox.db.schema.Tables.BOXES;
import static cz.drabevex.securewinbox.db.schema.Tables.BOX_KEYS;
import static cz.drabevex.securewinbox.db.schema.Tables.USERS;
import static org.jooq.impl.DSL.exists;
import static org.jooq.impl.DSL.not;
import static org.jooq.impl.DSL.select;
import static org.jooq.impl.DSL.selectCount;
import static org.jooq.impl.DSL.selectOne;

/**
 * Acts as the BoxKeyRepository that the injected PasswordManager works against, with Integer ids
 * and User as the user type. It combines that key storage with box CRUD, listing, whitebox key
 * housekeeping and the queries that find shares still waiting for keys.
 */
public class BoxService extends ServiceBase implements BoxKeyRepository<Integer, Integer, User> {

    private static final Logger log = LoggerFactory.getLogger(BoxService.class);

    /**
     * Stored as the name of the real root group row created by createRootBox; getRootSafeBox shows
     * a localized name instead, so this constant does not reach the user through get().
     */
    public static final String ROOT_BOX_NAME = "__ROOT__GROUP__";
    /**
     * Virtual id with no BOXES row behind it; get() maps it to the group object built by
     * getWhiteBoxesRoot rather than querying the database.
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
    private IndexService indexService;
    @Resource
    private AccountService accountService;
    @Resource
    private PasswordManager<Integer, Integer, User> passwordManager;

    /**
     * Cached id of the root group. It stays null until getRootBoxId finds the row or createRootBox
     * stores a new one, and nothing in this class clears it again.
     */
    private Integer rootBoxId;

    /**
     * Column list for updates in save(): every BOXES column except DOMAIN_ID and CREATED is
     * written, so an update keeps the domain and creation time set at insert even when the passed
     * Box carries other values.
     */
    private static final Field<?>[] allExceptDomainAndCreatedId = DbUtils.fieldsExcept(Tables.BOXES, Tables.BOXES.DOMAIN_ID, Tables.BOXES.CREATED);
    /**
     * Matches SAFEBOX rows that have no BOX_KEYS row at all; deleteOrphanedBoxes uses it to pick
     * the boxes to destroy.
     */
    private static final Condition BOXES_WITHOUT_KEYS_COND;

    static {
        // The condition depends on no runtime values, so it is built once when the class loads. It
        // uses a correlated NOT EXISTS on BOX_KEYS.BOX_ID = BOXES.ID.
        BOXES_WITHOUT_KEYS_COND =
            not(exists(
                selectOne().from(Tables.BOX_KEYS)
                    .where(Tables.BOX_KEYS.BOX_ID.eq(Tables.BOXES.ID)))
            ).and(Tables.BOXES.TYPE.eq(BoxType.SAFEBOX));
    }
    
    /**
     * The jOOQ Configuration is handed to ServiceBase, which supplies db() and transaction() to
     * every method here.
     */
    public BoxService(Configuration configuration) {
        super(configuration);
    }

    /**
     * Rebuilds index entries in two passes. The first covers non-deleted SAFEGROUP rows. The
     * second covers non-deleted SAFEBOX rows whose parent group is also not deleted, so boxes
     * inside a deleted group are skipped. Both passes pass false as the flag that save() passes as
     * !isNew, so each box is indexed as if newly inserted.
     */
    public void reindexBoxes() {
        Boxes sg = Tables.BOXES.as("sg");
        ResultQuery<Record> groupQuery = db().select(sg.fields()).from(sg).where(sg.TYPE.eq(BoxType.SAFEGROUP), sg.DELETED.isFalse());
        DbUtils.forEach(groupQuery, box -> indexService.indexSafeBox(box, false), Box.class);

        Boxes sb = Tables.BOXES.as("sb");
        // The alias sg from the first query is reused here as the join target, which lets the
        // parent's DELETED flag be tested in the same statement.
        ResultQuery<Record> boxQuery = db().select(sb.fields()).from(sb).join(sg).on(sb.PARENT_ID.eq(sg.ID))
            .where(sb.TYPE.eq(BoxType.SAFEBOX), sb.DELETED.isFalse(), sg.DELETED.isFalse());
        DbUtils.forEach(boxQuery, box -> indexService.indexSafeBox(box, false), Box.class);
    }

    /**
     * Resolves the key type from the box type and the caller. A whitebox read by its owner yields
     * ENCRYPTED_WHITEBOX_KEY. A whitebox read by another user while the owner's whitebox is not
     * opened yields ENCRYPTED_WHITEBOX_KEY_SHARE. Any other box yields ENCRYPTED_SAFEBOX_KEY. The
     * stored row for (boxId, user) is then wrapped, and null is returned when that user has no
     * row. An unknown box id throws RecordNotFoundException.
     */
    @Override
    public BoxKey<Integer, User> getBoxKey(Integer boxId, User user) throws WhiteBoxNotOpenedException, InvalidWhiteBoxKeyException {
        Box box = get(boxId);
        if (box == null) {
            throw new RecordNotFoundException(boxId, "SafeBox");
        }
        KeyType type;
        if (box.getType() == BoxType.WHITEBOX) {
            User owner = userService.get(box.getOwnerUserId());
            boolean sameUser = userService.sameUser(owner, user);
            // Example: owner A, caller B, and A's whitebox already opened. The condition is false,
            // so the key comes from userService.getUnlockedWhiteBoxKey and BOX_KEYS is never read
            // for B.
            if(sameUser || !userService.isWhiteBoxOpened(owner)) {
                type = sameUser ? KeyType.ENCRYPTED_WHITEBOX_KEY : KeyType.ENCRYPTED_WHITEBOX_KEY_SHARE;
            } else {
                return userService.getUnlockedWhiteBoxKey(owner, user);
            }
        } else {
            type = KeyType.ENCRYPTED_SAFEBOX_KEY;
        }
        BoxKeysRecord rec = getBoxKeysRecord(boxId, user.getId());
        BoxKey<Integer, User> ret;
        if (rec != null) {
            ret = new BoxKey<>(boxId, user, rec.getKey(), type);
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Looks up the single key row for the pair, or null. fetchOne raises a jOOQ error if more than
     * one row matches, and saveBoxKey reuses an existing row so that at most one exists per pair.
     */
    private BoxKeysRecord getBoxKeysRecord(Integer boxId, Integer userId) {
        return db().selectFrom(Tables.BOX_KEYS)
            .where(Tables.BOX_KEYS.BOX_ID.eq(boxId), Tables.BOX_KEYS.USER_ID.eq(userId)).fetchOne();
    }

    /**
     * True when any user holds a key row for the box, whatever the key column contains.
     */
    @Override
    public boolean hasAnyBoxKey(Integer boxId) {
        return db().fetchCount(selectOne().from(Tables.BOX_KEYS)
            .where(Tables.BOX_KEYS.BOX_ID.eq(boxId))) > 0;
    }

    /**
     * Removes only this user's key row for the box; other users' keys for the same box stay.
     */
    @Override
    public void deleteBoxKey(Integer boxId, User user) {
        db().delete(Tables.BOX_KEYS)
            .where(Tables.BOX_KEYS.BOX_ID.eq(boxId), Tables.BOX_KEYS.USER_ID.eq(user.getId()))
            .execute();
    }

    /**
     * Unpacks the BoxKey into ids and key text and delegates to the upsert overload, so both entry
     * points share one write path.
     */
    @Override
    public void saveBoxKey(BoxKey<Integer, User> boxKey) {
        Integer safeboxId = boxKey.getSafebox();
        Integer userId = boxKey.getUser().getId();
        String key = boxKey.getKey();
        saveBoxKey(safeboxId, userId, key);
    }

    /**
     * Upsert keyed by (box, user): an existing row is updated in place, otherwise a new record is
     * created. CREATED is overwritten on every call, so on an existing row it records the last
     * save rather than the first.
     */
    public void saveBoxKey(Integer safeboxId, Integer userId, String key) {
        BoxKeysRecord boxKey = getBoxKeysRecord(safeboxId, userId);
        if (boxKey == null) {
            boxKey = db().newRecord(Tables.BOX_KEYS);
        }
        boxKey.setBoxId(safeboxId);
        boxKey.setUserId(userId);
        boxKey.setKey(key);
        boxKey.setCreated(DateUtil.timestamp());
        boxKey.store();
    }

    /**
     * Account rows live in BOXES too, so the account id is looked up as a BOXES id and its
     * PARENT_ID, the containing safe box, is returned. The result is null when no row matches.
     */
    @Override
    public Integer getBoxByAccount(Integer accountId) {
        return db().selectFrom(Tables.BOXES).where(Tables.BOXES.ID.eq(accountId)).fetchOne(Tables.BOXES.PARENT_ID);
    }

    /**
     * Maps a password to the BOXES row it belongs to through PASSWORDS.BOX_ID, which gives the
     * account's box id. The result is null when the password does not exist.
     */
    public Integer getAccount(Integer passwordId) {
        return db().select(Tables.BOXES.ID).from(Tables.BOXES).join(Tables.PASSWORDS)
            .on(Tables.BOXES.ID.eq(Tables.PASSWORDS.BOX_ID))
            .where(Tables.PASSWORDS.ID.eq(passwordId))
            .fetchOneInto(Integer.class);
    }

    /**
     * Works together with the Box overload below to walk up the parent chain until a non-blank
     * pattern is found. Once the chain reaches an id that isValidID rejects, the user, domain or
     * config fallback is used. loadSafeBox throws if any box on the way is missing or counts as
     * deleted.
     */
    public String getPasswordPattern(Integer boxId) {
        if (isValidID(boxId)) {
            Box safeBox = loadSafeBox(boxId);
            return getPasswordPattern(safeBox);
        }
        return getGlobalPasswordPattern();
    }

    /**
     * Example: box 7 has a blank pattern and its parent group 3 has a pattern.
     * getPasswordPattern(box7) calls getPasswordPattern(3), which loads group 3 and returns its
     * pattern.
     */
    public String getPasswordPattern(Box safeBox) {
        String pattern = safeBox.getPasswordPattern();
        if (isBlank(pattern)) {
            return getPasswordPattern(safeBox.getParentId());
        }
        return pattern;
    }

    /**
     * Fallback order is the current user's "passwordPattern" property, then the user's domain
     * pattern, then the "passwordSafePattern" config value. Each later source is consulted only
     * when the earlier one is blank. The method requires a current user in UserContext.
     */
    private String getGlobalPasswordPattern() {
        User currentUser = UserContext.currentUser();
        String passwordPattern = userPropertiesService.getProperty(currentUser.getId(), "passwordPattern");
        if (isBlank(passwordPattern)) {
            ReadOnlyDomain domain = userService.getUserDomain(currentUser);
            passwordPattern = domain.getPasswordPattern();
        }

        if (isBlank(passwordPattern)) {
            passwordPattern = config.get("passwordSafePattern");
        }
        return passwordPattern;
    }

    /**
     * Removes every key row of the user across all box types, including whitebox keys and key
     * shares.
     */
    public void deleteSafeBoxKeys(Integer userId) {
        db().delete(Tables.BOX_KEYS)
            .where(Tables.BOX_KEYS.USER_ID.eq(userId))
            .execute();
    }

    /**
     * An id of zero marks a new box. The id is nulled so the database assigns one, both timestamps
     * are set, and the generated id is copied back into the caller's Box, which later steps such
     * as initPerms rely on. Updates refresh only MODIFIED and skip DOMAIN_ID and CREATED. Deleted
     * boxes and account rows are never indexed here.
     */
    public void save(Box box) {
        boolean isNew = isZero(box.getId());
        BoxesRecord boxRecord = db().newRecord(Tables.BOXES);
        boxRecord.from(box);
        Timestamp now = DateUtil.timestamp();
        if (isNew) {
            boxRecord.setId(null);
            boxRecord.setCreated(now);
            boxRecord.setModified(now);
            boxRecord.insert();
            box.setId(boxRecord.getId());
        } else {
            boxRecord.setModified(now);
            boxRecord.update(allExceptDomainAndCreatedId);
        }

        if (isNotTrue(box.getDeleted()) && box.getType() != BoxType.ACCOUNT) {
            // The second argument is true for updates and false for inserts, telling the index
            // service whether an entry may already exist.
            indexService.indexSafeBox(box, !isNew);
        }
    }

    /**
     * Sorts in place with a comparator built for the current request locale, so name order follows
     * that locale's collation.
     */
    private void sort(List<Box> safeBoxs) {
        Locale locale = localeProvider.getCurrentLocale();
        safeBoxs.sort(BoxComparator.forLocale(locale));
    }

    /**
     * Wraps hasDuplicateName and reports the conflict against the "name" field with the message
     * key m:safebox.duplicate.
     */
    private void checkDuplicateName(Box safeBox) throws AppValidationException {
        if (hasDuplicateName(safeBox)) {
            throw new AppValidationException("name", "m:safebox.duplicate", "duplicate safebox");
        }
    }

    /**
     * A name clashes with another non-deleted safe box or group under the same parent that has the
     * same private flag, compared case-insensitively. Private boxes clash only within the same
     * owner, shared boxes within the same domain. Example: private "Mail" of user 5 does not clash
     * with shared "mail" in the domain or with private "mail" of user 6.
     */
    public boolean hasDuplicateName(Box safeBox) {
        Conditions cond = Conditions.get(
            Tables.BOXES.DELETED.isFalse(),
            Tables.BOXES.NAME.equalIgnoreCase(safeBox.getName()),
            Tables.BOXES.PARENT_ID.eq(safeBox.getParentId()),
            Tables.BOXES.PRIVATE_BOX.eq(safeBox.getPrivateBox()),
            Tables.BOXES.TYPE.in(BoxType.SAFEBOX, BoxType.SAFEGROUP)
        );
        // An existing box is excluded from its own check, so saving an unchanged name does not
        // report a duplicate.
        if (isNotZero(safeBox.getId())) {
            cond.and(Tables.BOXES.ID.notEqual(safeBox.getId()));
        }
        if (isTrue(safeBox.getPrivateBox())) {
            cond.and(Tables.BOXES.OWNER_USER_ID.eq(safeBox.getOwnerUserId()));
        } else {
            cond.and(Tables.BOXES.DOMAIN_ID.eq(safeBox.getDomainId()));
        }
        return db().fetchCount(selectOne().from(Tables.BOXES).where(cond.build())) > 0;
    }

    /**
     * Returns at once when the box already sits in the destination. The destination type is
     * checked before any transaction starts, so that failure writes nothing. The actual move runs
     * in one transaction.
     */
    public void moveSafeBox(final Box safeBox, final Box destSafeBox, final AccessCode<User> accessCode) throws AppException {
        if (isEqual(safeBox.getParentId(), destSafeBox.getId())) {
            return;
        }
        if (destSafeBox.getType() != BoxType.SAFEBOX_GROUP) {
            throw new AppValidationException("Destination safe box " + destSafeBox.getId() + ":" + destSafeBox.getName() + " must be safe box group");
        }
        transaction(new Transaction.ThrowingTask() {
            @Override
            public void run() throws AppException {
                doMoveSafeBox(safeBox, destSafeBox, accessCode);
            }
        });

    }

    /**
     * Sets the new parent on the caller's Box before checking names. The passed object keeps the
     * new parent even when an exception follows, while the database changes roll back with the
     * transaction.
     */
    private void doMoveSafeBox(Box safeBox, Box destSafeBox, AccessCode<User> accessCode) throws AppException {
        // Reset parentID for check duplicate names in new parent folder.
        safeBox.setParentId(destSafeBox.getId());
        // Check duplicate name of safe box in parent folder.
        if (hasDuplicateName(safeBox)) {
            throw new AppValidationException(Localized.msg("m:safebox.move.duplicate",
                destSafeBox.getName(),
                safeBox.getName(),
                destSafeBox.getId(),
                safeBox.getId()),
                "name conflict");
        }

        // A destination group flagged private makes the moved box shared. A private box moving
        // into a non-private group is refused before any permission or row is changed.
        if (isTrue(destSafeBox.getPrivateBox())) {
            safeBox.setPrivateBox(false);
        } else if (isTrue(safeBox.getPrivateBox())) {
            throw new AppValidationException("Cannot move private Safe Box into Safe Box Group!");
        }
        // Permissions are recomputed from the new parent and privacy before the row is written.
        // save() then persists the new parent and flag and refreshes the index entry.
        permissionService.updatePerms(safeBox, accessCode);
        save(safeBox);
    }

    /**
     * A zero parent means top level and is replaced with the root group id before the transaction.
     * The duplicate check then sees the real parent, and the zero never reaches the database.
     */
    public void saveSafeBox(Box safeBox, AccessCode<User> accessCode) throws AppException {
        if (isZero(safeBox.getParentId())) {
            safeBox.setParentId(getRootBoxId());
        }
        transaction(new Transaction.ThrowingTask() {
            @Override
            public void run() throws AppException {
                // The duplicate check runs inside the transaction, before the row is written, so
                // an insert or update that conflicts never happens.
                checkDuplicateName(safeBox);

                if (isNotZero(safeBox.getId())) {
                    updateSafeBox(safeBox, accessCode);
                } else {
                    createSafeBox(safeBox, accessCode);
                }
            }
        });
    }

    /**
     * The box is saved first because initPerms needs the id that save() writes back into the
     * object.
     */
    private void createSafeBox(Box safeBox, AccessCode<User> accessCode) {
        save(safeBox);
        permissionService.initPerms(safeBox, accessCode);
    }

    /**
     * Only the name, the password pattern and, when privacy flips, the private flag and owner are
     * copied onto the stored row. Any other field changed in the passed Box is ignored. When
     * privacy changes, the acting user becomes owner and permissions are recomputed from the
     * passed Box, which already carries the new flag and owner.
     */
    private void updateSafeBox(Box safeBox, AccessCode<User> accessCode) {
        Box origSafeBox = loadSafeBox(safeBox.getId());
        boolean isPrivate = isTrue(safeBox.getPrivateBox());
        boolean origIsPrivate = isTrue(origSafeBox.getPrivateBox());
        if (origIsPrivate != isPrivate) {
            safeBox.setOwnerUserId(accessCode.getUser().getId());
            origSafeBox.setPrivateBox(isPrivate);
            origSafeBox.setOwnerUserId(safeBox.getOwnerUserId());
            permissionService.updatePerms(safeBox, accessCode);
        }
        origSafeBox.setName(safeBox.getName());
        origSafeBox.setPasswordPattern(safeBox.getPasswordPattern());
        save(origSafeBox);
    }

    /**
     * Root ids, meaning zero or the cached root id, and the whitebox-root id return objects built
     * in memory rather than read from the table. Other ids that isValidID accepts are queried, and
     * anything else yields null. Example: get(0) returns the localized root group.
     */
    public Box get(Integer boxId) {
        Box result;
        if (isRootBoxId(boxId)) {
            result = getRootSafeBox();
        } else if (isWhiteBoxesRootId(boxId)) {
            result = getWhiteBoxesRoot();
        } else if (isValidID(boxId)) {
            result =
            db().selectFrom(Tables.BOXES)
                .where(Tables.BOXES.ID.eq(boxId))
                .fetchOneInto(Box.class);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Load box by id. Fails when the box does not exist or when it or its parent is deleted.
     */
    public Box loadSafeBox(Integer boxId) {
        Box safeBox = get(boxId);
        if (safeBox == null) {
            throw new RecordNotFoundException(boxId, "SafeBox");
        }
        // isDeleted looks at the box's own flag and its direct parent's flag, so a box inside a
        // soft-deleted group is refused here even though its own flag is false.
        if (isDeleted(safeBox)) {
            throw new ResourceNotAvailableException("SafeBox: id=" + safeBox.getId());
        }
        return safeBox;
    }

    /**
     * Any box that exists but is not a SAFEBOX_GROUP is reported as not found rather than as the
     * wrong type.
     */
    public Box loadSafeGroup(Integer boxId) {
        Box safeBox = get(boxId);
        if (safeBox == null || safeBox.getType() != BoxType.SAFEBOX_GROUP) {
            throw new RecordNotFoundException(boxId, "SafeBox Group");
        }
        if (isDeleted(safeBox)) {
            throw new ResourceNotAvailableException("SafeBox Group: id=" + boxId);
        }
        return safeBox;
    }

    /**
     * Same checks as loadSafeBox, but with "Record" in the messages; it accepts any box type, such
     * as account rows.
     */
    public Box loadRecord(Integer recordId) {
        Box record = get(recordId);
        if (record == null) {
            throw new RecordNotFoundException(recordId, "Record");
        }
        if (isDeleted(record)) {
            throw new ResourceNotAvailableException("Box Record: id=" + record.getId());
        }
        return record;
    }

    /**
     * When the owner is the system admin, the returned User's username is replaced with the
     * localized "no owner" text. The change is made only on this in-memory object and is not saved
     * here.
     */
    public User getOwner(Box box) {
        User owner = userService.get(box.getOwnerUserId());
        if (owner != null && userService.isSystemAdmin(owner)) {
            owner.setUsername(Localized._T(bundleProvider.getBundle(), "m:safebox.no.owner"));
        }
        return owner;
    }

    /**
     * All boxes visible to user. For each group, also all box inside group.
     */
    public List<Box> listAllByUser(User user, Box rootBox, final User authenticatedUser) {
        // Takes the boxes directly under rootBox that the user can read, then keeps those the
        // authenticated user can also read. Each group is expanded one level with its readable
        // children, and boxes of any other type, such as whiteboxes or accounts, are dropped. The
        // second filter applies the authenticated-user check to the expanded children as well.
        return listByUser(user, rootBox).stream()
            .filter(box -> accessibleByAuthUser(box, authenticatedUser))
            .flatMap(box -> {
                switch (box.getType()) {
                    case SAFEBOX_GROUP:
                        return Stream.concat(Stream.of(box), listByUser(user, box).stream());
                    case SAFEBOX:
                        return Stream.of(box);
                    default:
                        return Stream.of();
                }
            })
            .filter(box -> accessibleByAuthUser(box, authenticatedUser))
            .collect(Collectors.toList());
    }

    /**
     * Readable means the authenticated user's permissions on the box report canRead; the check
     * runs one permission lookup per box.
     */
    private boolean accessibleByAuthUser(Box box, User authenticatedUser) {
        return permissionService.getPerms(authenticatedUser, box).canRead();
    }

    /**
     * Lists non-deleted groups directly under the root on which the user has READ, then applies
     * SafeUtil.isAccessibleBox with the system admin's id to each one.
     */
    public List<Box> listGroupsByUser(User user) {
        Integer systemUserId = userService.getSystemAdmin().getId();
        return listByUser(user.getId(), getRootBoxId(), Collections.singleton(BoxType.SAFEBOX_GROUP), Permissions.READ, false).stream()
            .filter(box -> SafeUtil.isAccessibleBox(box, user, systemUserId))
            .collect(Collectors.toList());
    }

    /**
     * Defaults to READ permission and non-deleted boxes only.
     */
    public List<Box> listByUser(User user, Box safeBox) {
        return listByUser(user, safeBox, Permissions.READ);
    }

    public List<Box> listByUser(User user, Box safeBox, Permissions perms) {
        return listByUser(user, safeBox, perms, false);
    }

    /**
     * A null box becomes a null parent id, which the main overload treats as "every box except the
     * root" rather than "top level".
     */
    public List<Box> listByUser(User user, Box safeBox, Permissions perms, Boolean deleted) {
        return listByUser(user.getId(), safeBox != null ? safeBox.getId() : null, Collections.<BoxType>emptySet(), perms, deleted);
    }

    /**
     * Id-based shortcut with any type, READ permission and non-deleted boxes only.
     */
    public List<Box> listByUser(Integer userId, Integer parentSafeBoxId) {
        return listByUser(userId, parentSafeBoxId, Collections.<BoxType>emptySet(), Permissions.READ, false);
    }

    /**
     * Builds the filters step by step. A valid parent limits the result to its direct children;
     * otherwise every box at any level except the root row qualifies. An empty or null type set
     * means any type. deleted true or false filters on the flag, and null returns both. The inner
     * join to ACLS keeps only boxes where this user's ACL row has the permission, and its
     * effective rights are returned as "boxAcl" in each Box.
     */
    public List<Box> listByUser(Integer userId, Integer parentSafeBoxId, Set<BoxType> types, Permissions perms, Boolean deleted) {
        Conditions cond = Conditions.get();
        if (isValidID(parentSafeBoxId)) {
            cond.and(Tables.BOXES.PARENT_ID.eq(parentSafeBoxId));
        } else {
            cond.and(Tables.BOXES.ID.ne(getRootBoxId()));
        }
        if (types != null && !types.isEmpty()) {
            cond.and(Tables.BOXES.TYPE.in(types));
        }
        if (isTrue(deleted)) {
            cond.and(Tables.BOXES.DELETED.isTrue());
        } else if (isFalse(deleted)) {
            cond.and(Tables.BOXES.DELETED.isFalse());
        }

        List<Box> result = db().select(Tables.BOXES.fields()).select(Tables.ACLS.EFFECTIVE_RIGHTS.as("boxAcl"))
            .from(Tables.BOXES)
            .join(Tables.ACLS).on(Tables.BOXES.ID.eq(Tables.ACLS.BOX_ID), Tables.ACLS.USER_ID.eq(userId), hasPerm(perms.getAcl()))
            .where(cond.build())
            .fetchInto(Box.class);
        // Results are sorted in Java with the locale comparator, so groups come first and private
        // boxes lead within each type.
        sort(result);
        return result;
    }

    /**
     * New owner is altered on box
     * @param origOwner old owner with all necessary boxKeys
     */
    void changeOwnership(Box box, final User origOwner) {
        // Private boxes and account rows go straight to the system admin, and their ACLs are left
        // untouched. For shared boxes the candidates are the users with rights on the box, ordered
        // ascending by effective rights in their natural order. The first one that is not the
        // previous owner, shares the old owner's domain and holds a key for the box is taken, with
        // the system admin as fallback.
        User newOwner;

        if (isTrue(box.getPrivateBox()) || box.getType() == BoxType.ACCOUNT) {
            newOwner = userService.getSystemAdmin();
        } else {
            newOwner = permissionService.listUsersRights(box).stream()
                .sorted(Comparator.comparing(UserRights::getEffectiveRights))
                .map(UserRights::getUser)
                .filter(user -> !userService.sameUser(origOwner, user))
                .filter(user -> isEqual(user.getDomain(), origOwner.getDomain()))
                .filter(user -> hasKeyForBoxAndUser(box.getId(), user.getId()))
                .findFirst().orElseGet(userService::getSystemAdmin);
            // The new owner gets the permissions they hold on the parent box applied to this box,
            // and the in-memory box records the new owner.
            Permissions parentPerms = permissionService.getPerms(newOwner, get(box.getParentId()));
            box.setOwnerUserId(newOwner.getId());
            permissionService.setPerms(newOwner, box, parentPerms, true);
        }

        log.debug("changing ownership of box '{}' to '{}'", box.getName(), newOwner);

        // The owner column is written in both branches. Only the shared-box branch also updates
        // the Box object, so in the private or account case the caller's object keeps the old
        // owner id.
        db().update(Tables.BOXES).set(Tables.BOXES.OWNER_USER_ID, newOwner.getId())
            .where(Tables.BOXES.ID.eq(box.getId())).execute();
    }

    /**
     * fetchOne expects at most one whitebox per user, which createWhiteBox keeps by refusing a
     * second one.
     */
    public Box getWhiteBox(Integer userId) {
        return db().selectFrom(Tables.BOXES)
            .where(Tables.BOXES.OWNER_USER_ID.eq(userId).and(Tables.BOXES.TYPE.eq(BoxType.WHITEBOX)))
            .fetchOneInto(Box.class);
    }

    /**
     * Soft delete that flags only this row; children keep their own flags and count as deleted
     * through isDeleted's parent check. Index entries for the box and everything below it are
     * removed in the same transaction. The root group can never be deleted.
     */
    public void delete(final Integer boxId) {
        if (isRootBoxId(boxId)) {
            throw new AppRuntimeException("You can not delete root safe box group");
        }
        transaction(new Transaction.Task() {
            @Override
            public void run() {

                db().update(Tables.BOXES).set(Tables.BOXES.DELETED, Boolean.TRUE).set(Tables.BOXES.MODIFIED, DateUtil.timestamp()).where(Tables.BOXES.ID.eq(boxId)).execute();
                // Delete box from index.
                removeFromIndexRecursive(get(boxId));
            }
        });
    }

    /**
     * A SAFEGROUP recurses into every child row, deleted or not. Any other box treats its children
     * as accounts and removes them from the index by id. The box's own entry is removed last.
     */
    private void removeFromIndexRecursive(Box safeBox) {
        if (safeBox.getType() == BoxType.SAFEGROUP) {
            DbUtils.forEach(db().selectFrom(Tables.BOXES).where(Tables.BOXES.PARENT_ID.eq(safeBox.getId())), this::removeFromIndexRecursive, Box.class);
        } else {
            DbUtils.forEach(db().select(Tables.BOXES.ID).from(Tables.BOXES).where(Tables.BOXES.PARENT_ID.eq(safeBox.getId())),
                accountId -> indexService.removeAccountFromIndex(accountId), Integer.class);
        }
        indexService.removeSafeBoxFromIndex(safeBox.getId());
    }

    /**
     * Restores a subtree: groups recurse into every child, and safe boxes handle their accounts.
     * Deleted accounts are undeleted through AccountService and the others are reindexed, so every
     * descendant ends up restored. A restored box whose name now clashes is renamed with a numeric
     * suffix. The box is always reindexed as an update, and its parent's visibility is refreshed
     * afterwards.
     */
    private void undeleteRecursive(Box safeBox) throws AppException {
        if (safeBox.getType() == BoxType.SAFEGROUP) {
            DbUtils.forEach(db().selectFrom(Tables.BOXES).where(Tables.BOXES.PARENT_ID.eq(safeBox.getId())), this::undeleteRecursive, Box.class);
        } else {
            DbUtils.forEach(db().select()
                    .from(Tables.BOXES).join(Tables.ACCOUNTS).onKey()
                    .where(Tables.BOXES.PARENT_ID.eq(safeBox.getId())),
                (SafeAccount account) -> {
                    if (account.getDeleted()) {
                        accountService.unDelete(account.getId());
                    } else {
                        accountService.index(account, false);
                    }
                }, SafeAccount.class);
        }
        if (safeBox.getDeleted()) {
            safeBox.setDeleted(Boolean.FALSE);

            int counter = 0;
            String name = safeBox.getName();
            // Example: "Mail" clashes, so the loop tries "Mail(1)" up to "Mail(9)". If "Mail(9)"
            // still clashes, counter reaches 10 and the loop stops, and checkDuplicateName throws,
            // which rolls back unDelete's whole transaction.
            while (hasDuplicateName(safeBox) && ++counter < 10) {
                safeBox.setName(name + "(" + counter + ")");
            }
            checkDuplicateName(safeBox);

            save(safeBox);
        }
        indexService.indexSafeBox(safeBox, true);

        permissionService.updateParentVisibility(safeBox);
    }

    /**
     * Runs the recursive restore in one transaction, so a naming failure deep in the tree also
     * undoes the boxes restored before it.
     */
    public void unDelete(final Integer boxId) throws AppException {
        transaction(new Transaction.ThrowingTask() {
            @Override
            public void run() throws AppException {
                undeleteRecursive(get(boxId));
            }
        });
    }

    /**
     * Destroy safeBox.
     */
    public void destroy(Integer safeBoxId) {
        // Hard delete of this single row; child rows, keys and ACLs are not touched by this
        // statement.
        db().delete(Tables.BOXES)
            .where(Tables.BOXES.ID.eq(safeBoxId))
            .execute();
    }

    /**
     * Returns only rows flagged deleted themselves, not boxes that count as deleted through a
     * deleted parent. Only safe boxes and groups are included, where the user's ACL row has any of
     * the given permissions, and the result is not sorted.
     */
    public List<Box> listDeletedSafeBoxes(User currentUser, Permissions perms) {
        return db().select(Tables.BOXES.fields())
            .from(Tables.BOXES)
            .join(Tables.ACLS).on(Tables.ACLS.BOX_ID.eq(Tables.BOXES.ID), Tables.ACLS.USER_ID.eq(currentUser.getId()))
            .where(Tables.BOXES.DELETED.eq(Boolean.TRUE),
                Tables.BOXES.TYPE.in(BoxType.SAFEBOX, BoxType.SAFEBOX_GROUP),
                hasAnyPerm(perms))
            .fetchInto(Box.class);
    }

    /**
     * True when any key row exists for any user and any box type.
     */
    public boolean hasAnySafeboxKeys() {
        return db().fetchCount(selectOne().from(Tables.BOX_KEYS).limit(1)) > 0;
    }

    /**
     * Returns false when no user is bound to the current context instead of querying.
     */
    public boolean hasAnySafeboxKeysForCurrentUser() {
        User currentUser = UserContext.currentUser();
        if (currentUser != null) {
            Integer currentUserId = currentUser.getId();
            return hasKeyForUser(currentUserId);
        }
        return false;
    }

    /**
     * An id that isValidID rejects returns false without a query; LIMIT 1 keeps the inner select
     * to one row.
     */
    public boolean hasKeyForUser(Integer userId) {
        return isValidID(userId) && db().fetchCount(selectOne().from(Tables.BOX_KEYS)
                .where(Tables.BOX_KEYS.USER_ID.eq(userId)).limit(1)) > 0;
    }

    /**
     * Both ids must pass isValidID before the query runs; changeOwnership uses this to skip
     * candidates without a key.
     */
    public boolean hasKeyForBoxAndUser(Integer safeBoxId, Integer userId) {
        return isValidID(safeBoxId) && isValidID(userId) && db().fetchCount(selectOne().from(Tables.BOX_KEYS)
                .where(Tables.BOX_KEYS.BOX_ID.eq(safeBoxId), Tables.BOX_KEYS.USER_ID.eq(userId))
                .limit(1)) > 0;
    }

    /**
     * Deletes the keys this user holds for whiteboxes owned by other users and keeps the key for
     * their own whitebox. The ids are selected first and then deleted one statement per whitebox.
     * A null user does nothing.
     */
    public void removeWhiteBoxKeys(User whiteAdmin) {
        if (whiteAdmin != null) {
            log.debug("WHITEBOX: removing whitebox keys for security officer: {}", whiteAdmin);
            Conditions cond = Conditions.get(
                    Tables.BOX_KEYS.USER_ID.eq(whiteAdmin.getId()),
                    Tables.BOXES.ID.eq(Tables.BOX_KEYS.BOX_ID),
                    Tables.BOXES.OWNER_USER_ID.ne(whiteAdmin.getId()),
                    Tables.BOXES.TYPE.eq(BoxType.WHITEBOX));
            for (Integer whiteboxId : db().select(Tables.BOXES.ID).from(Tables.BOXES, Tables.BOX_KEYS).where(cond.build()).fetchInto(Integer.class)) {
                db().delete(Tables.BOX_KEYS)
                    .where(Tables.BOX_KEYS.USER_ID.eq(whiteAdmin.getId()).and(Tables.BOX_KEYS.BOX_ID.eq(whiteboxId)))
                    .execute();
            }
        }
    }

    /**
     * For every whitebox owned by a user of the domain, every key except the owner's own is
     * deleted. The select joins BOX_KEYS, so a whitebox is returned once per key row and the
     * repeated deletes for it remove nothing further.
     */
    public void resetWhiteBoxKeys(Integer domainId) {
        if (isValidID(domainId)) {
            log.debug("WHITEBOX: reseting all whitebox keys for domain: {}", domainId);
            Conditions cond = Conditions.get(Tables.USERS.DOMAIN.eq(domainId),
                    Tables.USERS.ID.eq(Tables.BOXES.OWNER_USER_ID),
                    Tables.BOXES.ID.eq(Tables.BOX_KEYS.BOX_ID),
                    Tables.BOXES.TYPE.eq(BoxType.WHITEBOX));
            for (Record2<Integer, Integer> rec : db().select(Tables.BOXES.ID, Tables.BOXES.OWNER_USER_ID)
                    .from(Tables.USERS, Tables.BOXES, Tables.BOX_KEYS).where(cond.build()).fetch()) {
                Integer whiteboxId = rec.value1();
                Integer ownerId = rec.value2();
                db().delete(Tables.BOX_KEYS).where(Tables.BOX_KEYS.BOX_ID.eq(whiteboxId).and(Tables.BOX_KEYS.USER_ID.ne(ownerId))).execute();
            }
        }
    }

    /**
     * Counts the whitebox keys this user holds for whiteboxes of other users in the domain.
     * Returns 0 when either id fails isValidID.
     */
    public int countWhiteBoxKeys(Integer domainId, Integer whiteAdminId) {
        if (isValidID(domainId) && isValidID(whiteAdminId)) {
            Conditions cond = Conditions.get(Tables.USERS.DOMAIN.eq(domainId),
                    Tables.USERS.ID.ne(whiteAdminId),
                    Tables.USERS.ID.eq(Tables.BOXES.OWNER_USER_ID),
                    Tables.BOXES.ID.eq(Tables.BOX_KEYS.BOX_ID),
                    Tables.BOXES.TYPE.eq(BoxType.WHITEBOX),
                    Tables.BOX_KEYS.USER_ID.eq(whiteAdminId));
            return db().fetchCount(selectOne().from(Tables.USERS, Tables.BOXES, Tables.BOX_KEYS).where(cond.build()));
        }
        return 0;
    }

    /**
     * Counts keys held by other users on the whitebox owned by this user. Returns 0 for an id that
     * isValidID rejects.
     */
    public int countAdminWhiteBoxKeys(Integer whiteUserId) {
        if (isValidID(whiteUserId)) {
            Conditions cond = Conditions.get(Tables.BOXES.OWNER_USER_ID.eq(whiteUserId),
                Tables.BOXES.ID.eq(Tables.BOX_KEYS.BOX_ID),
                Tables.BOXES.TYPE.eq(BoxType.WHITEBOX),
                Tables.BOX_KEYS.USER_ID.ne(whiteUserId));
            return db().fetchCount(selectOne().from(Tables.BOXES,Tables.BOX_KEYS).where(cond.build()));
        }
        return 0;
    }

    /**
     * Applies only to users with the white-admin role. In one statement it removes every whitebox
     * key they hold except the key to their own whitebox, when they have one.
     */
    void deleteAdminWhiteBoxKeys(User whiteAdmin) {
        if (SwbRole.isWhiteAdmin(whiteAdmin)) {
            Conditions cond = Conditions.get(
                Tables.BOX_KEYS.USER_ID.eq(whiteAdmin.getId()),
                exists(select(Tables.BOXES.ID).from(Tables.BOXES).where(Tables.BOX_KEYS.BOX_ID.eq(Tables.BOXES.ID),
                    Tables.BOXES.TYPE.eq(BoxType.WHITEBOX))));
            Box whiteBox = getWhiteBox(whiteAdmin.getId());
            if (whiteBox != null) {
                cond.and(Tables.BOX_KEYS.BOX_ID.ne(whiteBox.getId()));
            }
            db().delete(Tables.BOX_KEYS).where(cond.build()).execute();
        }
    }

    /**
     * Applies only to white users and removes every key to their whitebox except their own;
     * without a whitebox nothing changes.
     */
    void deleteWhiteBoxAdminKeys(User whiteUser) {
        if (SwbRole.isWhiteUser(whiteUser)) {
            Box whiteBox = getWhiteBox(whiteUser.getId());
            if (whiteBox != null) {
                db().delete(Tables.BOX_KEYS).where(Tables.BOX_KEYS.BOX_ID.eq(whiteBox.getId()), Tables.BOX_KEYS.USER_ID.ne(whiteUser.getId())).execute();
            }
        }
    }

    /**
     * Moves only the user's private boxes to the new domain; shared boxes they own keep their
     * current domain.
     */
    void updatePrivateBoxesDomain(User user, Integer domainId) {
        db().update(Tables.BOXES).set(Tables.BOXES.DOMAIN_ID, domainId)
            .where(Tables.BOXES.OWNER_USER_ID.eq(user.getId()), Tables.BOXES.PRIVATE_BOX.isTrue())
            .execute();
    }

    /**
     * Visits each direct child row of the box, including soft-deleted ones; deeper levels are not
     * visited.
     */
    public void forEachBox(Box safeBox, DbUtils.EntityTask<Box, RuntimeException> task) {
        DbUtils.forEach(db().selectFrom(Tables.BOXES).where(Tables.BOXES.PARENT_ID.eq(safeBox.getId())), task, Box.class);
    }

    /**
     * Every box the user owns except whiteboxes, including account rows and soft-deleted boxes,
     * with no ordering.
     */
    public List<Box> listUserBoxes(User user) {
        return db().selectFrom(Tables.BOXES).where(
            Tables.BOXES.TYPE.ne(BoxType.WHITEBOX),
            Tables.BOXES.OWNER_USER_ID.eq(user.getId())
        ).fetchInto(Box.class);
    }

    /**
     * Children of the root come from every domain, so under the root the result is limited to the
     * user's domain. Elsewhere only the parent and the non-private flag filter the rows.
     */
    public List<Box> listShareableBoxes(Box parent, User user) {
        DbUtils.Conditions conds = Conditions.get();
        if (isRootBoxId(parent.getId())) {
            conds.and(Tables.BOXES.DOMAIN_ID.eq(user.getDomain()));
        }
        conds.and(Tables.BOXES.PARENT_ID.eq(parent.getId()), Tables.BOXES.PRIVATE_BOX.isFalse());
        return db().selectFrom(Tables.BOXES).where(conds.build()).fetchInto(Box.class);
    }

    /**
     * A private box is never shared, so it yields an empty list. Otherwise the result holds
     * non-deleted users of the current user's domain with both keys set whose ACL row on this box
     * carries any SAFE_ACCESS permission.
     */
    @Override
    public List<User> listSharedUsers(Integer safeBoxId) {
        Box safeBox = get(safeBoxId);
        if (isTrue(safeBox.getPrivateBox())) {
            return Collections.emptyList();
        }
        User cu = UserContext.currentUser();
        Integer domainId = userService.getUserDomainId(cu);
        return db().select(Tables.USERS.fields()).from(Tables.USERS).join(Tables.ACLS).onKey()
            .where(Tables.USERS.DOMAIN.eq(domainId),
                Tables.USERS.PRIVATE_KEY.isNotNull(),
                Tables.USERS.PUBLIC_KEY.isNotNull(),
                Tables.USERS.DELETED.isFalse(),
                Tables.ACLS.BOX_ID.eq(safeBoxId),
                hasAnyPerm(Permissions.SAFE_ACCESS))
            .fetchInto(User.class);
    }

    /**
     * Lists users of the current user's domain who hold at least one non-null key for some box and
     * who have either no ACL row for this box or one without any SAFE_ACCESS permission. The left
     * join keeps users with no ACL row, and ACLS.BOX_ID is null for them.
     */
    @Override
    public List<User> listUnSharedUsers(Integer safeBoxId) {
        User cu = UserContext.currentUser();
        Integer domainId = userService.getUserDomainId(cu);
        return db()
            .select(Tables.USERS.fields())
            .from(Tables.USERS).join(BOX_KEYS).on(BOX_KEYS.USER_ID.eq(USERS.ID))
            .leftOuterJoin(ACLS).on(ACLS.USER_ID.eq(USERS.ID), ACLS.BOX_ID.eq(safeBoxId))
            .where(Tables.USERS.DOMAIN.eq(domainId),
                Tables.USERS.DELETED.isFalse(),
                Tables.BOX_KEYS.KEY.isNotNull(),
                ACLS.BOX_ID.isNull().or(hasAnyPerm(Permissions.SAFE_ACCESS).not())
            ).fetchInto(User.class);

    }

    /**
     * True when any non-deleted user of the domain has both keys set and SHARE in the permissions
     * read from USERS.BOX_ACL.
     */
    public boolean hasSafeAdmins(User currentUser) {
        Integer domainId = userService.getUserDomainId(currentUser);
        return db().fetchCount(
            selectOne().from(USERS).where(
                USERS.DELETED.isFalse(),
                USERS.DOMAIN.eq(domainId),
                USERS.PUBLIC_KEY.isNotNull(),
                USERS.PRIVATE_KEY.isNotNull(),
                hasPerm(Permissions.SHARE, Tables.USERS.BOX_ACL))
                .limit(1)) > 0;
    }

    /**
     * Looks for a shared SAFEBOX where the user has a key row with a null key and no own rights on
     * the box. The user's ACL on the parent group must carry SAFE_ACCESS effective rights, meaning
     * access comes from the group while the box key is still missing. LIMIT 1 makes the count 0 or
     * 1.
     */
    public boolean hasMissingKeys(User user) {
        Boxes b1 = Tables.BOXES.as("B1");
        Boxes b2 = Tables.BOXES.as("B2");
        Acls a1 = Tables.ACLS.as("A1");
        Acls a2 = Tables.ACLS.as("A2");
        return db().fetchCount(
            selectOne()
                .from(b1)
                .join(Tables.BOX_KEYS)
                    .on(BOX_KEYS.BOX_ID.eq(b1.ID), BOX_KEYS.USER_ID.eq(user.getId()))
                .leftOuterJoin(a1)
                    .on(a1.BOX_ID.eq(b1.ID), a1.USER_ID.eq(user.getId()))
                .join(b2)
                    .on(b1.PARENT_ID.eq(b2.ID))
                .join(a2)
                    .on(a2.BOX_ID.eq(b2.ID), a2.USER_ID.eq(user.getId()))
                .where(
                    b1.PRIVATE_BOX.isFalse(),
                    b1.TYPE.eq(BoxType.SAFEBOX),
                    BOX_KEYS.KEY.isNull(),
                    a1.RIGHTS.isNull(),
                    a2.EFFECTIVE_RIGHTS.isNotNull(),
                    hasAnyPerm(Permissions.SAFE_ACCESS, a2.EFFECTIVE_RIGHTS)
                )
                .limit(1)) > 0;
    }

    /**
     * The auto-share check runs first, and the second query runs only when it finds nothing.
     */
    public boolean hasWaitingAutoShareUsers(User cu) {
        return hasKeysForAutoShareUsers(cu) || hasWaitingKeysForShare(cu);
    }

    /**
     * Finds another non-deleted safebox admin of the same domain who lacks a key, either with no
     * row or a null key, for a shared SAFEBOX in a shared group. The current user must hold a key
     * for that box, and the admin must have no own rights on it but SHARE and SAFE_ACCESS through
     * the group. b1 is joined without a condition and is tied to the other tables only by the
     * later joins and the WHERE clause.
     */
    private boolean hasKeysForAutoShareUsers(User cu) {
        Integer domainId = userService.getUserDomainId(cu);

        Users u1 = Tables.USERS.as("U1");
        Boxes b1 = Tables.BOXES.as("B1");
        Boxes b2 = Tables.BOXES.as("B2");
        BoxKeys bk1 = Tables.BOX_KEYS.as("BK1");
        BoxKeys bk2 = Tables.BOX_KEYS.as("BK2");
        Acls a1 = Tables.ACLS.as("A1");
        Acls a2 = Tables.ACLS.as("A2");

        return db().selectCount()
            .from(u1)
                .join(b1).on()
                .join(bk1)
                    .on(
                        bk1.BOX_ID.eq(b1.ID),
                        bk1.USER_ID.eq(cu.getId())
                    )
                .leftOuterJoin(bk2)
                    .on(
                        bk2.BOX_ID.eq(b1.ID),
                        bk2.USER_ID.eq(u1.ID)
                    )
                .leftOuterJoin(a1)
                    .on(
                        a1.BOX_ID.eq(b1.ID),
                        a1.USER_ID.eq(u1.ID)
                    )
                .join(b2).on(b1.PARENT_ID.eq(b2.ID))
                .join(a2)
                    .on(
                        a2.BOX_ID.eq(b2.ID),
                        a2.USER_ID.eq(u1.ID)
                    )
            .where(
                u1.DELETED.isFalse(),
                u1.DOMAIN.eq(domainId),
                b1.DOMAIN_ID.eq(domainId),
                u1.ID.ne(cu.getId()),
                u1.SAFEBOX_ADMIN.isTrue(),
                b1.PRIVATE_BOX.isFalse(),
                b2.PRIVATE_BOX.isFalse(),
                b1.TYPE.eq(BoxType.SAFEBOX),
                bk1.KEY.isNotNull(),
                bk2.KEY.isNull(),
                a1.RIGHTS.isNull(),
                a2.EFFECTIVE_RIGHTS.isNotNull(),
                hasPerm(Permissions.SHARE, a2.EFFECTIVE_RIGHTS), // have permission to give Access
                hasAnyPerm(Permissions.SAFE_ACCESS, a2.EFFECTIVE_RIGHTS)
            )
            .limit(1)
            .fetchOne().value1() > 0;
    }

    /**
     * Same joins and filters as hasKeysForAutoShareUsers, but returns the matching admins. A user
     * appears once per box that matches, and the two queries must stay in step.
     */
    public List<User> listWaitingAutoShareUsers(User cu) {
        Integer domainId = userService.getUserDomainId(cu);

        Users u1 = Tables.USERS.as("U1");
        Boxes b1 = Tables.BOXES.as("B1");
        Boxes b2 = Tables.BOXES.as("B2");
        BoxKeys bk1 = Tables.BOX_KEYS.as("BK1");
        BoxKeys bk2 = Tables.BOX_KEYS.as("BK2");
        Acls a1 = Tables.ACLS.as("A1");
        Acls a2 = Tables.ACLS.as("A2");

        return db().select(u1.fields()).from(u1)
                .join(b1).on()
                .join(bk1)
                .on(
                    bk1.BOX_ID.eq(b1.ID),
                    bk1.USER_ID.eq(cu.getId())
                )
                .leftOuterJoin(bk2)
                .on(
                    bk2.BOX_ID.eq(b1.ID),
                    bk2.USER_ID.eq(u1.ID)
                )
                .leftOuterJoin(a1)
                .on(
                    a1.BOX_ID.eq(b1.ID),
                    a1.USER_ID.eq(u1.ID)
                )
                .join(b2).on(b1.PARENT_ID.eq(b2.ID))
                .join(a2)
                .on(
                    a2.BOX_ID.eq(b2.ID),
                    a2.USER_ID.eq(u1.ID)
                )
                .where(
                    u1.DELETED.isFalse(),
                    u1.DOMAIN.eq(domainId),
                    b1.DOMAIN_ID.eq(domainId),
                    u1.ID.ne(cu.getId()),
                    u1.SAFEBOX_ADMIN.isTrue(),
                    b1.PRIVATE_BOX.isFalse(),
                    b2.PRIVATE_BOX.isFalse(),
                    b1.TYPE.eq(BoxType.SAFEBOX),
                    bk1.KEY.isNotNull(),
                    bk2.KEY.isNull(),
                    a1.RIGHTS.isNull(),
                    a2.EFFECTIVE_RIGHTS.isNotNull(),
                    hasPerm(Permissions.SHARE, a2.EFFECTIVE_RIGHTS), // have permission to give Access
                    hasAnyPerm(Permissions.SAFE_ACCESS, a2.EFFECTIVE_RIGHTS)
                )
                .fetchInto(User.class);
    }



    /**
     * Looks for non-deleted safe boxes in non-deleted groups where the current user holds a key
     * and some other enabled, non-deleted user has SAFE_ACCESS through an ACL row but no key. A
     * missing key row or a null key both count.
     */
    private boolean hasWaitingKeysForShare(User cu) {

        BoxKeys cuBoxKeys = BOX_KEYS.as("CBK");
        Boxes boxes = BOXES.as("BOX");
        Boxes groups = BOXES.as("GRP");
        Acls acls = ACLS.as("ACL");
        Users users = USERS.as("USR");
        BoxKeys missingBoxKeys = BOX_KEYS.as("MBK");

        return db().selectCount()
            .from(cuBoxKeys)
            .join(boxes).on(cuBoxKeys.BOX_ID.eq(boxes.ID))
            .join(groups).on(boxes.PARENT_ID.eq(groups.ID))
            .join(acls).on(cuBoxKeys.BOX_ID.eq(acls.BOX_ID))
            .join(users).on(acls.USER_ID.eq(users.ID))
            .leftJoin(missingBoxKeys).on(acls.BOX_ID.eq(missingBoxKeys.BOX_ID), acls.USER_ID.eq(missingBoxKeys.USER_ID))
            .where(
                cuBoxKeys.USER_ID.eq(cu.getId()),
                cuBoxKeys.KEY.isNotNull(),
                boxes.DELETED.isFalse(),
                groups.DELETED.isFalse(),
                boxes.TYPE.eq(BoxType.SAFEBOX),
                acls.USER_ID.ne(cu.getId()),
                hasAnyPerm(Permissions.SAFE_ACCESS, acls.EFFECTIVE_RIGHTS),
                users.DELETED.isFalse(),
                users.ENABLED.isTrue(),
                missingBoxKeys.KEY.isNull()
            )
            .limit(1)
            .fetchOne().value1() > 0;

    }

    /**
     * Returns the ACL rows behind the hasWaitingKeysForShare check, one per user and box still
     * waiting for a key. The filters must stay identical to that query so both agree.
     */
    public List<Acl> listAclsWithoutKeys(User cu) {

        BoxKeys cuBoxKeys = BOX_KEYS.as("CBK");
        Boxes boxes = BOXES.as("BOX");
        Boxes groups = BOXES.as("GRP");
        Acls acls = ACLS.as("ACL");
        Users users = USERS.as("USR");
        BoxKeys missingBoxKeys = BOX_KEYS.as("MBK");

        return db().select(acls.fields())
            .from(cuBoxKeys)
            .join(boxes).on(cuBoxKeys.BOX_ID.eq(boxes.ID))
            .join(groups).on(boxes.PARENT_ID.eq(groups.ID))
            .join(acls).on(cuBoxKeys.BOX_ID.eq(acls.BOX_ID))
            .join(users).on(acls.USER_ID.eq(users.ID))
            .leftJoin(missingBoxKeys).on(acls.BOX_ID.eq(missingBoxKeys.BOX_ID), acls.USER_ID.eq(missingBoxKeys.USER_ID))
            .where(
                cuBoxKeys.USER_ID.eq(cu.getId()),
                cuBoxKeys.KEY.isNotNull(),
                boxes.DELETED.isFalse(),
                groups.DELETED.isFalse(),
                boxes.TYPE.eq(BoxType.SAFEBOX),
                acls.USER_ID.ne(cu.getId()),
                hasAnyPerm(Permissions.SAFE_ACCESS, acls.EFFECTIVE_RIGHTS),
                users.DELETED.isFalse(),
                users.ENABLED.isTrue(),
                missingBoxKeys.KEY.isNull()
            )
            .fetchInto(Acl.class);

    }

    /**
     * Builds breadcrumb entries from the top down. A group or a top-level safe box gives one
     * entry, and a nested safe box gives group then box. A whitebox gives one entry carrying its
     * opened state. An account gives its parent chain plus itself. Example: account 42 in safe box
     * 7 in group 3 yields [3, 7, 42], and only the group entry gets a domain label.
     */
    public List<PathData> getPath(Box b) {
        Box box = get(b.getId());
        final List<PathData> result;
        if (box.getType() == BoxType.SAFEBOX_GROUP) {
            result = Collections.singletonList(new PathData(box, getBoxDomain(box)));
        } else if ((box.getType() == BoxType.SAFEBOX)) {
            if (isRootBoxId(box.getParentId())) {
                result = Collections.singletonList(new PathData(box, getBoxDomain(box)));
            } else {
                result = new ArrayList<>(2);
                Box parentGroup = get(box.getParentId());
                result.add(new PathData(parentGroup, getBoxDomain(parentGroup)));
                result.add(new PathData(box));
            }
        } else if (box.getType() == BoxType.WHITEBOX) {
            // Whitebox entries carry the owner's opened state, which userService reports for the
            // box owner.
            result = Collections.singletonList(new PathData(box, isWhiteBoxOpened(box)));
        } else {
            SafeAccount account = accountService.get(box.getId());
            Box parentBox = get(box.getParentId());
            // Under a top-level whitebox the account entry gets the same opened state as its
            // whitebox. Under an ordinary top-level box it gets false.
            if (isRootBoxId(parentBox.getParentId())) {
                result = new ArrayList<>(2);
                if (parentBox.getType() == BoxType.WHITEBOX) {
                    boolean opened = isWhiteBoxOpened(parentBox);
                    result.add(new PathData(parentBox, opened));
                    result.add(new PathData(account, opened));
                } else {
                    result.add(new PathData(parentBox, getBoxDomain(parentBox)));
                    result.add(new PathData(account, false));
                }
            } else {
                result = new ArrayList<>(3);
                Box parentGroup = get(parentBox.getParentId());
                result.add(new PathData(parentGroup, getBoxDomain(parentGroup)));
                result.add(new PathData(parentBox));
                result.add(new PathData(account));
            }
        }
        return result;
    }

    /**
     * Returns the box's domain name only when it differs from the current user's domain, otherwise
     * an empty string. Example: a user of domain 2 viewing a box of domain 5 sees domain 5's name.
     * Without a current user the result is also empty.
     */
    private String getBoxDomain(Box box) {
        User cu = UserContext.currentUser();
        if (cu != null && isNotEqual(cu.getDomain(), box.getDomainId())) {
            return domainService.getDomainName(box.getDomainId());
        }
        return "";
    }

    private boolean isWhiteBoxOpened(Box box) {
        return userService.isWhiteBoxOpened(box.getOwnerUserId());
    }

    /**
     * A null box counts as deleted. Besides the box's own flag, the direct parent's DELETED column
     * is read unless the parent is the root. The Integer overload does not recurse, so only two
     * levels are checked.
     */
    public boolean isDeleted(Box box) {
        return box == null || isTrue(box.getDeleted()) || (!isRootBoxId(box.getParentId()) && isDeleted(box.getParentId()));
    }

    /**
     * Reads the DELETED column of one row, without looking at that row's parents.
     */
    public boolean isDeleted(Integer boxId) {
        return db().selectFrom(Tables.BOXES).where(Tables.BOXES.ID.eq(boxId)).fetchOne(Tables.BOXES.DELETED);
    }

    /**
     * The root is the SAFEBOX_GROUP row with no parent. When it is found, the id is cached for the
     * service's lifetime. When it is missing, the result stays null and the query runs again on
     * the next call.
     */
    public Integer getRootBoxId() {
        if (rootBoxId == null) {
            BoxesRecord rootBoxRec = db().selectFrom(Tables.BOXES).where(
                Tables.BOXES.PARENT_ID.isNull(),
                Tables.BOXES.TYPE.eq(BoxType.SAFEBOX_GROUP)
            ).fetchOne();
            if (rootBoxRec != null) {
                rootBoxId = rootBoxRec.getId();
            }
        }
        return rootBoxId;
    }

    /**
     * Zero also counts as the root, which is how saveSafeBox and get treat a zero parent or id.
     */
    public boolean isRootBoxId(Integer boxId) {
        return isZero(boxId) || isEqual(boxId, getRootBoxId());
    }

    private boolean isWhiteBoxesRootId(Integer boxId) {
        return isEqual(boxId, WHITEBOXES_ROOT_ID);
    }

    /**
     * Builds a fresh in-memory group with the localized root name and the cached root id on each
     * call; changes to it never reach the database.
     */
    public Box getRootSafeBox() {
        ResourceBundle messages = bundleProvider.getBundle();
        SafeBox box = new SafeBox(_T(messages, "m:root.group"), "", null, false, null, BoxType.SAFEBOX_GROUP);
        box.setId(getRootBoxId());
        return box;
    }

    /**
     * Virtual group carrying the whitebox-root id; like the root object, it is rebuilt on every
     * call and has no table row.
     */
    public Box getWhiteBoxesRoot() {
        ResourceBundle messages = bundleProvider.getBundle();
        SafeBox box = new SafeBox(_T(messages, "m:whiteboxes.root"), "", null, false, null, BoxType.SAFEBOX_GROUP);
        box.setId(WHITEBOXES_ROOT_ID);
        return box;
    }

    /**
     * Lists safeboxes keyed by the given users which would be left without a key of any other user
     * or without any other user having the grant permission.
     *
     * @param users - ids of the checked users
     */
    public List<ActionPreviewData> getDeletePreview(Collection<Integer> users) {
        // Two aliases of each table are needed because the correlated subqueries below count other
        // rows of the same tables as the outer query.
        BoxKeys bk1 = Tables.BOX_KEYS.as("bk1");
        BoxKeys bk2 = Tables.BOX_KEYS.as("bk2");
        Boxes b1 = Tables.BOXES.as("b1");
        Boxes b2 = Tables.BOXES.as("b2");

        // Number of child rows, such as accounts, under the box, carried into the preview so the
        // impact can be shown.
        Field<Integer> accounts =
            selectCount().from(b2).where(b2.PARENT_ID.equal(bk1.BOX_ID)).asField("accounts");
        // Number of key holders for the box outside the given users, meaning who could still open
        // it afterwards.
        Field<Integer> boxKeys =
            selectCount().from(bk2).where(bk2.BOX_ID.equal(b1.ID), bk2.USER_ID.notIn(users)).asField("boxKeys");
        // Number of ACL rows of users outside the given set that carry GRANT, meaning who could
        // still hand out access.
        Field<Integer> boxRights =
            selectCount().from(ACLS).where(ACLS.BOX_ID.equal(b1.ID), ACLS.USER_ID.notIn(users), hasPerm(Permissions.GRANT)).asField("boxPerms");

        // Groups the keys of the checked users by box and keeps boxes where either outside count
        // is zero. Example: users {5}; box 7 is keyed by users 5 and 6, and user 6 lacks GRANT, so
        // boxKeys is 1 and boxPerms is 0 and box 7 is listed. Only the id, name and account count
        // reach ActionPreviewData.
        return db()
            .select(bk1.BOX_ID, b1.NAME, accounts, boxKeys, boxRights)
            .from(bk1)
            .join(b1).on(b1.ID.eq(bk1.BOX_ID))
            .where(
                b1.TYPE.eq(BoxType.SAFEBOX),
                bk1.USER_ID.in(users)
            )
            .groupBy(bk1.BOX_ID)
            .having(boxKeys.eq(0).or(boxRights.eq(0)))
            .fetch().map(rec -> new ActionPreviewData(rec.value1(), rec.value2(), rec.value3()));
    }

    /**
     * Delete orphaned safeboxes (safeboxes with no key which belongs to any {@link User}).
     */
    public void deleteOrphanedBoxes()  {
        // Each orphaned safe box is destroyed one row at a time while the cursor is read;
        // destroy() removes only that row, not its children.
        DbUtils.forEach(
            db().select(Tables.BOXES.ID,Tables.BOXES.TYPE,Tables.BOXES.NAME).from(Tables.BOXES).where(BOXES_WITHOUT_KEYS_COND),
            rec -> {
                log.debug("deleting {} '{}'", rec.value2(), rec.value3());
                destroy(rec.value1());
            });
    }

    /**
     * Stores the root group with the fixed internal name, owned by the system user, and caches its
     * generated id so later getRootBoxId calls skip the lookup.
     */
    void createRootBox(User systemUser) {
        SafeBox root = new SafeBox(ROOT_BOX_NAME, null, systemUser, false);
        root.setType(BoxType.SAFEBOX_GROUP);
        save(root);
        rootBoxId = root.getId();
    }

    /**
     * Hard-deletes every whitebox. For each one its child rows and all its keys are removed first,
     * and then the whitebox rows are removed in one statement.
     */
    void deleteAllWhiteBoxes() {
        final Condition cond = Tables.BOXES.TYPE.eq(BoxType.WHITEBOX);
        for (Integer whiteboxId : db().select(Tables.BOXES.ID).from(Tables.BOXES).where(cond).fetchInto(Integer.class)) {
            db().delete(Tables.BOXES).where(Tables.BOXES.PARENT_ID.eq(whiteboxId)).execute();
            db().delete(Tables.BOX_KEYS).where(Tables.BOX_KEYS.BOX_ID.eq(whiteboxId)).execute();
        }
        db().delete(Tables.BOXES).where(cond).execute();
    }

    /**
     * The steps run in order within one transaction: the duplicate check, then building the box
     * named after the user, then checking the access code and the user's whitebox state. save must
     * come before createSafeBoxKey because the key needs the new id. Owner and admin permissions
     * and keys follow, the user is marked as a white user, and the white admins are initialized. A
     * failure at any step rolls back everything, including the insert.
     */
    public void createWhiteBox(final AccessCode<User> accessCode) throws AppException {
        transaction(new Transaction.ThrowingTask() {
            @Override
            public void run() throws AppException {
                User whiteUser = accessCode.getUser();

                if (getWhiteBox(whiteUser.getId()) != null) {
                    throw new AppValidationException("m:errors.duplicate.whitebox", "White Envelope already exists");
                }

                SafeBox whitebox = new SafeBox(userService.makeFullName(whiteUser), null, whiteUser, true);
                whitebox.setType(BoxType.WHITEBOX);

                passwordManager.checkAccessCode(accessCode);
                userService.checkWhiteBoxes(whiteUser);
                save(whitebox);
                passwordManager.createSafeBoxKey(whitebox.getId(), accessCode);
                permissionService.setPerms(whiteUser, whitebox, Permissions.WHITEBOX_PERMS);
                passwordManager.createWhiteBoxAdminKeys(accessCode);
                for (User whiteAdmin : userService.listWhiteAdmins(whiteUser)) {
                    permissionService.setPerms(whiteAdmin, whitebox, Permissions.WHITEBOX_PERMS);
                }
                whiteUser.setWhiteUser(Boolean.TRUE);
                userService.save(whiteUser);
                userService.initWhiteAdmins(whiteUser);
            }
        });
    }

    /**
     * Requires a valid access code and an existing whitebox. It recreates the admin keys and
     * grants every listed white admin SUPER on the whitebox, not the WHITEBOX_PERMS used at
     * creation.
     */
    public void reactivateWhiteBox(final AccessCode<User> accessCode) throws AppException {
        transaction(new Transaction.ThrowingTask() {
            @Override
            public void run() throws AppException {
                User whiteUser = accessCode.getUser();

                passwordManager.checkAccessCode(accessCode);
                Box whitebox = getWhiteBox(whiteUser.getId());
                if (whitebox == null) {
                    throw new MissingWhiteBoxException(whiteUser.getUsername());
                }
                userService.checkWhiteBoxes(whiteUser);
                passwordManager.createWhiteBoxAdminKeys(accessCode);

                for (User whiteAdmin : userService.listWhiteAdmins(whiteUser)) {
                    permissionService.setPerms(whiteAdmin, whitebox, Permissions.SUPER);
                }
            }
        });
    }

    /**
     * Ordering rules: boxes of the same type put private before shared and then compare names with
     * the locale collator. A SAFEBOX_GROUP sorts before any other type, and the remaining types
     * follow enum declaration order. Example: private safe box "b" precedes shared safe box "a",
     * and group "z" precedes safe box "a".
     */
    static final class BoxComparator implements Comparator<Box> {
        /**
         * The collator comes from the locale passed at construction, and sort() creates a new
         * comparator for each call.
         */
        private final Collator col;

        private BoxComparator(Locale locale) {
            this.col = Collator.getInstance(locale);
        }

        static BoxComparator forLocale(Locale locale) {
            return new BoxComparator(locale);
        }

        @Override
        public int compare(Box o1, Box o2) {
            int result;
            if (o1.getType() == o2.getType()) {
                boolean priv1 = isTrue(o1.getPrivateBox());
                boolean priv2 = isTrue(o2.getPrivateBox());
                if (priv1 == priv2) {
                    result = col.compare(o1.getName(), o2.getName());
                } else {
                    result = priv1 ? -1 : 1;
                }
            } else if (o1.getType() == BoxType.SAFEBOX_GROUP) {
                result = -1;
            } else if (o2.getType() == BoxType.SAFEBOX_GROUP) {
                result = 1;
            } else {
                // Reached only when the types differ and neither is a group, so the enum
                // declaration order decides, for example between safe boxes and whiteboxes.
                result = o1.getType().compareTo(o2.getType());
            }
            return result;
        }
    }
}
