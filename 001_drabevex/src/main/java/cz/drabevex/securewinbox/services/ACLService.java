package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.passwords.core.ex.PasswordsException;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.beans.MutablePermissions;
import cz.drabevex.securewinbox.beans.ObjectPermissions;
import cz.drabevex.securewinbox.beans.UserACLInfo;
import cz.drabevex.securewinbox.db.DbUtils;
import cz.drabevex.securewinbox.db.EntityProcessor;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.pojos.ACL;
import cz.drabevex.securewinbox.db.schema.Tables;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.BoxKey;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.records.AclsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxesRecord;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.ex.RecordNotFoundException;
import cz.drabevex.securewinbox.ex.ResourceNotAvailableException;
import cz.drabevex.securewinbox.utils.DateUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jooq.Configuration;
import org.jooq.Record1;
import org.jooq.Result;
import org.jooq.ResultQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Control object rights. That means all right modifications have to go through this service
 */
public class ACLService extends ServiceBase {

    private static final Logger log = LoggerFactory.getLogger(ACLService.class);

    @Autowired
    protected BoxService boxService;
    @Autowired
    protected UserService userService;

    @Autowired
    private PasswordManager<Long, Long, User> passwordManager;

    public ACLService(Configuration configuration) {
        super(configuration);
    }

    /**
     * Return ACL info for the specified safe box.
     */
    public List<UserACLInfo> listUserACLInfo(final Long safeBoxId) {
        return transaction(new Transaction.Call<List<UserACLInfo>>() {
            @Override
            public List<UserACLInfo> call() {
                List<UserACLInfo> result = new ArrayList<>();
                Box safeBox = boxService.get(safeBoxId);
                List<User> relevantUsers = listReadACLUsers(safeBoxId);

                for (User u : relevantUsers) {
                    if (u.getEnabled()) {
                        result.add(loadUserACLInfo(u, safeBox));
                    }
                }
                return result;
            }
        });
    }

    /**
     * Any ACL row is enough, whatever its rights value. Only enabled users holding both a private
     * and a public key count.
     */
    public List<Long> listTrusteeUserIds(Long safeBoxId) {
        return db().select(Tables.USERS.ID).from(Tables.USERS)
                .join(Tables.ACLS).on(Tables.USERS.ID.eq(Tables.ACLS.USER_ID))
                .where(Tables.ACLS.BOX_ID.eq(safeBoxId).and(Tables.USERS.PRIVATE_KEY.isNotNull()
                        .and(Tables.USERS.PUBLIC_KEY.isNotNull())
                        .and(Tables.USERS.ENABLED.isTrue())))
                .fetchInto(Long.class);
    }

    /**
     * List all trustees of the safeBox having keys and possibility to decrypt the safe box.
     */
    protected Map<Long, User> listTrusteeUsers(Long safeBoxId) {
        // Same filter as listTrusteeUserIds, keyed by user id.
        return db().select(Tables.USERS.fields()).from(Tables.USERS)
                .join(Tables.ACLS).on(Tables.USERS.ID.eq(Tables.ACLS.USER_ID))
                .where(Tables.ACLS.BOX_ID.eq(safeBoxId).and(Tables.USERS.PRIVATE_KEY.isNotNull()
                        .and(Tables.USERS.PUBLIC_KEY.isNotNull())
                        .and(Tables.USERS.ENABLED.isTrue())))
                .fetchMap(Tables.USERS.ID, User.class);
    }

    /**
     * List all users having keys on the safeBox
     */
    protected Map<Long, User> listUsersWithKeys(Long safeBoxId) {
        // Key holders rather than ACL trustees, with the same user filter.
        return db().select(Tables.USERS.fields()).from(Tables.USERS)
                .join(Tables.BOX_KEYS).on(Tables.USERS.ID.eq(Tables.BOX_KEYS.USER_ID))
                .where(Tables.BOX_KEYS.BOX_ID.eq(safeBoxId).and(Tables.USERS.PRIVATE_KEY.isNotNull()
                        .and(Tables.USERS.PUBLIC_KEY.isNotNull())
                        .and(Tables.USERS.ENABLED.isTrue())))
                .fetchMap(Tables.USERS.ID, User.class);
    }

