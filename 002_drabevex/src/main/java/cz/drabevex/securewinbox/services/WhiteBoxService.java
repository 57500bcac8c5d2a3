/*
 * Manages each user's white box (white envelope): creating it with its key and permissions and
 * giving security officers copies of the key, renaming it to the user's reduced full name,
 * restoring officer access, and deleting records, key rows or every white box through jOOQ queries
 * on BOXES, BOX_KEYS and USERS. Changes run as transaction tasks from the base class. Creating and
 * renaming a box share one static monitor, so they never run at the same time within one JVM. A
 * private-key backup is an account record with template "sab-private-key" inside the owner's white
 * box, and deleting it goes through the same record-deletion path as other white-box records.
 */
package cz.drabevex.securewinbox.services;

import static cz.drabevex.securewinbox.db.schema.Tables.BOXES;
import static cz.drabevex.securewinbox.db.schema.Tables.BOX_KEYS;
import static cz.drabevex.securewinbox.db.schema.Tables.USERS;
import static org.jooq.impl.DSL.selectOne;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.ex.MissingWhiteBoxException;
import cz.drabevex.passwords.manager.DecryptedUserKeyPair;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.beans.RecordAttribute;
import cz.drabevex.securewinbox.db.DbUtils;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.pojos.SafeBox;
import cz.drabevex.securewinbox.db.schema.Tables;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.utils.UserUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Resource;

