/*
 * Computes and changes per-user access rights on a tree of boxes, combining ACL rows, box key rows
 * and license limits. Effective rights are built by walking from a box toward the root through
 * BoxService, adding a read right where the user holds a key on a SAFEBOX and OR-ing in ACL
 * rights, with private boxes ending the walk. Granting read creates missing box keys through the
 * password manager before the ACL row is written, and revoking deletes ACL rows and keys,
 * recursing through group children. The ownership, reparent and copy operations are built on these
 * same queries and on saveACLRecord, which writes at most one row per box and user.
 */
package cz.drabevex.securewinbox.services;

import static cz.drabevex.libs.util.ValueUtil.isNotTrue;
import static cz.drabevex.libs.util.ValueUtil.isTrue;
import static cz.drabevex.securewinbox.db.schema.Tables.ACLS;
import static cz.drabevex.securewinbox.db.schema.Tables.BOXES;
import static cz.drabevex.securewinbox.db.schema.Tables.BOX_KEYS;
import static cz.drabevex.securewinbox.db.schema.Tables.USERS;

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
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.BoxKey;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.records.AclsRecord;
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

import javax.annotation.Resource;

import org.jooq.Condition;
import org.jooq.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ACLService extends ServiceBase {

    /**
     * Used only for debug output about ACL existence and owner candidates.
     */
    private static final Logger log = LoggerFactory.getLogger(ACLService.class);

    @Resource
    protected BoxService boxService;
    @Resource
    protected UserService userService;
    @Resource
    protected LicenseService licenseService;
    @Resource
    private PasswordManager<Integer, Integer, User> passwordManager;

    public ACLService(Configuration configuration) {
        super(configuration);
    }

    /**
     * Builds one UserACLInfo for each user found by listReadACLUsers on the box, all inside a
     * single transaction; chownToRemaining uses the result to pick a new owner.
     */
    public List<UserACLInfo> listUserACLInfo(final Integer safeBoxId) {
        return transaction(new Transaction.Call<List<UserACLInfo>>() {            
            @Override
            public List<UserACLInfo> call() {
                List<UserACLInfo> result = new ArrayList<>();
                Box safeBox = boxService.get(safeBoxId);
                List<User> relevantUsers = listReadACLUsers(safeBoxId);
                for (User u : relevantUsers) {
                    result.add(loadUserACLInfo(u, safeBox));
                }
                return result;
            }
        });
    }

    /**
     * True when every bit of perm is set in RIGHTS: with perm 6 and rights 7, 7 & 6 = 6 matches,
     * but with rights 5, 5 & 6 = 4 does not.
     */
    private static Condition hasPerm(int perm) {
        return ACLS.RIGHTS.bitAnd(perm).eq(perm);
    }

    /**
     * Collects users from the box and its ancestors, with each box contributing either its key
     * holders or its ACL trustees. The map is keyed by user id, so a user found on several boxes
     * appears once.
     */
    public List<User> listReadACLUsers(Integer safeBoxId) {
        final Map<Integer, User> userMap = new HashMap<>();
        boxService.runFromBranchToRoot(new EntityProcessor<Box>() {
            @Override
            public boolean process(Box safeBox) {
                // SAFEBOX and WHITEBOX boxes count users by their box keys; every other type
                // counts users by their ACL rows.
                if (safeBox.getType() == BoxType.SAFEBOX || safeBox.getType() == BoxType.WHITEBOX) {
                    userMap.putAll( listUsersWithKeys(safeBox.getId()) );
                } else {
                    userMap.putAll( listTrusteeUsers(safeBox.getId()) );
                }
                // A private box answers false to runFromBranchToRoot, and any other box answers
                // true.
                if (isTrue(safeBox.getPrivateBox())) {
                    return false;
                }
                return true;
            }
        }, safeBoxId);
        return new ArrayList<>(userMap.values());
    }

    public ObjectPermissions getPermissions(User user, Box safeBox) {
        return getPermissions(user.getId(), safeBox.getId());
    }

    /**
     * Accumulates rights box by box along runFromBranchToRoot. A SAFEBOX adds read when the user
     * holds a non-empty key on it. When the user has no key on a SAFEBOX and nothing has been
     * collected yet, the callback returns false right away, so that box's own ACL row is not read.
     */
    public ObjectPermissions getPermissions(final Integer userId, Integer safeBoxId) {
        final MutablePermissions permissions = new MutablePermissions();
        boxService.runFromBranchToRoot(new EntityProcessor<Box>() {

            @Override
            public boolean process(Box safeBox) {
                if (safeBox.getType() == BoxType.SAFEBOX) {
                    if (hasKey(userId, safeBox.getId())) {
                        permissions.plusRead();
                    } else if (permissions.hasNone()) {
                        return false;
                    }
                }
                // ACL rights are merged for every box type, including a SAFEBOX where the user
                // holds no key but has rights from a deeper box.
                Acl acl = get(safeBox.getId(), userId);
                if (acl != null) {
                    permissions.plus(acl.getRights());
                }
                if (ValueUtil.isTrue(safeBox.getPrivateBox())) {
                    return false;
                }
                return true;
            }
        }, safeBoxId);
        
        ObjectPermissions result = permissions.toObjectPermissions();
        // While licenses are insufficient, any result that includes read becomes exactly READ and
        // anything else becomes NONE, so create, delete or grant rights are never reported.
        if (hasOnlyReadPermissions()) {
            return result.canRead() ? ObjectPermissions.READ : ObjectPermissions.NONE;
        }
        return result;
    }

    private boolean hasOnlyReadPermissions() {
        return !licenseService.hasEnoughUserLicenses() || !licenseService.hasEnoughDomainLicenses();
    }

    /**
     * The root box id needs no permission check at all, so any user may create there; an invalid
     * id gives false before any lookup.
     */
    public boolean canCreateSafeBox(Integer userId, Integer safeBoxId) {
        return ValueUtil.isValidID(safeBoxId) && 
                (ValueUtil.isEqual(safeBoxId, boxService.getRootBoxId()) || getPermissions(userId, safeBoxId).canCreate());
    }

    /**
     * Moving needs delete on the box being moved and create on the destination, checked in that
     * order.
     */
    public boolean canMoveSafeBox(Integer userId, Integer safeBoxId, Integer destinationSafeBoxId) {
        return getPermissions(userId, safeBoxId).canDelete() && canCreateSafeBox(userId, destinationSafeBoxId);
    }

    public void setRootPermissions(User user, User currentUser, String accessCode, ObjectPermissions perms) throws AppException {
        setPermissions(user.getId(), boxService.getRootBoxId(), currentUser.getId(), accessCode, perms);        
    }

    public void setPermissions(User user, Box safeBox, User currentUser, String accessCode, ObjectPermissions perms) throws AppException {
        setPermissions(user.getId(), safeBox.getId(), currentUser.getId(), accessCode, perms);
    }

    /**
     * A zero currentUserId skips the grant check. Granting read creates keys only when the user
     * cannot read yet, then writes the ACL row. Revoking first refuses when the parent would still
     * give read, then strips rights and keys.
     */
    public void setPermissions(final Integer userId, final Integer safeBoxId, final Integer currentUserId, final String accessKey, final ObjectPermissions perms) throws AppException {
        transaction(new Transaction.ThrowingTask() {

            @Override
            public void run() throws AppException {
                if (ValueUtil.isNotZero(currentUserId) && !getPermissions(currentUserId, safeBoxId).canGrant()) {
                    throw new AccessDeniedException("Cannot modify Safe Box rights");
                }
                Box safeBox = boxService.get(safeBoxId);
                if (safeBox == null) {
                    throw new RecordNotFoundException(safeBoxId, "SafeBox");
                }
                if (boxService.isDeleted(safeBox)) {
                    throw new ResourceNotAvailableException("SafeBox: id=" + safeBox.getId());
                }
                if (perms.canRead()) {
                    // Checked before createAclRecord so that the rights being written cannot make
                    // this test pass and skip key creation.
                    if (!getPermissions(userId, safeBoxId).canRead()) {
                        createKeysInternal(userId, safeBox, accessKey);       
                    }
                    createAclRecord(userId, safeBoxId, perms);
                } else {
                    checkParentObjectReadPermissions(userId, safeBox);
                    removeSafeBoxPerms(userId, safeBox);
                }
            }
        });
    }

    /**
     * Writes the ACL row directly, with no grant check and no key creation, unlike setPermissions.
     */
    public void setAcl(final Integer userId, final Integer safeBoxId, final ObjectPermissions objectPermissions) {
        transaction(new Transaction.Task() {
            @Override
            public void run() {
                createAclRecord(userId, safeBoxId, objectPermissions);
            }
        });
    }

    /**
     * Saves a record to the ACL table. Used by the setPermissions method.
     * 
     * @param userId
     * @param safeBoxId
     * @param objectPermissions 
     */
    protected void createAclRecord(Integer userId, Integer safeBoxId, ObjectPermissions objectPermissions) {
        Timestamp now = DateUtil.timestamp();
        // Both timestamps are set here, but saveACLRecord keeps the stored created value when a
        // row for this box and user already exists.
        Acl acl = new Acl(safeBoxId, userId, (int) objectPermissions.getAcl(), null, null, now, now);
        saveACLRecord(acl);
    }

    /**
     * Requires an existing ACL row and ORs the flag into it: rights 5 with flag 2 becomes 7.
     */
    public void addACLFlag(final Integer safeBoxId, final Integer userId, final Integer currentUserId, final int flag) {
        transaction(new Transaction.Task() {
            @Override
            public void run() {   
                if (getPermissions(currentUserId, safeBoxId).canGrant()) {
                    Acl acl = get(safeBoxId, userId);
                    if (acl == null) {
                        throw new AppRuntimeException("ACL has to be set by the setPermissions method first");
                    }
                    acl.setRights(acl.getRights() | flag);
                    saveACLRecord(acl);
                } else {
                    throw new AccessDeniedException();
                }                
            }
        });
    }

    /**
     * Clears the flag bits from an existing ACL row: rights 7 with flag 4 becomes 3.
     */
    public void removeACLFlag(final Integer safeBoxId, final Integer userId, final Integer currentUserId, final int flag) {
        transaction(new Transaction.Task() {
            @Override
            public void run() {   
                if (getPermissions(currentUserId, safeBoxId).canGrant()) {
                    Acl acl = get(safeBoxId, userId);
                    if (acl == null) {
                        throw new AppRuntimeException("ACL has to be set by the setPermissions method first");
                    }
                    acl.setRights(acl.getRights() & ~flag);
                    saveACLRecord(acl);
                } else {
                    throw new AccessDeniedException();
                }                
            }
        });
    }
    
    /**
     * Transactional wrapper around createKeysInternal, used by updateACLAfterReparent for each
     * user that needs a key.
     */
    public void createKeys(final Integer userId, final Box safeBox, final String accessKey) throws AppException { 
        transaction(new Transaction.ThrowingTask() {
            @Override
            public void run() throws AppException {
                createKeysInternal(userId, safeBox, accessKey);
            }
        });       
    }

    /**
     * A SAFEBOX loses both its ACL row and the user's key. A SAFEBOX_GROUP recurses into its
     * non-private children that have no ACL row of their own for this user, then drops its own
     * row. Other box types are left unchanged.
     */
    protected void removeSafeBoxPerms(Integer userId, Box safeBox) {
        if (safeBox.getType() == BoxType.SAFEBOX) {
            deleteAcl(safeBox.getId(), userId);
            deleteKey(safeBox.getId(), userId);
        } else if (safeBox.getType() == BoxType.SAFEBOX_GROUP) {
            DbUtils.forEach(
                db().selectFrom(BOXES).where(BOXES.PARENT_ID.eq(safeBox.getId()), BOXES.PRIVATE_BOX.isFalse()),
                box -> {
                    // Children with their own ACL row for the user keep their rights, because
                    // those do not come only from this group.
                    if (notExistsACLRecord(userId, box)) {
                        removeSafeBoxPerms(userId, box);                
                    }
                }, Box.class);
            deleteAcl(safeBox.getId(), userId);
        }
    }

    /**
     * Throws when the user could still read the parent, because the rights of a non-private box
     * are inherited and removing the box-level row alone would not take read away. The root and
     * private boxes are never checked.
     */
    protected void checkParentObjectReadPermissions(Integer userId, Box box) {
        if (ValueUtil.isNotEqual(box.getId(), boxService.getRootBoxId()) && isNotTrue(box.getPrivateBox())) {
            if (getPermissions(userId, box.getParentId()).canRead()) {
                throw new AppRuntimeException("m:acl.unable.set", "cannot override parent permissions");
            }
        }
    }

    /**
     * A SAFEBOX gets a key for the user only if none is held. Any other box type recurses into its
     * non-private children, so keys reach every SAFEBOX below it that inherits from it.
     */
    protected void createKeysInternal(Integer userId, Box safeBox, String accessKey) throws PasswordsException {
        if (safeBox.getType() == BoxType.SAFEBOX) {
            if (!hasKey(userId, safeBox.getId())) {
                passwordManager.giveSafeBoxKey(userService.getCurrentUser(), userService.get(userId), safeBox.getId(), accessKey);
            }
        } else {
            DbUtils.forEach(
                db().selectFrom(BOXES).where(BOXES.PARENT_ID.eq(safeBox.getId()), BOXES.PRIVATE_BOX.isFalse()),
                box -> createKeysInternal(userId, box, accessKey), Box.class);
        }
    }

    /**
     * Gives the user the value 15 on the root box, the value that chown writes as full rights; it
     * runs without its own transaction.
     */
    public void addSafeboxAdminACL(User user) {
        ACL acl = new ACL();
        Integer userId = user.getId();
        acl.setBoxId(boxService.getRootBoxId());
        acl.setUserId(userId);
        acl.setRights(15);
        saveACLRecord(acl);
    }
    
    // ========== ACL helpers ======================
    
    public void createKeysForUsers(Box safeBox, String accessKey) throws PasswordsException {
        // A SAFEBOX gives a key to every user readable from its parent who lacks one; this uses
        // the parent, not the box, so the result does not depend on the box's own key rows.
        if (safeBox.getType() == BoxType.SAFEBOX) {
            Set<Integer> usersWithKeys = usersWithKeysSet(safeBox.getId());
            List<User> users = listReadACLUsers(safeBox.getParentId());
            for (User user : users) {
                if (!usersWithKeys.contains(user.getId())) {
                    passwordManager.giveSafeBoxKey(userService.getCurrentUser(), user, safeBox.getId(), accessKey);
                }
            }
        } else {
            // Unlike createKeysInternal, this recursion does not filter out private children.
            DbUtils.forEach(db().selectFrom(BOXES).where(BOXES.PARENT_ID.eq(safeBox.getId())), 
                box -> createKeysForUsers(box, accessKey), Box.class);
        }
    }

    /**
     * Runs without its own transaction. After the box-level row is deleted, keys and group rights
     * are also removed when the box is private or the parent no longer gives read, since no
     * inherited read would remain.
     */
    public void removeACLRecord(Integer safeBoxId, Integer userId, Integer currentUserId) {
        if (getPermissions(currentUserId, safeBoxId).canGrant()) {
            Box safeBox = boxService.get(safeBoxId);
            deleteAcl(safeBoxId, userId);
            if (isTrue(safeBox.getPrivateBox()) || !getPermissions(userId, safeBox.getParentId()).canRead()) {
                removeSafeBoxPerms(userId, safeBox);
            }
        } else {
            throw new AccessDeniedException();
        }
    }    

    /**
     * Copies ACL information from the parent to the given safe box.
     * 
     * @param currentUser
     * @param safeBox 
     */
    public void copyRightsFromParent(User currentUser, Box safeBox, String accessCode) throws AppException {
        // For each user who can read the box through the chain, the computed effective rights are
        // written as a box-level ACL row; setPermissions checks that currentUser can grant.
        List<User> users = listReadACLUsers(safeBox.getId());
        for (User user : users) {
            ObjectPermissions perms = getPermissions(user, safeBox);
            setPermissions(user, safeBox, currentUser, accessCode, perms);
        }
    }

    /**
     * Adjust ACLs of a given box after it was moved to a new parent. User 
     * permissions of all predecessors of the current safe box must match ACLs 
     * of the parent.
     *
     * Note that user permissions are calculated using all predecessors. In the 
     * case this method makes user ACL records redundant, they are not removed.
     *
     * The method must consider all inherited ACLs.
     * 
     * @param safeBox
     * @param origParentId
     * @param currentUserId Keys held by the user will stay unchanged.
     * @param accessCode
     * @throws AppException
     */
    public void updateACLAfterReparent(Box safeBox, Integer origParentId, Integer currentUserId, String accessCode) throws AppException {
        // Only non-private SAFEBOX boxes are adjusted. Example: keys held by users {1,2,3}, new
        // parent readable by {2,4}, current user 3. User 4 gets a key and user 2 is dropped from
        // the set, leaving {1,3}. User 3 is then dropped and gets its original-parent ACL copied,
        // and unless user 1 has an ACL row on the box, user 1's key is deleted.
        if (safeBox.getType() == BoxType.SAFEBOX && isNotTrue(safeBox.getPrivateBox())) {
            List<User> users = listReadACLUsers(safeBox.getParentId());
            // A mutable HashSet, because the steps below remove ids from it until only the keys to
            // delete are left.
            Set<Integer> usersWithKeys = usersWithKeysSet(safeBox.getId());

            for (User user : users) {
                if (!usersWithKeys.contains(user.getId())) {
                    createKeys(user.getId(), safeBox, accessCode);
                }
                // Keys of users readable from the new parent are kept
                usersWithKeys.remove(user.getId());
            }

            if (usersWithKeys.contains(currentUserId)) {
                usersWithKeys.remove(currentUserId);
                // the current user keeps the rights held on the original parent
                Acl origParentAcl = get(origParentId, currentUserId);
                // Only a non-zero original-parent ACL is copied, so a missing or empty row creates
                // nothing.
                if (origParentAcl != null && ValueUtil.isNotZero(origParentAcl.getRights())) {
                    createAclRecord(currentUserId, safeBox.getId(), new ObjectPermissions(origParentAcl.getRights()));
                }
            }

            // Users with their own ACL row on this box keep their keys, whatever the new parent
            // allows.
            usersWithKeys.removeAll(listTrusteeUserIds(safeBox.getId()));
            
            // delete keys of users that do not qualify any more
            db().delete(BOX_KEYS).where(
                BOX_KEYS.BOX_ID.eq(safeBox.getId()).and(BOX_KEYS.USER_ID.in(usersWithKeys))
            ).execute();
        }
    }
    
    /**
     * Sets the owner of all SafeBoxes/Groups of a given User. If on the box 
     * there is a different user, the one with the most rights is set as an
     * owner. Otherwise the fallback user is set the owner.
     * 
     * @param userId A user whose boxes change ownership.
     * @param fallbackOwnerId 
     */
    public void chownToRemaining(Integer userId, Integer fallbackOwnerId) {
        // WHITEBOX boxes are excluded; every other box owned by the user is handled one by one.
        Condition cond = BOXES.OWNER_USER_ID.eq(userId).and(BOXES.TYPE.ne(BoxType.WHITEBOX));
        for (Integer boxId : db().select(BOXES.ID).from(BOXES).where(cond).fetchInto(Integer.class)) {
            chownToRemaining(boxId, userId, fallbackOwnerId);
        }
    }    
    
    /**
     * Sets the owner of a given box to another user with the most rights on
     * the box, granting that user full rights. If there is no other user, the
     * fallback user is set as the owner of the box.
     * 
     * @param boxId The box's ID
     * @param userId A user whose boxes change ownership.
     * @param fallbackOwnerId 
     */
    public void chownToRemaining(Integer boxId, Integer userId, Integer fallbackOwnerId) {
        // Nothing happens when the box is missing or is no longer owned by userId.
        Box box = boxService.get(boxId);        
        if (box != null && ValueUtil.isEqual(userId, box.getOwnerUserId())) {
            List<UserACLInfo> acls = listUserACLInfo(boxId);
            UserACLInfo candidate = findOwnerCandidate(userId, acls);
            if (candidate != null) {
                chown(boxId, candidate);
            } else {
                log.debug("setting box {} owner to fallback user {}", boxId, fallbackOwnerId);
                chown(boxId, fallbackOwnerId);
            }                    
        }        
    }

    private void chown(Integer boxId, UserACLInfo candidate) {
        // A candidate whose effective rights are already 15 gets no new row; otherwise its
        // box-level row is created or raised to 15 before ownership moves.
        if (candidate.getEffectiveACL().getAcl() != 15L) {
            Acl acl = get(boxId, candidate.getUser().getId());
            if (acl == null) {
                Timestamp now = DateUtil.timestamp();
                saveACLRecord(new Acl(boxId, candidate.getUser().getId(), 15, null, null, now, now));
            } else {
                acl.setRights(15);
                saveACLRecord(acl);
            }
        }
        chown(boxId, candidate.getUser().getId());
    }
    
    /**
     * Skips userId itself; the first other entry becomes the candidate and is replaced only when
     * hasMore reports true for a later entry, so an empty or single-owner list gives null.
     */
    private UserACLInfo findOwnerCandidate(Integer userId, List<UserACLInfo> acls) {
        UserACLInfo candidate = null;        
        for (UserACLInfo acl : acls) {
            if (ValueUtil.isNotEqual(userId, acl.getUser().getId())) {
                if ((candidate == null) || (hasMoreRights(acl, candidate))) {
                    candidate = acl;
                    if (log.isDebugEnabled()) {
                        log.debug("new owner candidate {}", JsonUtils.toString(acl));
                    }
                }
            }
        }
        return candidate;
    }

    private boolean hasMoreRights(UserACLInfo acl, UserACLInfo candidate) {
        ObjectPermissions effectiveACL = acl.getEffectiveACL();
        ObjectPermissions candidateACL = candidate.getEffectiveACL();
        return effectiveACL.hasMore(candidateACL);
    }

    // ========== helpers ==========================

    protected UserACLInfo loadUserACLInfo(User user, Box safeBox) {
        // The effective ACL is always set, the box-level ACL only when a row exists, and the
        // parent-level ACL only for a non-private box with a non-zero parent id.
        UserACLInfo userACLInfo = new UserACLInfo();
        userACLInfo.setUser(user);
        userACLInfo.setEffectiveACL(getPermissions(user, safeBox));
        Acl acl = get(safeBox.getId(), user.getId());
        if (acl != null) {
            userACLInfo.setBoxLevelACL(new ObjectPermissions(acl.getRights()));
        }
        if (ValueUtil.isNotZero(safeBox.getParentId()) && isNotTrue(safeBox.getPrivateBox())) { // only if safebox is inherited
            userACLInfo.setParentLevelEffectiveACL(getPermissions(user.getId(), safeBox.getParentId()));
        }
        return userACLInfo;
    }

    /**
     * Uses jOOQ fetchOneInto, which gives null when no row matches; saveACLRecord writes at most
     * one row per box and user.
     */
    protected Acl get(Integer boxId, Integer userId) {
        return db().selectFrom(ACLS).where(
            ACLS.BOX_ID.eq(boxId).and(ACLS.USER_ID.eq(userId))
        ).fetchOneInto(Acl.class);
    }    

    protected List<Acl> list(Integer boxId) {
        return db().selectFrom(ACLS).where(ACLS.BOX_ID.eq(boxId)).fetchInto(Acl.class);
    }

    /**
     * Trustees are users with an ACL row on the box who are enabled and have both a private and a
     * public key.
     */
    public List<Integer> listTrusteeUserIds(Integer safeBoxId) {
        return db().select(USERS.ID).from(USERS).join(ACLS).
            on(USERS.ID.eq(ACLS.USER_ID)).
            where(ACLS.BOX_ID.eq(safeBoxId).and(USERS.PRIVATE_KEY.isNotNull()).and(USERS.PUBLIC_KEY.isNotNull()).and(USERS.ENABLED.isTrue())).fetchInto(Integer.class);
    }

    /**
     * Same filter as listTrusteeUserIds, but the whole users are returned, keyed by id, for
     * merging in listReadACLUsers.
     */
    protected Map<Integer, User> listTrusteeUsers(Integer safeBoxId) {
        return db().select(USERS.fields()).from(USERS).join(ACLS).
            on(USERS.ID.eq(ACLS.USER_ID)).
            where(ACLS.BOX_ID.eq(safeBoxId).and(USERS.PRIVATE_KEY.isNotNull()).and(USERS.PUBLIC_KEY.isNotNull()).and(USERS.ENABLED.isTrue())).fetchMap(USERS.ID, User.class);
    }

    /**
     * Users holding a box key row on the box, with the same enabled and key-pair filter as the
     * trustee queries.
     */
    protected Map<Integer, User> listUsersWithKeys(Integer safeBoxId) {
        return db().select(USERS.fields()).from(USERS).join(BOX_KEYS).
            on(USERS.ID.eq(BOX_KEYS.USER_ID)).
            where(BOX_KEYS.BOX_ID.eq(safeBoxId).and(USERS.PRIVATE_KEY.isNotNull()).and(USERS.PUBLIC_KEY.isNotNull()).and(USERS.ENABLED.isTrue())).fetchMap(USERS.ID, User.class);
    }

    private Set<Integer> usersWithKeysSet(Integer safeBoxId) {
        List<Integer> userIds = db().select(USERS.ID).from(USERS).join(BOX_KEYS).
            on(USERS.ID.eq(BOX_KEYS.USER_ID)).
            where(BOX_KEYS.BOX_ID.eq(safeBoxId).and(USERS.PRIVATE_KEY.isNotNull()).and(USERS.PUBLIC_KEY.isNotNull()).and(USERS.ENABLED.isTrue())).fetchInto(Integer.class);
        return new HashSet<>(userIds);
    }

    /**
     * Returns the number of updated rows, 0 when the box id does not exist.
     */
    private int chown(Integer boxId, Integer userId) {
        return db().update(BOXES).
            set(BOXES.OWNER_USER_ID, userId).
            where(BOXES.ID.eq(boxId)).
            execute();
    }
       
    /**
     * Delete all entries associated with the given user
     * from ACL table, using the datasource.
     * 
     * @param userId user identifier
     */
    public void deleteAcls(Integer userId) {
        // Removes the user's rows on every box, without touching the box keys.
        db().delete(ACLS).where(ACLS.USER_ID.eq(userId)).execute();
    }

    public void deleteAcl(Integer boxId, Integer userId) {
        db().delete(ACLS).where(
            ACLS.BOX_ID.eq(boxId).and(ACLS.USER_ID.eq(userId))
        ).execute();
    }

    private void deleteKey(Integer safeBoxId, Integer userId) {
        db().delete(BOX_KEYS).where(
            BOX_KEYS.BOX_ID.eq(safeBoxId).and(BOX_KEYS.USER_ID.eq(userId))
        ).execute();
    }    
    
    /**
     * A key row whose key value is empty does not count as held.
     */
    protected boolean hasKey(Integer userId, Integer safeBoxId) {
        BoxKey boxKey = db().selectFrom(BOX_KEYS).
            where(BOX_KEYS.BOX_ID.eq(safeBoxId).and(BOX_KEYS.USER_ID.eq(userId))).
            fetchOneInto(BoxKey.class);
        return boxKey != null && ValueUtil.isNotEmpty(boxKey.getKey());
    }

    protected boolean notExistsACLRecord(Integer userId, Box box) {
        // Only existence matters, so the query stops at one row.
        boolean aclExists = db().selectOne().from(ACLS).
            where(ACLS.BOX_ID.eq(box.getId()).and(ACLS.USER_ID.eq(userId))).limit(1).fetchCount() > 0;
        if (log.isDebugEnabled()) {
            log.debug("ACL exists ("+aclExists+") "+box.getId()+" "+userId);
        }
        return !aclExists;
    }
    
    /**
     * Updates or inserts the single row for the acl's box and user; it runs in the caller's
     * transaction, if any.
     */
    public void saveACLRecord(Acl acl) {
        AclsRecord aclRec = db().selectFrom(ACLS).where(
            ACLS.BOX_ID.eq(acl.getBoxId()), ACLS.USER_ID.eq(acl.getUserId())
        ).fetchOne();
        boolean stored = aclRec != null;
        if (aclRec == null) {
            aclRec = db().newRecord(ACLS);
        }
        Timestamp created = aclRec.getCreated();
        // from() also copies the passed Acl's created value, so it is put back from the stored row
        // afterwards. The row is found by box and user, so at most one row per pair is kept.
        aclRec.from(acl);
        Timestamp now = DateUtil.timestamp();        
        // On update only modified moves to now; on insert both timestamps are set to now, whatever
        // the passed Acl carried.
        if (stored) {
            aclRec.setCreated(created);
            aclRec.setModified(now);
            aclRec.update();
        } else {
            aclRec.setCreated(now);
            aclRec.setModified(now);
            aclRec.insert();
        }
    }
}