    private Set<Long> usersWithKeysSet(Long safeBoxId) {
        List<Long> userIds = db().select(Tables.USERS.ID).from(Tables.USERS)
                .join(Tables.BOX_KEYS).on(Tables.USERS.ID.eq(Tables.BOX_KEYS.USER_ID))
                .where(Tables.BOX_KEYS.BOX_ID.eq(safeBoxId).and(Tables.USERS.PRIVATE_KEY.isNotNull()
                        .and(Tables.USERS.PUBLIC_KEY.isNotNull())
                        .and(Tables.USERS.ENABLED.isTrue())))
                .fetchInto(Long.class);
        // The returned set is mutable; updateACLAfterReparent removes entries from it.
        return new HashSet<>(userIds);
    }

    /**
     * List users with READ permissions on the specified safe box or parent safe boxes.
     */
    public List<User> listReadACLUsers(final Long safeBoxId) {
        // using map to avoid duplicates
        final Map<Long, User> userMap = new HashMap<>();
        boxService.runFromBranchToRoot(new EntityProcessor<Box>() {
            @Override
            public boolean process(Box safeBox) {
                // if the entity is safebox all users with keys has READ permissions, if the entity is not safebox
                // users from acl list have READ permissions
                if (safeBox.getType() == BoxType.SAFEBOX) {
                    userMap.putAll(listUsersWithKeys(safeBox.getId()));
                } else {
                    userMap.putAll(listTrusteeUsers(safeBox.getId()));
                }
                // check if private SafeBox reached. In private SafeBox only trustees have access
                if (ValueUtil.isTrue(safeBox.getPrivate())) {
                    return false;
                }
                return true;
            }
        }, safeBoxId);

        // Order follows HashMap values and is unspecified.
        return new ArrayList<>(userMap.values());
    }

    /**
     * Returns final permissions for the specified user on the specified safebox.
     */
    public ObjectPermissions getPermissions(final Long userId, Long safeBoxId) {
        final MutablePermissions permissions = new MutablePermissions();
        // Walks from the given box toward the root and adds up rights along the way; returning
        // false stops the walk. A SAFEBOX where the user has no key ends the walk unless rights
        // were already collected below it.
        boxService.runFromBranchToRoot(new EntityProcessor<Box>() {
            @Override
            public boolean process(Box safeBox) {
                /*
                    The key is checked first. After that acl is checked to apply remaining permissions.
                 */
                if (safeBox.getType() == BoxType.SAFEBOX) {
                    // A non-empty key on a SAFEBOX is what grants READ there; ACL rights are added
                    // on top of it.
                    if (hasKey(userId, safeBox.getId())) {
                        permissions.plusRead();
                    } else if (permissions.getAcl() == 0L) {
                        // user does not have the safe box key and no rights were collected so far,
                        // stop walking the branch
                        return false;
                    }
                }

                Acl acl = get(safeBox.getId(), userId);
                if (acl != null && ValueUtil.isNotZero(acl.getRights())) {
                    permissions.plus(acl.getRights());
                }

                // Boxes above a private box add nothing.
                if (ValueUtil.isTrue(safeBox.getPrivate())) {
                    return false;
                }

                return true;
            }
        }, safeBoxId);
        return permissions.toObjectPermissions();
    }

    public boolean canCreateSafeBox(Long userId, Long safeBoxId) {
        // The root accepts any user; an invalid id is always refused.
        return ValueUtil.isValidID(safeBoxId) && (ValueUtil.isEqual(safeBoxId, boxService.getRootBoxId()) || getPermissions(userId, safeBoxId).canCreate());
    }

    /**
     * Move is a combination of delete and create
     */
    public boolean canMoveSafeBox(Long userId, Long safeBoxId, Long destinationSafeBoxId) {
        // Needs DELETE on the moved box and CREATE on the destination.
        return getPermissions(userId, safeBoxId).canDelete() && canCreateSafeBox(userId, destinationSafeBoxId);
    }

