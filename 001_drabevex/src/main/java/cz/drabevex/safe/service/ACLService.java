/*
 * Computes and changes user permissions on a tree of safe boxes in Berkeley DB, using ACL rights
 * records identified by ACL.makeId(boxId, userId) and SafeBoxKey records that give a user a key to
 * a regular box. safeBoxAcl derives effective rights by walking from a box towards the root,
 * adding READ for a held key and each level's ACL rights, and stopping at a private group; most
 * checks and listings build on it. Changes run in dao.ds.run workers or the current transaction
 * and keep keys in step with ACL: granting read issues keys through passwordManager, and revoking
 * deletes records and keys recursively.
 */
package cz.drabevex.safe.service;

import static cz.drabevex.safe.berkleydb.DBUtils.each;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.safe.berkleydb.CollectionMakerEntityProcessor;
import cz.drabevex.safe.berkleydb.EntityConvertor;
import cz.drabevex.safe.berkleydb.EntityFilter;
import cz.drabevex.safe.berkleydb.EntityProcessor;
import cz.drabevex.safe.berkleydb.TransactionAwareWorker;
import cz.drabevex.safe.model.ACL;
import cz.drabevex.safe.model.ModelAccessor;
import cz.drabevex.safe.model.ObjectPermissions;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.safe.model.SafeBoxKey;
import cz.drabevex.safe.model.User;
import cz.drabevex.safe.model.UserACLInfo;
import cz.drabevex.safe.model.convertors.ACLToUser;
import cz.drabevex.safe.model.convertors.ACLToUserId;
import cz.drabevex.safe.model.convertors.SafeBoxKeyToSafeBox;
import cz.drabevex.safe.model.convertors.SafeBoxKeyToUser;
import cz.drabevex.safe.model.convertors.SafeBoxKeyToUserId;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ACLService {
    private static final Logger log = LoggerFactory.getLogger(ACLService.class);

    protected ModelAccessor dao;
    private SafeBoxService safeBoxService;
    private UserService userService;
    /**
     * Issues a user's key to a regular box through addUserToGroup(user, boxId, accessKey); every
     * key creation in this class goes through it.
     */
    private PasswordManager<Long, Long, User> passwordManager;

    public ACLService(ModelAccessor dao, SafeBoxService safeBoxService, UserService userService, PasswordManager<Long, Long, User> passwordManager) {
        this.dao = dao;
        this.safeBoxService = safeBoxService;
        this.userService = userService;
        this.passwordManager = passwordManager;
    }

    /**
     * Grants full rights on box id Long.MAX_VALUE, the id that canCreateSafeBox always allows and
     * checkParentObjectReadPermissions skips; it writes through the current transaction rather
     * than opening its own worker.
     */
    public void initFirstAutoUser(long userId) {
        saveACLRecord(dao.getCurrentTransaction(), new ACL(Long.MAX_VALUE, userId, ObjectPermissions.FULL_PERMISSIONS));
    }

    /**
     * Fills three views for the user: the effective rights from the hierarchy walk, the rights
     * stored directly on this box when a record exists, and the effective rights of the parent.
     * Without a direct record, the box-level value stays at whatever UserACLInfo starts with.
     */
    public UserACLInfo loadUserACLInfo(User user, SafeBox safeBox) {
        UserACLInfo userACLInfo = new UserACLInfo();
        userACLInfo.setUser(user);
        userACLInfo.setEffectiveACL(safeBoxAcl(user.getId(), safeBox.getId()).getAcl());

        ACL acl = dao.aclById.get(dao.getCurrentTransaction(), ACL.makeId(safeBox.getId(), user.getId()), LockMode.DEFAULT);
        if (acl != null) {
            //no read bit can be set for box level
            userACLInfo.setBoxLevelACL(acl.getRights());
        }

        //  if it is a root or private, parent effective acl doesn't make sense
        if (safeBox.getParentId() != 0 && !safeBox.isPrivateGroup()) {
            userACLInfo.setParentLevelEffectiveACL(safeBoxAcl(user.getId(), safeBox.getParentId()).getAcl());
        }
        return userACLInfo;
    }

    /**
     * loads acl information for all users having read permissions for the given {@code safeBoxId}
     */
    public List<UserACLInfo> listUserACLInfo(long safeBoxId) {

        // Collected inside the transaction worker below, which can reach it only as a final local;
        // the list is returned once ds.run finishes.
        final List<UserACLInfo> result = new ArrayList<UserACLInfo>();

        dao.ds.run(new TransactionAwareWorker() {
            public void run(Transaction tx) throws Exception {
                // The box is loaded once and reused for every user's UserACLInfo.
                SafeBox safeBox = safeBoxService.get(safeBoxId);

                List<User> relevantUsers = listReadACLUsers(safeBoxId);
                for (User u : relevantUsers) {
                    // Users flagged deleted are skipped here even when listReadACLUsers returned
                    // them.
                    if (!u.isDeleted()) {
                        result.add(loadUserACLInfo(u, safeBox));
                    }
                }
            }
        });
        return result;
    }

    /**
     * loads only users having record created in acl database
     */
    public List<User> listUsersACLdefined(long safeBoxId) {
        // Unlike listReadACLUsers, this looks only at ACL records stored directly on this box,
        // with no hierarchy walk and no key records; each user passes through
        // User.FILTER_VALID_USER_KEY.
        List<User> users = new ArrayList<User>();
        EntityProcessor<User> inserter = new CollectionMakerEntityProcessor<User>(users, User.FILTER_VALID_USER_KEY);

        //fill by acl
        EntityConvertor<SafeBoxKey, User> safeBoxKeyToUser = new SafeBoxKeyToUser(userService);
        EntityConvertor<ACL, User> aclToUser = new ACLToUser(userService);

        each(dao.aclBySafeBoxId.subIndex(safeBoxId).entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT), inserter, aclToUser);
        return users;
    }

    /**
     * lists all users able to read box with given {@code safeBoxId}
     * This list is effective list of user having keys.
     * The returned list is not truly defined by DB records, some users are implicited by hierarchy
     */
    public List<User> listReadACLUsers(long safeBoxId) {
        // A HashSet, so a user found at several levels appears once, according to User's equals
        // and hashCode.
        Set<User> users = new HashSet<User>();
        EntityProcessor<User> inserter = new CollectionMakerEntityProcessor<User>(users, User.FILTER_VALID_USER_KEY);

        //fill by keys
        EntityConvertor<SafeBoxKey, User> safeBoxKeyToUser = new SafeBoxKeyToUser(userService);
        //fill by acl
        EntityConvertor<ACL, User> aclToUser = new ACLToUser(userService);

        // Starts at safeBoxId itself and moves towards the root; regular boxes contribute their
        // key holders, and any other box type contributes its ACL record holders. Example: a
        // regular box under a group under a private group yields the key holders of the box plus
        // the ACL holders of both groups, and nothing above the private group.
        safeBoxService.runFromBranchToRoot(new EntityProcessor<SafeBox>() {
            public boolean process(SafeBox t) {
                if (t.getSafeBoxType() == SafeBox.SafeBoxType.REGULAR) {
                    each(dao.safeBoxKeyBySafeBoxId.subIndex(t.getId()).entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT), inserter,
                            safeBoxKeyToUser);
                } else {
                    each(dao.aclBySafeBoxId.subIndex(t.getId()).entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT), inserter,
                            aclToUser);
                }

                //Private group objects are offending ACL from hierarchy level. Discontinue in such a case.
                if (t.isPrivateGroup()) {
                    return false;
                }

                return true;
            }
        }, safeBoxId);
        // Copied out of the HashSet, so callers get no particular order.
        return new ArrayList<User>(users);
    }

    /**
     * Walks the tree below safeBoxNodeId and collects the non-group boxes it meets, descending
     * only into groups the user can read; the groups themselves are never added. Non-group boxes
     * return false, so nothing under them is visited, and they are added without a read check of
     * their own.
     */
    public List<SafeBox> listReadableSafeBoxesForCreate(final long userId, long safeBoxNodeId) {
        final List<SafeBox> safeBoxes = new ArrayList<SafeBox>();
        final EntityProcessor<SafeBox> inserter = new CollectionMakerEntityProcessor<SafeBox>(safeBoxes);
        safeBoxService.traverseSafeBoxTree(new EntityProcessor<SafeBox>() {
            public boolean process(SafeBox entity) {
                boolean result = false;
                if (entity.getSafeBoxType() == SafeBox.SafeBoxType.GROUP) {
                    //descend into a group only if the user can read it
                    result = safeBoxAcl(userId, entity.getId()).canRead();
                } else {
                    inserter.process(entity);
                }
                return result;
            }
        }, safeBoxNodeId);
        return safeBoxes;
    }

    /**
     * Starts from the user's own key records rather than the tree, so only boxes the user holds a
     * key for are candidates; each is kept only if it is REGULAR and the full hierarchy walk still
     * grants read.
     */
    public List<SafeBox> listReadableSafeBoxes(final long userId) {

        List<SafeBox> safeBoxes = new ArrayList<SafeBox>();
        EntityProcessor<SafeBox> inserter = new CollectionMakerEntityProcessor<SafeBox>(safeBoxes, new EntityFilter<SafeBox>() {
            public boolean accept(SafeBox entity) {
                if (entity.getSafeBoxType() == SafeBox.SafeBoxType.REGULAR &&
                        safeBoxAcl(userId, entity.getId()).canRead()) {
                    return true;
                }
                return false;
            }
        });
        EntityConvertor<SafeBoxKey, SafeBox> convertor = new SafeBoxKeyToSafeBox(safeBoxService);

        each(dao.safeBoxKeyByUserId.subIndex(userId).entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT), inserter, convertor);
        return safeBoxes;
    }

    /**
     * Rights accumulate as a bit mask from the box itself towards the root. Example: a regular box
     * where the user holds a key and has ACL rights A, inside a group where the user has rights G,
     * gives READ | A | G.
     */
    public ObjectPermissions safeBoxAcl(final long userId, long safeBoxId) {
        // Serves only as a mutable holder that the anonymous processor can update, since captured
        // locals must be effectively final.
        final ThreadLocal<Long> result = new ThreadLocal<Long>();
        result.set(ObjectPermissions.NONE);

        safeBoxService.runFromBranchToRoot(new EntityProcessor<SafeBox>() {
            public boolean process(SafeBox t) {
                long update = result.get();

                if (t.getSafeBoxType() == SafeBox.SafeBoxType.REGULAR) {
                    update |= hasReadAccess(userId, t.getId()) ? ObjectPermissions.READ : 0L;
                    // Stops when the starting regular box gives no key and no rights have been
                    // gathered, so no ACL record is read at all; a higher regular box without a
                    // key does not stop the walk once rights exist.
                    if (update == 0L) {
                        return false;
                    }
                }
                ACL acl = dao.aclById.get(dao.getCurrentTransaction(), ACL.makeId(t.getId(), userId), LockMode.DEFAULT);
                if (acl != null) {
                    update |= acl.getRights();
                }

                // Stored before the private-group check, so that group's own rights are still
                // included when the walk ends there.
                result.set(update);

                //Private group objects are offending ACL from hierarchy level. Discontinue in such a case.
                if (t.isPrivateGroup()) {
                    return false;
                }
                return true;
            }
        }, safeBoxId);

        return new ObjectPermissions(result.get());
    }

    /**
     * Creation at level Long.MAX_VALUE is allowed without any lookup; any other level needs
     * canModify from safeBoxAcl.
     */
    public boolean canCreateSafeBox(long userId, long levelSafeBoxId) {
        if (levelSafeBoxId == Long.MAX_VALUE || safeBoxAcl(userId, levelSafeBoxId).canModify()) {
            return true;
        }
        return false;
    }

    /**
     * Sets the user's rights on one box. A mask with read ensures the user holds keys and stores
     * the mask as the box's ACL record, replacing any earlier one. A mask without read revokes
     * instead. A currentUserId of 0 skips the caller's permission check.
     */
    public void setPermissions(final long userId, final long safeBoxId, final long currentUserId, final String accessKey, final ObjectPermissions objectPermissions, final boolean forceOverwriteRecursive) throws AccessDeniedExeption, GeneralSecurityException {
        dao.ds.run(new TransactionAwareWorker() {
            public void run(Transaction tx) throws Exception {
                // Long limits, because key creation and revocation can recurse through a whole
                // group subtree in this one transaction.
                tx.setLockTimeout(10, TimeUnit.MINUTES);
                tx.setTxnTimeout(10, TimeUnit.MINUTES);

                //higher privileges
                if (currentUserId != 0 && !safeBoxAcl(currentUserId, safeBoxId).canModifyACL()) {
                    // Reached when a non-zero currentUserId lacks modify-ACL rights on the box.
                    throw new AccessDeniedExeption();
                }

                SafeBox box = dao.safeBoxById.get(tx, safeBoxId, LockMode.DEFAULT);
                if (objectPermissions.canRead()) {
                    // check if the user has already read acl defined
                    if (!safeBoxAcl(userId, safeBoxId).canRead()) {
                        // Keys are created only when nothing in the hierarchy already grants read;
                        // for a group this issues keys on every regular box below it, except under
                        // private groups.
                        createKeysInternal(tx, userId, box, accessKey);
                    }

                    // save record in the acl DB
                    ACL acl = new ACL(safeBoxId, userId, objectPermissions.getAcl());
                    // The full mask is stored even when it adds nothing to inherited rights, so
                    // the user then has a direct record on this box.
                    saveACLRecord(tx, acl);
                } else {
                    // Read cannot be taken away here while the parent still grants it; this throws
                    // before anything is deleted.
                    checkParentObjectReadPermissions(userId, box);
                    // Without forcing, child boxes that carry their own ACL record for the user
                    // keep it.
                    removeSafeBoxPerms(tx, userId, box, forceOverwriteRecursive);
                }
            }
        });
    }

    /**
     * add update operation on permissions by specifying added rights bitflag, should not break encryption and other states
     */
    public void addACLFlag(final long userId, final long safeBoxId, final long currentUserId, final long flag) {
        // Requires an existing direct record and always checks the caller, with no bypass for id 0
        // as in setPermissions.
        dao.ds.run(new TransactionAwareWorker() {
            public void run(Transaction tx) throws Exception {
                if (safeBoxAcl(currentUserId, safeBoxId).canModifyACL()) {
                    String key = ACL.makeId(safeBoxId, userId);
                    ACL acl = dao.aclById.get(tx, key, LockMode.DEFAULT);

                    if (acl == null) {
                        throw new IllegalStateException("acl has to be set by the setPermissions method first");
                    }

                    // Example: rights 0b0101 OR flag 0b0010 gives 0b0111; adding a flag that is
                    // already set changes nothing.
                    acl.setRights(acl.getRights() | flag);
                    saveACLRecord(tx, acl);
                } else {
                    throw new AccessDeniedExeption();
                }
            }
        });
    }

    /**
     * @see {@code addACLFlag}
     */
    public void removeACLFlag(final long userId, final long safeBoxId, final long currentUserId, final long flag) {
        // Same preconditions as addACLFlag: the caller needs modify-ACL rights, and the direct
        // record must already exist.
        dao.ds.run(new TransactionAwareWorker() {
            public void run(Transaction tx) throws Exception {
                if (safeBoxAcl(currentUserId, safeBoxId).canModifyACL()) {
                    String key = ACL.makeId(safeBoxId, userId);
                    ACL acl = dao.aclById.get(tx, key, LockMode.DEFAULT);

                    if (acl == null) {
                        throw new IllegalStateException("acl has to be set by the setPermissions method first");
                    }

                    // Example: rights 0b0111 AND NOT flag 0b0010 gives 0b0101; clearing an unset
                    // flag changes nothing. Clearing a bit this way leaves the user's keys in
                    // place.
                    acl.setRights(acl.getRights() & ~flag);
                    saveACLRecord(tx, acl);
                } else {
                    throw new AccessDeniedExeption();
                }
            }
        });
    }

    /**
     * lists all user ids, which directly specify ACL rights for given {@code safeBoxId}.
     * The returned user list should not contain users which implicitly aquired permission through keys only.
     */
    public List<Long> listDirectACLUserIds(long safeBoxId) {
        // Reads only the ACL records on this exact box, with no hierarchy walk and no User
        // lookups.
        List<Long> result = new ArrayList<Long>();
        each(dao.aclBySafeBoxId.subIndex(safeBoxId).entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT), new CollectionMakerEntityProcessor<Long>(result), new ACLToUserId());
        return result;
    }

    /**
     * Public wrapper that runs createKeysInternal in its own transaction worker; for a group it
     * recurses into the children.
     */
    public void createKeys(final long userId, final SafeBox box, final String accessKey) throws GeneralSecurityException {
        dao.ds.run(new TransactionAwareWorker() {
            public void run(Transaction tx) throws Exception {
                createKeysInternal(tx, userId, box, accessKey);
            }
        });
    }

    /**
     * For a regular box, deletes the user's ACL record and key on it. For a group, it handles the
     * children first and then deletes only the group's ACL record, since keys are created only for
     * regular boxes.
     */
    protected void removeSafeBoxPerms(final Transaction tx, final long userId, SafeBox box, final boolean forceOverwriteRecursive) {

        if (box.getSafeBoxType() == SafeBox.SafeBoxType.REGULAR) {
            dao.aclById.delete(tx, ACL.makeId(box.getId(), userId));
            dao.safeBoxKeyById.delete(tx, safeBoxKeyId(userId, box.getId()));
        } else {
            EntityCursor<SafeBox> safeBoxes = dao.safeBoxByParent.subIndex(box.getId()).entities(tx, CursorConfig.DEFAULT);

            each(safeBoxes, new EntityProcessor<SafeBox>() {
                public boolean process(SafeBox entity) {
                    // Private groups are never entered, even when forced; other children are
                    // skipped only if they hold their own record for the user and forcing is off.
                    if (entity.isPrivateGroup() == false && (forceOverwriteRecursive || notExistsACLRecord(tx, userId, entity))) {
                        removeSafeBoxPerms(tx, userId, entity, forceOverwriteRecursive);
                    }
                    return true;
                }
            });
            dao.aclById.delete(tx, ACL.makeId(box.getId(), userId));
        }
    }

    public boolean hasReadAccess(long userId, long safeBoxId) {
        //don't rely only on the acl record, a non-empty key is required
        SafeBoxKey membership = dao.safeBoxKeyById.get(dao.getCurrentTransaction(), safeBoxKeyId(userId, safeBoxId), LockMode.DEFAULT);
        return membership != null && membership.getKey() != null && !membership.getKey().isEmpty();
    }

    /**
     * Builds a SafeBoxKey with a null key only to reuse its getUserGroup id, so this class derives
     * key ids in one place.
     */
    protected String safeBoxKeyId(long userId, long safeBoxId) {
        return new SafeBoxKey(userId, safeBoxId, null).getUserGroup();
    }

    /**
     * Lets removeSafeBoxPerms leave children that have their own record untouched; the result is
     * logged at debug level.
     */
    protected boolean notExistsACLRecord(Transaction tx, long userId, SafeBox entity) {
        String id = ACL.makeId(entity.getId(), userId);
        boolean aclExists = dao.aclById.contains(tx, id, LockMode.DEFAULT);
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("ACL exists (").append(aclExists).append(") ").append(id).toString());
        }
        return !aclExists;
    }

    /**
     * Skipped for box id Long.MAX_VALUE and for private groups, which do not inherit. Otherwise,
     * if the parent's effective rights include read, the user would still read this box after
     * revocation, so the request is refused.
     */
    protected void checkParentObjectReadPermissions(long userId, SafeBox box) {
        // check parent - if user has read key/acl defined use it
        if (box.getId() != Long.MAX_VALUE && !box.isPrivateGroup()) {
            ObjectPermissions perms = safeBoxAcl(userId, box.getParentId());
            if (perms.canRead()) {
                throw new IllegalArgumentException("m:acl.unable.set");
            }
        }
    }

    /**
     * For a regular box, asks passwordManager for a key unless the user already holds a non-empty
     * one, so repeated calls do not duplicate keys. For a group, visits the direct children,
     * recursing through nested groups and skipping private groups and everything under them; the
     * group itself gets no key.
     */
    protected void createKeysInternal(final Transaction tx, final long userId, SafeBox box, final String accessKey) throws GeneralSecurityException {
        if (box.getSafeBoxType() == SafeBox.SafeBoxType.REGULAR) {
            //check if the user has already key defined
            if (!hasReadAccess(userId, box.getId())) {
                passwordManager.addUserToGroup(userService.get(userId), box.getId(), accessKey);
            }
        } else {
            /*
             * automatically propagate key to the child boxes of the group
             */
            EntityCursor<SafeBox> safeBoxes = dao.safeBoxByParent.subIndex(box.getId()).entities(tx, CursorConfig.DEFAULT);

            each(safeBoxes, new EntityProcessor<SafeBox>() {
                public boolean process(SafeBox entity) {
                    //Private group objects are offending ACL/key from hierarchy level. Discontinue in such a case.
                    if (entity.isPrivateGroup() == false) {
                        try {
                            createKeysInternal(tx, userId, entity, accessKey);
                        } catch (GeneralSecurityException e) {
                            // process cannot throw checked exceptions, so the security error is
                            // rethrown wrapped in an unchecked IllegalArgumentException.
                            throw new IllegalArgumentException(e);
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * putNoReturn inserts or replaces the record with the same id, so saving twice for one box and
     * user keeps one record.
     */
    protected void saveACLRecord(Transaction tx, ACL acl) {
        dao.aclById.putNoReturn(tx, acl);
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("ACL saved for an user ").append(acl.getId()).toString());
        }
    }

    /**
     * creates keys for the users able to read the parent of the given box (recursively for groups)
     */
    public void createKeysForUsersFromParent(SafeBox safeBox, final String accessKey)
            throws GeneralSecurityException {
        // For a regular box, gives a key to every reader of the parent who lacks one on this box,
        // without writing ACL records. For a group, recurses into every child, private groups
        // included. Example: parent readers {1, 2, 3} and existing key holders {2} lead to keys
        // for users 1 and 3.
        if (safeBox.getSafeBoxType() == SafeBox.SafeBoxType.REGULAR) {

            Set<Long> usersWithKeys = new TreeSet<Long>();
            each(dao.safeBoxKeyBySafeBoxId.subIndex(safeBox.getId()).entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT),
                    new CollectionMakerEntityProcessor<Long>(usersWithKeys), new SafeBoxKeyToUserId());
            List<User> users = listReadACLUsers(safeBox.getParentId());

            for (User user : users) {
                //already managed by this node or not have read permisssions
                if (!usersWithKeys.contains(user.getId())) {
                    passwordManager.addUserToGroup(user, safeBox.getId(), accessKey);
                }
            }
        } else {
            try {
                each(dao.safeBoxByParent.subIndex(safeBox.getId()).entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT), new EntityProcessor<SafeBox>() {
                    public boolean process(SafeBox entity) {
                        try {
                            createKeysForUsersFromParent(entity, accessKey);
                        } catch (GeneralSecurityException e) {
                            // The checked exception is carried out of process inside a
                            // SecurityException and unwrapped by the catch below, so callers see
                            // the original GeneralSecurityException.
                            throw new SecurityException(e);
                        }
                        return true;
                    }
                });
            } catch (SecurityException e) {
                throw (GeneralSecurityException) e.getCause();
            }
        }
    }

    /**
     * Needs modify-ACL rights for the caller and runs in the current transaction rather than a
     * worker. After the direct record is deleted, keys and deeper records go only when nothing
     * above still grants read: always for a private group, otherwise only if the parent gives the
     * user no read.
     */
    public void removeACLRecord(final long safeBoxId, final long userId, final long currentUserId) {
        if(safeBoxAcl(currentUserId, safeBoxId).canModifyACL()) {
            SafeBox safeBox = safeBoxService.get(safeBoxId);
            dao.aclById.delete(dao.getCurrentTransaction(), ACL.makeId(safeBoxId, userId));

            // update safe box keys only if the safe box is explicitly defined or the parent safe box doesn't have
            // appropriate acl permission
            if (safeBox.isPrivateGroup() || (!safeBox.isPrivateGroup() && !safeBoxAcl(userId, safeBox.getParentId()).canRead())) {
                // Not forced, so child boxes with their own record for the user keep it.
                removeSafeBoxPerms(dao.getCurrentTransaction(), userId, safeBox, false);
            }
        } else {
            throw new AccessDeniedExeption();
        }
    }

    /**
     * Turns inherited access into direct records: each current reader of the box gets their
     * present effective rights written through setPermissions, each call opening its own worker
     * and checking currentUserId.
     */
    public void copyRightsFromParent(long currentUserId ,SafeBox safeBox, String accessKey)
            throws AccessDeniedExeption, GeneralSecurityException {
        List<User> users = listReadACLUsers(safeBox.getId());

        for (User user : users) {
            ObjectPermissions perms = safeBoxAcl(user.getId(), safeBox.getId());
            setPermissions(user.getId(), safeBox.getId(), currentUserId, accessKey, perms, false);
        }
    }

    /**
     * Applies only to non-private regular boxes after a move. It gives keys to readers of the new
     * parent who lack them, then deletes the keys of holders who neither read the new parent nor
     * have a direct ACL record on the box. Example: parent readers {1, 2}, key holders {2, 3, 4}
     * and direct ACL {4} mean user 1 gets a key and only user 3's key is deleted.
     */
    public void updateACLAfterReparent(SafeBox safeBox, String accessCode)
            throws GeneralSecurityException {
        // create missing keys for users
        if (safeBox.getSafeBoxType() == SafeBox.SafeBoxType.REGULAR
                && !safeBox.isPrivateGroup()) {

            List<User> users = listReadACLUsers(safeBox.getParentId());
            Set<Long> keys = new HashSet<Long>();
            each(
                    dao.safeBoxKeyBySafeBoxId.subIndex(safeBox.getId()).entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT),
                    new CollectionMakerEntityProcessor<Long>(keys), new SafeBoxKeyToUserId());

            for (User user : users) {
                if (!keys.contains(user.getId())) {
                    createKeys(user.getId(), safeBox, accessCode);
                }

                // After the loop, the set holds only key holders who do not read the new parent.
                keys.remove(user.getId());
            }

            // Users with a direct record on the box keep their key.
            keys.removeAll(listDirectACLUserIds(safeBox.getId()));

            EntityCursor<SafeBoxKey> cursor = dao.safeBoxKeyBySafeBoxId
                    .subIndex(safeBox.getId()).entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT);

            try {
                for (SafeBoxKey safeBoxKey : cursor) {
                    if (keys.contains(safeBoxKey.getUserId())) {
                        // Deletes through the open cursor, so rows are removed during iteration.
                        cursor.delete();
                    }
                }
            } finally {
                // Closed even if a delete fails, releasing the cursor's locks.
                cursor.close();
            }
        }
    }
}