import org.jooq.Condition;
import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhiteBoxService extends ServiceBase {

    private static final Logger log = LoggerFactory.getLogger(WhiteBoxService.class);

    public WhiteBoxService(Configuration configuration, Configuration longTransactionConfiguration) {
        super(configuration, longTransactionConfiguration);
    }

    @Resource protected DomainService domainService;
    @Resource protected UserService userService;
    @Resource protected BoxService boxService;
    @Resource protected PermissionService permissionService;
    @Resource protected BoxRecordService boxRecordService;
    @Resource BoxLicenseService boxLicenseService;
    @Resource private AuditService auditService;
    @Resource private NotificationService notificationService;

    @Resource protected PasswordManager<Integer, Integer, User> passwordManager;

    /**
     * Callers in this class take a null result to mean the user has no white box.
     */
    public Box getWhiteBox(final Integer userId) {
        return boxService.getWhiteBox(userId);
    }

        /**
         * One static monitor for every instance, held by both createWhiteBox and
         * updateWhiteBoxName. It is released when the synchronized block exits, which is before
         * the surrounding transaction commits. That is why creation also takes the lock below.
         */
        private static final Object whiteBoxSaveLock = new Object();

        /**
         * Serializes white box creation up to the end of the creating transaction.
         */
        private static final ReentrantLock whiteBoxCreateLock = new ReentrantLock();

    /**
     * Builds the box, its key, owner and officer permissions, officer key copies, an optional
     * private-key backup and the user's white-user flag, all in one transaction. If the user
     * already has a white box, it throws AppValidationException.
     */
    public void createWhiteBox(AccessCode<User> accessCode) throws AppException {
        transaction(new Transaction.ThrowingTask() {
			@Override
			public void run() throws AppException {
        // Held until the outermost transaction (a request may have opened it) has ended, so a
        // concurrent call sees the committed box.
        whiteBoxCreateLock.lock();
        // Because the lock is reentrant, a nested call on the same thread does not block. Each
        // lock() registers its own unlock, so the hold count returns to zero when the transaction
        // finalizes.
        Transaction.getCurrent().onFinalize(noArg -> whiteBoxCreateLock.unlock());
        synchronized (whiteBoxSaveLock) {
            User whiteBoxUser = accessCode.getUser();
            // This duplicate check runs while both locks are held, so a second creation for the
            // same user waits and then finds the first box.
            if (getWhiteBox(whiteBoxUser.getId()) != null) {
                throw new AppValidationException("m:errors.duplicate.whitebox", "White Envelope already exists");
            }
            // The name comes from getNewWhiteBoxName, the same value updateWhiteBoxName compares
            // against, so a new box never needs renaming.
            SafeBox whitebox = new SafeBox( getNewWhiteBoxName(whiteBoxUser) , null, null, domainService.getReadOnly(whiteBoxUser.getDomain()), whiteBoxUser, true);
            whitebox.setType(BoxType.WHITEBOX);
            // The decrypted key pair is closed by try-with-resources when the block exits, on
            // success or on exception.
            try ( DecryptedUserKeyPair<User> userKeyPair = passwordManager.decryptUserKeyPair(accessCode) ) {

                userService.checkWhiteBoxes(whiteBoxUser);

                // Saving must come first: createSafeBoxKey and setPerms both use the box, and
                // createSafeBoxKey reads whitebox.getId() after the save.
                boxService.save(whitebox);

                passwordManager.createSafeBoxKey(whitebox.getId(), accessCode);
                permissionService.setPerms(whiteBoxUser, whitebox, Permissions.WHITEBOX_PERMS);

                // create keys for other security officers
                passwordManager.createWhiteBoxAdminKeys(userKeyPair);


                // create private key backup
                if (userService.isPrivateKeyBackupMandatory(whiteBoxUser)) {
                    // backupPrivateKey finds the box through getWhiteBox, so it only works after
                    // the save above in this same transaction.
                    backupPrivateKey(userKeyPair);
                }

                // Each white admin of this user gets the owner's WHITEBOX_PERMS here. Reactivation
                // grants SUPER instead.
                for (User whiteAdmin : userService.listWhiteAdmins(whiteBoxUser)) {
                    permissionService.setPerms(whiteAdmin, whitebox, Permissions.WHITEBOX_PERMS);
                }

                // The flag is saved before the status update, so the update sees this user as a
                // white user.
                whiteBoxUser.setWhiteUser(Boolean.TRUE);
                userService.save(whiteBoxUser);
                userService.updateWhiteBoxesStatus(whiteBoxUser);
            }
        }
			}
        });
    }

    /**
     * Stores the encoded private key as attribute "sec-sab-pkey" of an account record titled
     * "<username> private key backup", with template "sab-private-key", in the user's white box.
     * The user must already have a white box; if getWhiteBox returns null, whiteBox.getId() throws
     * NullPointerException.
     */
    public void backupPrivateKey(DecryptedUserKeyPair<User> userKeyPair) throws AppException {
        User user = userKeyPair.getUser();
        Box whiteBox = getWhiteBox(user.getId());
        SafeAccount privateKeyBackup = new SafeAccount(user.getUsername() + " private key backup", whiteBox.getId(), user.getId());
        privateKeyBackup.setTemplate("sab-private-key");
        Map<String, RecordAttribute> attributes = new HashMap<>();
        attributes.put("sec-sab-pkey", new RecordAttribute(true, DecryptedUserKeyPair.encodeKey(userKeyPair.getPrivateKey())));
        boxRecordService.saveRecord(privateKeyBackup, attributes, false, userKeyPair);
    }

    /**
     * Checks the access code first, then renames the box only when its stored name differs from
     * the current reduced full name. It throws MissingWhiteBoxException if the user has no box.
     */
    public void updateWhiteBoxName(AccessCode<User> accessCode) throws AppException {
        transaction(new Transaction.ThrowingTask() {
            @Override
            public void run() throws AppException {
                synchronized (whiteBoxSaveLock) {
                    passwordManager.checkAccessCode(accessCode);
                    User whiteBoxUser = accessCode.getUser();
                    Box whiteBox = getWhiteBox(whiteBoxUser.getId());
                    if (whiteBox == null) {
                        throw new MissingWhiteBoxException(whiteBoxUser.getUsername());
                    }
                    String newName = getNewWhiteBoxName(whiteBoxUser);
                    if ( ValueUtil.isNotEqual(whiteBox.getName(), newName) ) {
                        whiteBox.setName(newName);
                        boxService.updateSafeBox(whiteBox, accessCode);
                    }
                }
            }
        });
    }

    /**
     * Does the same comparison as updateWhiteBoxName without an access code or any write. A
     * missing box throws instead of returning false.
     */
    public boolean isWhiteboxNameToUpdate(User whiteBoxUser) {
        Box whiteBox = getWhiteBox(whiteBoxUser.getId());
        if (whiteBox == null) {
            throw new MissingWhiteBoxException(whiteBoxUser.getUsername());
        }
        String newName = getNewWhiteBoxName(whiteBoxUser);
        return ValueUtil.isNotEqual(whiteBox.getName(), newName);
    }

    public String getNewWhiteBoxName(User whiteBoxUser) {
        return userService.makeFullName(whiteBoxUser, UserUtil.FullNameVariant.REDUCED);
    }

    /**
     * For an existing white box, rebuilds the officers' key copies and grants each white admin
     * SUPER permissions. The status is then recomputed for the user's whole domain, not only for
     * the user. It takes neither static lock.
     */
    public void reactivateWhiteBox(AccessCode<User> accessCode) throws AppException {
        transaction(new Transaction.ThrowingTask() {
            @Override
            public void run() throws AppException {
                try ( DecryptedUserKeyPair<User> userKeyPair = passwordManager.decryptUserKeyPair(accessCode) ) {
                    User whiteUser = accessCode.getUser();
                    Box whitebox = getWhiteBox(whiteUser.getId());
                    if (whitebox == null) {
                        throw new MissingWhiteBoxException(whiteUser.getUsername());
                    }
                    userService.checkWhiteBoxes(whiteUser);
                    // create keys for other security officers
                    passwordManager.createWhiteBoxAdminKeys(userKeyPair);

                    for (User whiteAdmin : userService.listWhiteAdmins(whiteUser)) {
                        permissionService.setPerms(whiteAdmin, whitebox, Permissions.SUPER);
                    }

                    userService.updateWhiteBoxesStatus(domainService.get(whiteUser.getDomain()));
                }
            }
        });
    }

    /**
     * Deletes every white box in every domain. For each box, its child boxes and key rows are
     * removed first, then all white boxes in one statement. License counts are then invalidated in
     * bulk rather than reduced record by record.
     */
    void deleteAllWhiteBoxes() {
        Condition cond = Tables.BOXES.TYPE.eq(BoxType.WHITEBOX);
        List<Integer> whiteboxIds = db().select(Tables.BOXES.ID).from(Tables.BOXES).where(cond).fetchInto(Integer.class);
        for (Integer whiteboxId: whiteboxIds) {
            db().delete(Tables.BOXES).where(Tables.BOXES.PARENT_ID.eq(whiteboxId)).execute();
            db().delete(Tables.BOX_KEYS).where(Tables.BOX_KEYS.BOX_ID.eq(whiteboxId)).execute();
        }
        db().delete(Tables.BOXES).where(cond).execute();
        boxLicenseService.invalidateAllBoxCounts();
    }

    /**
     * Works in two passes. The first loads every record and requires them all to share the parent
     * of the first one; mixed parents throw IllegalStateException. The second pass deletes, in one
     * transaction, only rows of type ACCOUNT and returns just the records that were removed.
     * Example: ids [5, 6] under one white box, where 6 is not an account: it returns [record 5]
     * and logs a warning for 6.
     */
    public Collection<Box> destroyWhiteRecords(Collection<Integer> recordIds) throws AppException {
        Box parentWhiteEnvelope = null;
        final Collection<Box> deletedRecords = new ArrayList<>(recordIds.size());
        for (Integer id: recordIds) {
            Box record = boxService.loadRecord(id);
            if (parentWhiteEnvelope == null) {
                parentWhiteEnvelope = boxService.loadRecord(record.getParentId());
            } else if ( ! parentWhiteEnvelope.getId().equals(record.getParentId()) ) {
                throw new IllegalStateException("Can not delete records from different white envelopes!");
            }
        }
        // Empty input leaves the parent null and ends here with an exception, as does a parent
        // that is not of type WHITEBOX.
        if ((parentWhiteEnvelope != null) && (parentWhiteEnvelope.getType() == BoxType.WHITEBOX)) {
            transaction(new Transaction.ThrowingTask() {
				@Override
				public void run() throws AppException {
                    for (Integer id: recordIds) {
                        Box record = boxService.loadRecord(id);
                        // Because of the TYPE filter, an id that is not an account matches no row,
                        // so affected is 0 and the loop moves on to the next id.
                        int affected = db().delete(Tables.BOXES).where(Tables.BOXES.ID.eq(id).and(Tables.BOXES.TYPE.eq(BoxType.ACCOUNT))).execute();
                        if (affected == 1) {
                            deletedRecords.add(record);
                            boxLicenseService.decrementCountAfterDelete(record);
                        } else {
                            log.warn("Record id=" + id + " from white envelope was not deleted!");
                        }
                    }
				}
            });
        } else {
            throw new IllegalStateException("Records has no parent white envelope!");
        }
        return deletedRecords;
    }

    /**
     * Deletes this officer's key rows on white boxes owned by other users; the ne condition keeps
     * the key to the officer's own box. Boxes left with no keys are then removed. A null officer
     * changes nothing.
     */
    public void removeWhiteBoxKeys(User whiteAdmin) {
        if (whiteAdmin != null) {
            log.debug("WHITEBOX: removing whitebox keys for security officer: {}", whiteAdmin);
            DbUtils.Conditions cond = DbUtils.Conditions.get(
                    BOX_KEYS.USER_ID.eq(whiteAdmin.getId()),
                    BOXES.ID.eq(BOX_KEYS.BOX_ID),
                    BOXES.OWNER_USER_ID.ne(whiteAdmin.getId()),
                    BOXES.TYPE.eq(BoxType.WHITEBOX));
            // Listing BOXES and BOX_KEYS in from() with the BOXES.ID = BOX_KEYS.BOX_ID condition
            // makes this an inner join.
            List<Integer> whiteboxIds = db().select(BOXES.ID).from(BOXES, BOX_KEYS).where(cond.build()).fetchInto(Integer.class);
            for (Integer whiteboxId: whiteboxIds) {
                db().delete(BOX_KEYS).where(BOX_KEYS.USER_ID.eq(whiteAdmin.getId()).and(BOX_KEYS.BOX_ID.eq(whiteboxId))).execute();
            }
            boxService.deleteWhiteboxesWithoutKeys();
        }
    }

    /**
     * For each white box owned by a user of the domain, deletes every key row except the owner's,
     * then removes boxes left with no keys. Because the select is joined to BOX_KEYS, a box with n
     * keys appears n times; the repeated deletes find nothing left to remove.
     */
    public void resetWhiteBoxKeys(Integer domainId) {
        if (ValueUtil.isValidID(domainId)) {
            log.debug("WHITEBOX: reseting all whitebox keys for domain: {}", domainId);
            DbUtils.Conditions cond = DbUtils.Conditions.get(
                    USERS.DOMAIN.eq(domainId),
                    USERS.ID.eq(BOXES.OWNER_USER_ID),
                    BOXES.ID.eq(BOX_KEYS.BOX_ID),
                    BOXES.TYPE.eq(BoxType.WHITEBOX));
            Result<Record2<Integer, Integer>> recs = db().select(BOXES.ID, BOXES.OWNER_USER_ID).from(USERS, BOXES, BOX_KEYS).where(cond.build()).fetch();
            for (Record2<Integer, Integer> rec: recs) {
                Integer whiteboxId = rec.value1();
                Integer ownerId = rec.value2();
                db().delete(BOX_KEYS).where(BOX_KEYS.BOX_ID.eq(whiteboxId).and(BOX_KEYS.USER_ID.ne(ownerId))).execute();
            }
            boxService.deleteWhiteboxesWithoutKeys();
        }
    }

    /**
     * Counts white boxes in the domain, owned by users other than this admin, on which the admin
     * holds a key. Returns 0 when either id is not valid.
     */
    public int countWhiteBoxKeys(Integer domainId, Integer whiteAdminId) {
        if ((ValueUtil.isValidID(domainId)) && (ValueUtil.isValidID(whiteAdminId))) {
            DbUtils.Conditions cond = DbUtils.Conditions.get(
                    USERS.DOMAIN.eq(domainId),
                    USERS.ID.eq(BOXES.OWNER_USER_ID),
                    USERS.ID.ne(whiteAdminId),
                    BOXES.ID.eq(BOX_KEYS.BOX_ID),
                    BOXES.TYPE.eq(BoxType.WHITEBOX),
                    BOX_KEYS.USER_ID.eq(whiteAdminId));
            return db().fetchCount(selectOne().from(USERS, BOXES, BOX_KEYS).where(cond.build()));
        }
        return 0;
    }

    /**
     * Counts key rows on this user's own white box held by anyone but the owner, that is, the
     * officers' copies. Returns 0 for an id that is not valid.
     */
    public int countAdminWhiteBoxKeys(Integer whiteUserId) {
        if (ValueUtil.isValidID(whiteUserId)) {
            DbUtils.Conditions cond = DbUtils.Conditions.get(
                BOXES.OWNER_USER_ID.eq(whiteUserId),
                BOXES.ID.eq(BOX_KEYS.BOX_ID),
                BOXES.TYPE.eq(BoxType.WHITEBOX),
                BOX_KEYS.USER_ID.ne(whiteUserId));
            return db().fetchCount(selectOne().from(BOXES, BOX_KEYS).where(cond.build()));
        }
        return 0;
    }

    // # Backup private key

    public boolean hasPrivateKeyBackup(Integer userId) {
        // A user with no white box has no backup. Otherwise, onKey() joins ACCOUNTS through its
        // foreign key to BOXES, and the count looks for child records with the backup template.
        Box whiteBox = getWhiteBox(userId);
        if (whiteBox == null) {
            return false;
        }
        return db().fetchCount(selectOne().from(Tables.BOXES).join(Tables.ACCOUNTS)
        .onKey().where(Tables.BOXES.PARENT_ID.eq(whiteBox.getId()).and(Tables.ACCOUNTS.TEMPLATE.eq("sab-private-key")))) > 0;
    }

    public SafeAccount getPrivateKeyBackup(Integer userId) {
        Box whiteBox = getWhiteBox(userId);
        if (whiteBox == null) {
            return null;
        }
        // Returns null when there is no match. jOOQ's fetchOneInto throws TooManyRowsException if
        // more than one backup record matches.
        return db().select().from(Tables.BOXES).join(Tables.ACCOUNTS)
        .onKey().where(Tables.BOXES.PARENT_ID.eq(whiteBox.getId()).and(Tables.ACCOUNTS.TEMPLATE.eq("sab-private-key"))).fetchOneInto(SafeAccount.class);
    }

    /**
     * Goes through destroyWhiteRecords, so the white-box parent check and the license-count
     * decrement apply here too. A user with no backup is a no-op.
     */
    public void deletePrivateKeyBackup(Integer userId) throws AppException {
        SafeAccount privateKeyRecord = getPrivateKeyBackup(userId);
        if (privateKeyRecord != null) {
            List<Integer> privateKeyId = new ArrayList<>(1);
            privateKeyId.add(privateKeyRecord.getId());
            destroyWhiteRecords(privateKeyId);
        }
    }

}