    /**
     * Sets the new permissions on the specified safe box for the specified user. The user has to have MODIFY_ACL
     * permission.
     */
    public void setPermissions(final Long userId, final Long safeBoxId, final Long currentUserId, final String accessKey,
                               final ObjectPermissions objectPermissions) throws AppException {
        // All checks and writes run in one transaction, so a thrown access, not-found or
        // escalation error rolls back any keys created so far.
        transaction(new Transaction.ThrowingTask() {
            @Override
            public void run() throws AppException {
                // A zero currentUserId skips the MODIFY_ACL check entirely.
                if (ValueUtil.isNotZero(currentUserId) && !getPermissions(currentUserId, safeBoxId).canModifyACL()) {
                    throw new AccessDeniedException("Cannot modify safe box rights");
                }
                Box safeBox = boxService.get(safeBoxId);
                if (safeBox == null) {
                    throw new RecordNotFoundException(safeBoxId, "SafeBox");
                }
                if (boxService.isDeleted(safeBox)) {
                    throw new ResourceNotAvailableException("SafeBox: id=" + safeBox.getId());
                }

                if (objectPermissions.canRead()) {
                    // grant READ permission
                    if (!getPermissions(userId, safeBoxId).canRead()) {
                        // create SafeBox keys for the user
                        createKeysInternal(userId, safeBox, accessKey);
                    }
                    createAclRecord(userId, safeBoxId, objectPermissions);
                } else {
                    // revoke READ permission
                    // guard that the user does not have other path to the SafeBox to prevent unauthorized acl to be set
                    checkParentObjectReadPermissions(userId, safeBox);
                    removeSafeBoxPerms(userId, safeBox);
                }
            }
        });
    }

    public void setAcl(final Long userId, final Long safeBoxId, final ObjectPermissions objectPermissions) {
        transaction(new Transaction.Task() {
            @Override
            public void run() {
                // Updates only an existing row and fails when none exists yet for this box and
                // user.
                if (get(safeBoxId, userId) == null) {
                    throw new AppRuntimeException("acl has to be set by the setPermissions method first");
                }
                createAclRecord(userId, safeBoxId, objectPermissions);
            }
        });
    }

    protected void createAclRecord(final Long userId, final Long safeBoxId,
                                   final ObjectPermissions objectPermissions) {
        final Timestamp now = DateUtil.timestamp();
        final Acl acl = new Acl(null, safeBoxId, userId, Long.valueOf(objectPermissions.getAcl()), now, now);
        saveACLRecord(acl);
    }

    /**
     * Add ACL flag
     */
    public void addACLFlag(final Long safeBoxId, final Long userId, final Long currentUserId, long flag) {
        transaction(new Transaction.Task() {
            public void run() {
                if (getPermissions(currentUserId, safeBoxId).canModifyACL()) {
                    final Acl acl = get(safeBoxId, userId);
                    if (acl == null) {
                        throw new AppRuntimeException("acl has to be set by the setPermissions method first");
                    }
                    // Bitwise union: for example, rights 6 with flag 8 give 14. Requires an
                    // existing ACL row and MODIFY_ACL for currentUserId.
                    acl.setRights(acl.getRights() | flag);
                    saveACLRecord(acl);
                } else {
                    throw new AccessDeniedException();
                }
            }
        });

    }

    /**
     * Remove ACL flag
     */
    public void removeACLFlag(final Long safeBoxId, final Long userId, final Long currentUserId, long flag) {
        transaction(new Transaction.Task() {
            public void run() {
                if (getPermissions(currentUserId, safeBoxId).canModifyACL()) {
                    final Acl acl = get(safeBoxId, userId);
                    if (acl == null) {
                        throw new AppRuntimeException("acl has to be set by the setPermissions method first");
                    }
                    // Clears only the flag bits: for example, 14 with flag 4 gives 10.
                    acl.setRights(acl.getRights() & ~flag);
                    saveACLRecord(acl);
                } else {
                    throw new AccessDeniedException();
                }
            }
        });
    }

    /**
     * Creates the missing keys of the given user for the safe box and its non-private subtree.
     *
     * @param userId   id of the new safe box READ trustee
     * @param safeBox  new safe box
     * @param accessKey access key used to hand over the safe box key
     */
    public void createKeys(final Long userId, final Box safeBox, final String accessKey) throws AppException {
        transaction(new Transaction.ThrowingTask() {
            @Override
            public void run() throws AppException {
                createKeysInternal(userId, safeBox, accessKey);
            }
        });
    }

    public void removeACLRecord(Long boxId, Long userId) {
        // Deletes only the ACL row. Keys stay, and no permission check is made.
        db().delete(Tables.ACLS).where(Tables.ACLS.BOX_ID.eq(boxId).and(Tables.ACLS.USER_ID.eq(userId))).execute();
    }

    /**
     * Remove all the permissions for the user from the safe box and all its subtree.
     */
    protected void removeSafeBoxPerms(Long userId, Box safeBox) {
        // Box types other than SAFEBOX and SAFEBOX_GROUP are not touched.
        if (safeBox.getType() == BoxType.SAFEBOX) {
            deleteAcl(safeBox.getId(), userId);
            deleteKey(safeBox.getId(), userId);
        } else if (safeBox.getType() == BoxType.SAFEBOX_GROUP) {
            final ResultQuery<BoxesRecord> query = db().selectFrom(Tables.BOXES)
                    .where(Tables.BOXES.PARENT_ID.eq(safeBox.getId()));
            try (DbUtils.CloseableCursor<BoxesRecord> cursor = DbUtils.cursor(query)) {
                for (final BoxesRecord record : cursor) {
                    Box box = record.into(Box.class);
                    // Children that are private, or that carry their own ACL row for the user,
                    // keep that user's rights; only inherited access is stripped.
                    if (!box.getPrivate() && notExistsACLRecord(userId, box)) {
                        removeSafeBoxPerms(userId, box);
                    }
                }
            }
            deleteAcl(safeBox.getId(), userId);
        }
    }

    private void deleteKey(Long safeBoxId, Long userId) {
        db().delete(Tables.BOX_KEYS).where(
                Tables.BOX_KEYS.BOX_ID.eq(safeBoxId)
                        .and(Tables.BOX_KEYS.USER_ID.eq(userId))).execute();
    }

    protected boolean hasKey(Long userId, Long safeBoxId) {
        final BoxKey boxKey = db().selectFrom(Tables.BOX_KEYS).where(
                Tables.BOX_KEYS.BOX_ID.eq(safeBoxId)
                        .and(Tables.BOX_KEYS.USER_ID.eq(userId))).fetchOneInto(BoxKey.class);
        // A row with an empty key does not count.
        return boxKey != null && ValueUtil.isNotEmpty(boxKey.getKey());
    }

    protected boolean notExistsACLRecord(Long userId, Box box) {
        // Any ACL row counts, even one with zero rights.
        boolean aclExists = db().selectOne().from(Tables.ACLS).where(
                Tables.ACLS.BOX_ID.eq(box.getId())
                        .and(Tables.ACLS.USER_ID.eq(userId))).limit(1).fetchCount() > 0;
        if (log.isDebugEnabled()) {
            log.debug("ACL exists (" + aclExists + ") " + box.getId() + " " + userId);
        }
        return !aclExists;
    }

    protected void checkParentObjectReadPermissions(Long userId, Box box) {
        // The root and private boxes inherit nothing, so there is no parent path to check.
        if (ValueUtil.isNotEqual(box.getId(), boxService.getRootBoxId()) && ValueUtil.isNotTrue(box.getPrivate())) {
            // check if user has READ right to parent SafeBox to avoid READ right escalation
            if (getPermissions(userId, box.getParentId()).canRead()) {
                throw new AppRuntimeException("m:acl.unable.set",  "cannot override parent permissions");
            }
        }
    }

    /**
     * Create missing SafeBox keys for the user on the safebox and its non-private subtree
     */
    protected void createKeysInternal(Long userId, Box safeBox, String accessKey) throws PasswordsException {
        if (safeBox.getType() == BoxType.SAFEBOX) {
            if (!hasKey(userId, safeBox.getId())) {
                // The key is given by the current user, not by userId, using accessKey.
                passwordManager.giveSafeBoxKey(userService.getCurrentUser(), userService.get(userId), safeBox.getId(), accessKey);

            }
        } else {
            try (final DbUtils.CloseableCursor<BoxesRecord> cursor = DbUtils.cursor(
                    db().selectFrom(Tables.BOXES).where(
                            Tables.BOXES.PARENT_ID.eq(safeBox.getId())))) {
                for (final BoxesRecord record : cursor) {
                    final Box entity = record.into(Box.class);
                    // Private children are skipped, so granting on a group never adds keys below a
                    // private box.
                    if (ValueUtil.isNotTrue(entity.getPrivate())) {
                        createKeysInternal(userId, entity, accessKey);
                    }
                }
            }
        }
    }

    private void deleteAcl(Long safeBoxId, Long userId) {
        db().delete(Tables.ACLS)
                .where(Tables.ACLS.BOX_ID.eq(safeBoxId).and(Tables.ACLS.USER_ID.eq(userId))).execute();
    }

    public void saveACLRecord(Acl acl) {
        // Upsert keyed by box and user, which keeps at most one row per pair.
        AclsRecord aclRec = getRecord(acl.getBoxId(), acl.getUserId());

        if (aclRec == null) {
            aclRec = db().newRecord(Tables.ACLS);
        }

        final Long prevId = aclRec.getId();
        final Timestamp created = aclRec.getCreated();
        // from() copies every pojo field, id and created included, so both are saved above and
        // restored for an update. On insert, created and modified are always set to now, whatever
        // the pojo held.
        aclRec.from(acl);

        Timestamp now = DateUtil.timestamp();
        if (prevId != null) { //update the existing record
            aclRec.setId(prevId);
            aclRec.setCreated(created);
            aclRec.setModified(now);

            aclRec.update();

        } else {
            aclRec.setCreated(now);
            aclRec.setModified(now);

            aclRec.insert();

        }
        acl.setId(aclRec.getId());
        if (log.isDebugEnabled()) {
            log.debug("ACL saved for user:" + acl.getUserId());
        }
    }

    /**
     * Used to grant the rights to manage SafeBoxes to the new user
     */
    public void addSafeboxAdminACL(User user) {
        // grant rights on the root SafeBox
        final ACL acl = new ACL();
        Long userId = user.getId();
        acl.setBoxId(boxService.getRootBoxId());
        acl.setUserId(userId);
        // The same 14 that chown grants to a new owner.
        acl.setRights(14L);
        saveACLRecord(acl);
    }

    /**
     * Generate SafeBox keys for all users with READ permission on the parent who do not have them.
     *
     * @param safeBox a SafeBox for which keys will be created
     */
    public void createKeysForUsers(final Box safeBox, String accessKey) throws PasswordsException {
        // The current user gives a key to every READ user of the parent who lacks one. For other
        // box types this recurses into all children, private ones included, unlike
        // createKeysInternal.
        if (safeBox.getType() == BoxType.SAFEBOX) {
            final Set<Long> usersWithKeys = usersWithKeysSet(safeBox.getId());
            List<User> users = listReadACLUsers(safeBox.getParentId());
            for (final User user : users) {
                if (!usersWithKeys.contains(user.getId())) {
                    passwordManager.giveSafeBoxKey(userService.getCurrentUser(), user, safeBox.getId(), accessKey);
                }
            }
        } else {
            try (final DbUtils.CloseableCursor<BoxesRecord> cursor = DbUtils.cursor(
                    db().selectFrom(Tables.BOXES).where(
                            Tables.BOXES.PARENT_ID.eq(safeBox.getId())))) {
                for (final BoxesRecord record : cursor) {
                    final Box box = record.into(Box.class);
                    createKeysForUsers(box, accessKey);
                }
            }
        }
    }

    public void removeACLRecord(final Long safeBoxId, final Long userId, final Long currentUserId) {
        if (getPermissions(currentUserId, safeBoxId).canModifyACL()) {
            final Box safeBox = boxService.get(safeBoxId);
            deleteAcl(safeBoxId, userId);
            // point of this method is to revoke READ right from the SafeBox. If the user has get back the READ right
            // by ACL on the parent SafeBox the right is not revoked
            if (ValueUtil.isTrue(safeBox.getPrivate()) || !getPermissions(userId, safeBox.getParentId()).canRead()) {
                removeSafeBoxPerms(userId, safeBox);
            }
        } else {
            throw new AccessDeniedException();
        }
    }

    /**
     * Sets the current effective permissions of all READ users as their permissions on the safe box
     */
    public void copyRightsFromParent(Long currentUserId, Box oldData, String accessKey) throws AppException {
        // The user list is read before any change. Each user's effective rights, inherited ones
        // included, become a box-level ACL through setPermissions. That means currentUserId needs
        // MODIFY_ACL unless it is zero.
        List<User> users = listReadACLUsers(oldData.getId());
        for (User user : users) {
            ObjectPermissions perms = getPermissions(user.getId(), oldData.getId());
            setPermissions(user.getId(), oldData.getId(), currentUserId, accessKey, perms);
        }
    }

    /**
     * Update ACL of a non-private safe box after it was moved:
     *
     * <ol>
     * 		<li>all READ users of the new parent get keys on safeBox,</li>
     * 		<li>the current user keeps the rights from the original parent,</li>
     * 		<li>users with keys who are neither READ users of the new parent nor trustees lose their keys.</li>
     * </ol>
     *
     * @param safeBox       moved safe box
     * @param origParentId  id of the original parent
     * @param currentUserId id of the current user
     * @param accessCode    access key used to hand over the safe box keys
     * @throws AppException
     */
    public void updateACLAfterReparent(final Box safeBox, final Long origParentId,
            final Long currentUserId, final String accessCode) throws AppException {

        // Private boxes and non-SAFEBOX boxes are left untouched. After this, the moved box's key
        // holders are: READ users of the new parent, the box's own ACL trustees, and possibly the
        // current user. Every other key is deleted.
        if (safeBox.getType() == BoxType.SAFEBOX && ValueUtil.isNotTrue(safeBox.getPrivate())) {

            List<User> users = listReadACLUsers(safeBox.getParentId());
            // This set is mutable. After the loop it holds only key holders who are not READ users
            // of the new parent.
            Set<Long> usersWithKeys = usersWithKeysSet(safeBox.getId());

            // give keys to READ users of the new parent, the remaining users are candidates for key removal
            for (User user : users) {
                if (!usersWithKeys.contains(user.getId())) {
                    createKeys(user.getId(), safeBox, accessCode);
                }
                usersWithKeys.remove(user.getId());
            }

            // current user keeps the rights from the original parent
            if (usersWithKeys.contains(currentUserId)) {
                usersWithKeys.remove(currentUserId);
                final Acl origParentAcl = get(origParentId, currentUserId);
                if (origParentAcl != null && ValueUtil.isNotZero(origParentAcl.getRights())) {
                    // create user acl
                    createAclRecord(currentUserId, safeBox.getId(), new ObjectPermissions(origParentAcl.getRights()));
                }
            }

            // remove all keys from usersWithKeys set which are on trustee user acl list
            usersWithKeys.removeAll(listTrusteeUserIds(safeBox.getId()));

            // Whatever is left in the set loses its key. jOOQ renders IN over an empty set as a
            // false condition, so nothing is deleted then.
            db().delete(Tables.BOX_KEYS)
                .where(
                    Tables.BOX_KEYS.BOX_ID.eq(safeBox.getId())
                        .and(
                        Tables.BOX_KEYS.USER_ID.in(usersWithKeys)))
                .execute();

        }
    }

    public void deleteAcls(Long userId) {
        db().delete(Tables.ACLS).where(Tables.ACLS.USER_ID.eq(userId)).execute();
    }

    public void chownToRemaining(final Long userId, final Long fallbackOwnerId) {
        // All ids are fetched before any owner is changed, so the updates do not disturb the
        // iteration.
        final Result<Record1<Long>> cursor = db().select(Tables.BOXES.ID)
                .from(Tables.BOXES)
                    .where(Tables.BOXES.OWNER_USER_ID.eq(userId)).fetch();

        for (final Record1<Long> box : cursor) {
            final Long boxId = box.value1();
            chownToRemaining(boxId, userId, fallbackOwnerId);
        }
    }

    public void chownToRemaining(final Long boxId, final Long userId, final Long fallbackOwnerId) {
        UserACLInfo candidate = null;
        Box box = boxService.get(boxId);
        // Acts only on an existing box still owned by userId, so a repeated call does nothing.
        if (box != null && ValueUtil.isEqual(userId, box.getOwnerUserId())) {
            List<UserACLInfo> acls = listUserACLInfo(boxId);
            candidate = findOwnerCandidate(userId, acls);

            if (candidate != null) {
                chown(boxId, candidate);
            }
            else {
                log.debug("setting box {} owner to fallback user {}", boxId, fallbackOwnerId);
                // The fallback owner gets no ACL change.
                chown(boxId, fallbackOwnerId);
            }
        }
    }

    /**
     * Set candidate user to owner for box specified with boxId. If the candidate does not have
     * full rights set the full rights for candidate for this box.
     */
    private void chown(Long boxId, UserACLInfo candidate) {
        // Compares effective rights but writes box-level rights: a candidate short of 14 gets its
        // box ACL row created or overwritten with 14.
        if (candidate.getEffectiveACL() != 14L) {
            Acl acl = get(boxId, candidate.getUser().getId());
            if (acl == null) {
                Timestamp now = DateUtil.timestamp();
                saveACLRecord(new Acl(null, boxId, candidate.getUser().getId(),
                        Long.valueOf(14L), now, now));
            }
            else {
                acl.setRights(14L);
                saveACLRecord(acl);
            }
        }
        chown(boxId, candidate.getUser().getId());
    }

    private UserACLInfo findOwnerCandidate(final Long userId, List<UserACLInfo> acls) {
        UserACLInfo candidate = null;
        for (UserACLInfo acl : acls) {
            if (ValueUtil.isNotEqual(userId, acl.getUser().getId())
                    && (candidate == null || hasMoreRights(acl, candidate))) {
                candidate = acl;
                if (log.isDebugEnabled()) {
                    log.debug("new owner candidate " + JsonUtils.toString(acl));
                }
            }
        }
        return candidate;
    }

    private int chown(final Long boxId, final Long userId) {
        return db().update(Tables.BOXES).set(Tables.BOXES.OWNER_USER_ID, userId)
                .where(Tables.BOXES.ID.eq(boxId)).execute();
    }

    private boolean hasMoreRights(UserACLInfo acl, UserACLInfo candidate) {
        return acl.getEffectiveACL() > candidate.getEffectiveACL();
    }

    protected UserACLInfo loadUserACLInfo(final User user, final Box safeBox) {
        final UserACLInfo userACLInfo = new UserACLInfo();
        userACLInfo.setUser(user);
        userACLInfo.setEffectiveACL(getPermissions(user.getId(), safeBox.getId()).getAcl());
        Acl acl = get(safeBox.getId(), user.getId());
        if (acl != null) {
            userACLInfo.setBoxLevelACL(acl.getRights());
        }

        // Parent-level rights stay unset for a box with no parent or a private box, since neither
        // inherits.
        if (ValueUtil.isNotZero(safeBox.getParentId()) && ValueUtil.isNotTrue(safeBox.getPrivate())) {
            userACLInfo.setParentLevelEffectiveACL(getPermissions(user.getId(), safeBox.getParentId()).getAcl());
        }
        return userACLInfo;
    }

    protected Acl get(Long boxId, Long userId) {
        // fetchOneInto throws when more than one row matches; saveACLRecord keeps each box and
        // user pair unique.
        return db().selectFrom(Tables.ACLS)
                .where(Tables.ACLS.BOX_ID.eq(boxId).and(Tables.ACLS.USER_ID.eq(userId))).fetchOneInto(Acl.class);
    }

    protected List<Acl> list(Long boxId) {
        return db().selectFrom(Tables.ACLS).where(Tables.ACLS.BOX_ID.eq(boxId)).fetchInto(Acl.class);
    }

    private AclsRecord getRecord(Long boxId, Long userId) {
        final AclsRecord rec
                = db().selectFrom(Tables.ACLS)
                .where(Tables.ACLS.BOX_ID.eq(boxId).and(Tables.ACLS.USER_ID.eq(userId))).fetchOne();
        return rec;
    }
}
