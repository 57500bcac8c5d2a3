/*
 * Stores, looks up and checks user accounts in the USERS table through jOOQ, and keeps per-domain
 * caches of officer and envelope ("whitebox") state. These caches are a status snapshot per
 * domain, the public part of the k-of-n secret-sharing split, the unlocked whitebox keys per white
 * user and the set of users in whitebox editing mode. updateWhiteBoxesStatus rebuilds a domain's
 * snapshot and, through saveNewPublicInfo, keeps the domain row and publicInfoMap in step. Most
 * warning, diagnose and count queries read only that snapshot, so they stay stale until it is
 * rebuilt. Unlocked keys and editing mode are dropped by tasks on one scheduled executor after 12
 * hours. Counts of users holding a key pair are cached under countLock and must be invalidated
 * whenever keys or feature flags change.
 */
package cz.drabevex.securewinbox.services;

import com.tiemens.secretshare.engine.SecretShare;
import com.tiemens.secretshare.engine.SecretShare.PublicInfo;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.Hex;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventAuth;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.BoxKey;
import cz.drabevex.passwords.core.EncryptedUserKeyPair;
import cz.drabevex.passwords.core.PBEParameters;
import cz.drabevex.passwords.core.UserKeyPairRepository;
import cz.drabevex.passwords.core.WhiteAdminRepository;
import cz.drabevex.passwords.core.ex.InsufficientOfficerCountException;
import cz.drabevex.passwords.core.ex.InvalidWhiteBoxKeyException;
import cz.drabevex.passwords.core.ex.MissingWhiteBoxException;
import cz.drabevex.passwords.core.ex.PasswordsException;
import cz.drabevex.passwords.core.ex.WhiteBoxAdminNotInitializedException;
import cz.drabevex.passwords.core.ex.WhiteBoxAdminsNotInitializedException;
import cz.drabevex.passwords.core.ex.WhiteBoxNotOpenedException;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.api.ResourceBundleProvider;
import cz.drabevex.securewinbox.api.StatusProvider;
import cz.drabevex.securewinbox.api.UserRepository;
import cz.drabevex.securewinbox.beans.DomainProperties;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.beans.UserRightInfo;
import cz.drabevex.securewinbox.config.enums.KShieldCertSecondFactorMode;
import cz.drabevex.securewinbox.db.DbUtils;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.pojos.SafeUser;
import cz.drabevex.securewinbox.db.schema.Tables;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.records.UsersRecord;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.RecordNotFoundException;
import cz.drabevex.securewinbox.server.security.GoogleAuthenticator;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.utils.AuthUtil;
import cz.drabevex.securewinbox.utils.DateUtil;
import cz.drabevex.securewinbox.utils.UserUtil;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.eclipse.jetty.util.ConcurrentHashSet;
import org.jooq.Condition;
import org.jooq.Configuration;
import org.jooq.Field;
import org.jooq.Record3;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the passwords-core key-pair and white-admin repository contracts, with User as the
 * user type and Integer ids, as well as the application's user repository and status-provider
 * contracts. Instance state is shared by every request thread, so the maps are concurrent and the
 * count fields are only touched under countLock.
 */
public class UserService extends ServiceBase implements UserRepository, UserKeyPairRepository<User>,
        WhiteAdminRepository<Integer, User>, StatusProvider {

    /*---------------------------------------------------------------------------------------------
      STATICS
     */

    private static final Logger log = LoggerFactory.getLogger(UserService.class);

    /**
     * A single thread runs every delayed job one at a time: closing unlocked whiteboxes, ending
     * editing mode and sending insufficient-officer notifications. stop calls shutdownNow, which
     * discards jobs still waiting, so pending 12-hour closes never run after shutdown.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * save uses this column list when it updates an existing row. Editing a user from a pojo
     * therefore never overwrites the key pair, the access-code salt or the creation time. Those
     * columns change only through updateKeyPair and delete.
     */
    private static final Field<?>[] FIELDS_EXCEPT_KEYS_AND_CREATED
            = DbUtils.fieldsExcept(Tables.USERS, Tables.USERS.PUBLIC_KEY,
                    Tables.USERS.PRIVATE_KEY,
                    Tables.USERS.ACCESS_CODE_SALT, Tables.USERS.CREATED);

    /**
     * Every PublicInfo made by newPublicInfo uses this prime as its modulus. saveNewPublicInfo
     * stores it in the domain row as hex, and currentPublicInfo parses that hex back, so the two
     * conversions must keep the same radix.
     */
    private static final BigInteger WHITEBOX_MODULLUS = SecretShare.getPrimeUsedFor384bitSecretPayload();

    /**
     * Reserved uuid for default system user. This user is hidden from user lists by default.
     */
    public static final String SYSTEM_USER_UUID = "4e0400c0-139b-11e2-892e-0800200c9a66";
    /**
     * The lock is static, so all instances share it. save holds it across the duplicate check and
     * the insert or update, so two concurrent saves of the same username cannot both pass the
     * check. enable calls save while already holding it, which works because Java monitors are
     * reentrant.
     */
    protected static final Object saveLock = new Object();
    /**
     * Guards the cached count fields and domainUsersWithAccessCode. The lock is public, and
     * setAccessCode holds it around its whole transaction, so count reads wait until the task that
     * writes the new key pair has returned.
     */
    public static final Object countLock = new Object();

    /*---------------------------------------------------------------------------------------------
      FIELDS
     */

    private boolean adminAccessCodeSet;
    /**
     * getSystemAdmin fills this lazily and nothing resets it, so the first non-null lookup is kept
     * for the life of the bean. A null result is retried on the next call.
     */
    private User systemUser;

    /**
     * Map of domain id -> Public info (public part of shares)
     *
     * This map is set/updated when new public info is saved and when whitebox status is updated.
     */
    private final ConcurrentMap<Integer, PublicInfo> publicInfoMap = new ConcurrentHashMap<>();

    /*---------------------------------------------------------------------------------------------
     * WhiteBox related fields
     */

    /**
     * Map of domain ids and info about whiteboxes
     */
    private final ConcurrentMap<Integer, WhiteBoxesInfo> whiteBoxesInfo = new ConcurrentHashMap<>();

    /**
     * Map of user ids and their map - map of admin user ids and whitebox keys
     */
    private final ConcurrentMap<Integer, Map<Integer, BoxKey<Integer, User>>> whiteBoxKeys
            = new ConcurrentHashMap<>();

    /**
     * Holds the ids of users in whitebox editing mode. enableEditableWhiteBoxes adds an id, and
     * disableEditableWhiteBoxes removes it, either directly or from the 12-hour timer.
     */
    private final ConcurrentHashSet<Integer> whiteBoxEditingUsers = new ConcurrentHashSet<>();

    /*----------------------------------------------------------------------------------------------
     *  BEANS
     */

    @Resource
    protected Config config;

    @Resource
    protected BoxService boxService;

    @Resource
    protected WhiteBoxService whiteBoxService;

    @Resource
    protected DomainService domainService;

    /**
     * Key pair creation, access code changes and whitebox recovery are handed to this manager. The
     * methods here then fix up permissions, properties and cached status around those calls.
     */
    @Resource
    protected PasswordManager<Integer, Integer, User> passwordManager;

    @Resource
    protected PermissionService permissionService;

    @Resource
    protected LicenseService licenseService;

    @Resource
    protected NotificationService notificationService;

    @Resource
    protected UserPropertiesService userPropertiesService;

    @Resource
    private AuditService auditService;

    @Resource
    private ResourceBundleProvider bundleProvider;

    @Resource
    private EventPublisher events;

    /**
     * Dependencies are injected into fields after construction, so nothing may be called on them
     * here. Work that needs them is done in init.
     */
    public UserService(Configuration cfg, Configuration longTransactionCfg) {
        super(cfg, longTransactionCfg);
    }

    @PostConstruct
    public void init() {
        // The admin is the user named "admin" in the system domain. When that user is missing,
        // adminAccessCodeSet stays false. canAuthenticate then refuses non-admin logins while user
        // licences exist.
        User admin = getAdmin();
        if (admin != null) {
            this.adminAccessCodeSet = hasValidKeyPair(admin);
        }
        // Builds the snapshot of every domain before UserContext is wired, so status queries made
        // after startup find cached info instead of the UNINITIALIZED default.
        updateWhiteBoxesStatus();
        log.debug("init UserContext");
        UserContext.init(this::getCurrentUser);
    }

    @PreDestroy
    public void stop() {
        // Interrupts any running job and drops queued ones. Unlocked keys stay in whiteBoxKeys
        // because their close tasks will not run.
        executor.shutdownNow();
    }

    /**
     * Use with caution. Returns the user for the uid stored in the current session.
     *
     * If you want the user that has been recently logged in, use {@link UserContext#currentUser()}.
     *
     * @return user of the current session or null when the session has no uid
     */
    public User getCurrentUser() {

        final String username = Session.getCurrent().getUid();

        if (ValueUtil.isNotBlank(username)) {
            final User cu = getByDomainUsername(username);

            // A uid that matches no undeleted user throws IllegalStateException instead of
            // returning null. Null is returned only for sessions that have no uid at all.
            if (cu != null) {
                return cu;
            } else {

                // should not happen
                String errorMsg = "Cannot find record for current user '" + username + "'";
                log.error(errorMsg);
                throw new IllegalStateException(errorMsg);
            }
        }

        return null;
    }

    /*---------------------------------------------------------------------------------------------
     * Secure user key pair
     */

    /**
     * @param user
     *
     * @return EncryptedUserKeyPair not null - with or without private/public keys.
     */
    @Override
    public EncryptedUserKeyPair<User> getKeyPair(User user) {

        EncryptedUserKeyPair<User> keyPair;

        // Keys already on the pojo are used only when both are present. Otherwise the three key
        // columns are read again by id. The salt is taken from the pojo as it is, even when it is
        // null.
        if (user.getPublicKey() != null && user.getPrivateKey() != null) {
            keyPair = new EncryptedUserKeyPair<>(user, user.getPublicKey(),
                    user.getPrivateKey(), new PBEParameters(user.getAccessCodeSalt()));
        } else {
            // Only the key columns are selected, so this costs one small query per call when the
            // pojo was built without keys, for example after deleteKeyPair cleared them.
            final Record3<String, String, String> keys = db()
                    .select(
                            Tables.USERS.PUBLIC_KEY,
                            Tables.USERS.PRIVATE_KEY,
                            Tables.USERS.ACCESS_CODE_SALT)
                    .from(Tables.USERS)
                    .where(Tables.USERS.ID.eq(user.getId())).fetchOne();

            if (keys != null) {
                keyPair = new EncryptedUserKeyPair<>(user,
                        keys.value1(),
                        keys.value2(),
                        new PBEParameters(keys.value3()));
            } else {
                // With no row for the id, the result is a pair whose keys and parameters are all
                // null. The method therefore never returns null, as its javadoc promises.
                keyPair = new EncryptedUserKeyPair<>(user, null, null, null);
            }
        }

        return keyPair;
    }

    @Override
    public void saveKeyPair(EncryptedUserKeyPair<User> keypair) {
        // The PBE parameters are stored through toString in ACCESS_CODE_SALT. getKeyPair reads
        // them back with new PBEParameters(String), so both sides must keep the same text format.
        updateKeyPair(keypair.getUser().getId(), keypair.getPrivateKey(),
                keypair.getEncodedPublicKey(), keypair.getPBEParams().toString());
    }

    /**
     * Use this method with caution. Delete pair allow user to set a new PW and generate new pair, {@link
     * #setAccessCode(cz.drabevex.securewinbox.db.schema.tables.pojos.User, java.lang.String) }.
     *
     * @param user
     */
    void deleteKeyPair(User user) {

        // The pojo fields are cleared as well as the row. hasValidKeyPair and getKeyPair on this
        // same instance, as used later in resetAccessCode, then no longer see the old keys.
        user.setPrivateKey(null);
        user.setPublicKey(null);
        user.setSalt(null);

        updateKeyPair(user.getId(),
                null,
                null,
                null);
    }

    public void updateKeyPair(Integer userId, String privateKey, String publicKey, String salt) {

        // An invalid id skips the update, but the counts are still invalidated.
        if (ValueUtil.isValidID(userId)) {
            db().update(Tables.USERS)
                    .set(Tables.USERS.PUBLIC_KEY, publicKey)
                    .set(Tables.USERS.PRIVATE_KEY, privateKey)
                    .set(Tables.USERS.ACCESS_CODE_SALT, salt)
                    .where(Tables.USERS.ID.eq(userId)).execute();
        }

        // Every count cached under countLock depends on the key columns, so all of them are marked
        // dirty after a key change.
        invalidateUsersWithAccessCodeCount();
    }

    /**
     * Writes the secret both to the pojo and to the row. A later getAuthSecret on the same
     * instance then reuses it instead of generating another one.
     */
    public void updateAuthSecret(User user, String secretKey) {
        user.setAuthSecretKey(secretKey);
        db().update(Tables.USERS)
                .set(Tables.USERS.AUTH_SECRET_KEY, secretKey)
                .where(Tables.USERS.ID.eq(user.getId())).execute();
    }

    /*---------------------------------------------------------------------------------------------
     * WhiteBoxKeyRepository
     */

    @Override
    public boolean sameUser(User user1, User user2) {
        // Returns false if either user is null. Otherwise the users match when ValueUtil.isEqual
        // says their ids are equal, whatever their other fields hold.
        return user1 != null
                && user2 != null
                && ValueUtil.isEqual(user1.getId(), user2.getId());
    }

    @Override
    public String whiteBoxName(User user) {
        return makeFullName(user, UserUtil.FullNameVariant.REDUCED);
    }

    public final void updateWhiteBoxesStatus() {
        // Each domain is recomputed separately under whiteboxUpdateLock. Other threads may
        // therefore see some domains updated and others not yet.
        domainService.list().forEach(domain -> {
            updateWhiteBoxesStatus(domain);
        });
    }

    /**
     * @return set of ids of initialized officers of all domains.
     */
    public Set<Integer> validWhiteAdminsSet() {
        // Initialization is read from each domain's cached snapshot through
        // listInitializedOfficers, so the set is only as fresh as the last recompute. An id found
        // twice collapses into one entry.
        return domainService.list().stream()
                .map(Domain::getId)
                .flatMap(domainId -> listInitializedOfficers(domainId).stream())
                .map(User::getId)
                .collect(Collectors.toSet());
    }

    private boolean insufficientWhiteAdmins(final ReadOnlyDomain domain) {
        // Reads the cached status. updateWhiteBoxesStatus calls this right after storing the new
        // snapshot to decide whether to schedule a notification.
        return getWhiteBoxesStatus(domain.getId())
                == WhiteBoxesStatus.INSUFFICIENT_ADMIN_COUNT;
    }

    @Override
    public void updateWhiteBoxesStatus(User user) {

        // getUserDomain asks domainService for the domain by the pojo's domain id. No domain for
        // that id is an error here rather than a skipped update.
        final ReadOnlyDomain domain = getUserDomain(user);
        if (domain != null) {
            updateWhiteBoxesStatus(domain);
        } else {
            throw new IllegalStateException("Invalid user domain id: " + user.getDomain());
        }
    }

    /**
     * This method is basic test. Whitebox with invalid WBK is not openable. Throws exception when whitebox is missing.
     *
     * @param whiteUser
     * @return true when whitebox key is valid
     */
    @Override
    public boolean hasValidWhiteBoxKey(User whiteUser) {

        if (whiteUser == null) {
            throw new IllegalArgumentException("Missing envelopeUser argument");
        }

        // Looks up the white user's own whitebox and the key this same user holds for it. A
        // missing box throws MissingWhiteBoxException instead of returning false.
        final Box whiteBox = whiteBoxService.getWhiteBox(whiteUser.getId());

        if (whiteBox == null) {
            throw new MissingWhiteBoxException(whiteUser.getUsername());

        } else {
            final BoxKey<Integer, User> whiteboxKey = boxService.getBoxKey(whiteBox.getId(), whiteUser);

            // Validity is decided entirely by BoxKey.isValidWhiteBoxKey. This method adds only the
            // box lookup around it.
            return BoxKey.isValidWhiteBoxKey(whiteboxKey);
        }
    }

    /**
     * Return whitebox key for envelope user.
     *
     * @param whiteUser
     * @return BoxKey of whiteuser
     * @throws PasswordsException InvalidWhiteBoxKeyException, MissingWhiteBoxException
     */
    @Override
    public BoxKey<Integer, User> getWhiteBoxKey(User whiteUser) throws PasswordsException {

        if (whiteUser == null) {
            throw new IllegalArgumentException("Missing envelopeUser argument");
        }

        final Box whiteBox = whiteBoxService.getWhiteBox(whiteUser.getId());

        if (whiteBox == null) {
            throw new MissingWhiteBoxException(whiteUser.getUsername());

        } else {

            // Same lookup as hasValidWhiteBoxKey. Here an invalid key throws
            // InvalidWhiteBoxKeyException, named after the box, instead of returning false.
            final BoxKey<Integer, User> whiteboxKey = boxService.getBoxKey(whiteBox.getId(), whiteUser);

            if (BoxKey.isNotValidWhiteBoxKey(whiteboxKey)) {
                throw new InvalidWhiteBoxKeyException(whiteBox.getName());
            } else {
                return whiteboxKey;
            }
        }
    }

    @Override
    public List<User> listWhiteUsers(User whiteAdmin) {
        final Integer domain = whiteAdmin.getDomain();
        // Only active white users are listed, meaning those whose whitebox already has at least
        // one admin key. Envelopes not yet activated are not returned to the admin.
        return listActiveWhiteUsers(domain);
    }

    @Override
    public List<User> listWhiteAdmins(User user) {
        final Integer domain = user.getDomain();
        // Returns every enabled officer of the domain, whether or not it is initialized.
        // listValidWhiteAdmins is the filtered variant.
        return listOfficers(domain);
    }

    /**
     * @param user
     * @return list of officers of the user domain with initialized whiteboxkeys
     */
    @Override
    public List<User> listValidWhiteAdmins(User user) {
        final Integer domain = user.getDomain();
        // Filters officers by the cached isOfficerInitialized flag, so a newly initialized officer
        // appears only after the domain status is recomputed.
        return listInitializedOfficers(domain);
    }

    @Override
    public PublicInfo getPublicInfo(User user)
            throws InsufficientOfficerCountException, WhiteBoxAdminsNotInitializedException {
        final Integer domain = user.getDomain();
        // Returns the cached split. If nothing is cached, checkPublicInfo throws for
        // INSUFFICIENT_ADMIN_COUNT and for any status other than INITIALIZED or NEED_REACTIVATE.
        // With those two statuses and no cache entry, null is returned.
        final PublicInfo publicInfo = publicInfoMap.get(domain);
        checkPublicInfo(domain, publicInfo);
        return publicInfo;
    }

    @Override
    public PublicInfo getNewPublicInfo(User whiteAdmin) throws InsufficientOfficerCountException {
        // Builds a new split sized to the current number of enabled officers. It is not stored
        // until setNewPublicInfo is called with it.
        final ReadOnlyDomain domain = getCachedUserDomain(whiteAdmin);
        return createNewPublicInfo(domain);
    }

    @Override
    public void setNewPublicInfo(User whiteAdmin, PublicInfo publicInfo) {
        final ReadOnlyDomain domain = getCachedUserDomain(whiteAdmin);
        // Passing true makes saveNewPublicInfo write N, K and the modulus into the domain row as
        // well as caching the split.
        saveNewPublicInfo(domain, publicInfo, true);
    }

    /**
     * This can be used to save new public info and simply adds this info to map under domain id, or reset values in domain
     * and whitebox keys.
     *
     * @param domain
     * @param publicInfo can be null (and this is used for reset)
     * @param newPubInfo also save new public info
     */
    private void saveNewPublicInfo(ReadOnlyDomain domain, PublicInfo publicInfo, boolean newPubInfo) {

        // Covers three cases. A non-null info with newPubInfo true updates the domain row and then
        // the cache. A non-null info with newPubInfo false only refreshes the cache, which is how
        // status recomputes use it. A null info on a domain with a non-zero share count zeroes the
        // count, resets the whitebox keys and drops the cache entry. A null info on a domain whose
        // count is already zero or null does nothing.
        if (publicInfo != null) {

            if (newPubInfo) {
                final Domain updatedDomain = domain.copy();
                updatedDomain.setOfficerWithKeyShareCount(publicInfo.getN());
                updatedDomain.setOfficerQuorum(publicInfo.getK());
                // Stored as hex so that currentPublicInfo can rebuild the same BigInteger with
                // radix 16.
                updatedDomain.setWhiteboxModulus(publicInfo.getPrimeModulus().toString(16));
                domainService.save(updatedDomain);
            }

            // The cache is written after the domain save, so the domain row already holds the
            // matching N and K.
            publicInfoMap.put(domain.getId(), publicInfo);

        } else if (isNonZero(domain.getOfficerWithKeyShareCount())) {

            // do not reset when do not need reset (not affect other updates)
            final Domain updatedDomain = domain.copy();
            // Zeroing the count makes hasSavedPublicInfo false on the next recompute. A domain
            // with envelopes then lands in the no-saved-info branch, which gives NEED_REACTIVATE
            // or INSUFFICIENT_ADMIN_COUNT.
            updatedDomain.setOfficerWithKeyShareCount(0);
            domainService.save(updatedDomain);
            whiteBoxService.resetWhiteBoxKeys(domain.getId());
            publicInfoMap.remove(domain.getId());
        }
    }

    private boolean isNonZero(Integer officerWithKeyShareCount) {
        // A null count is treated the same as zero, so a domain that never had shares is never
        // reset.
        return officerWithKeyShareCount != null && officerWithKeyShareCount != 0;
    }

    @Override
    public void checkWhiteBoxes(User user)
            throws InsufficientOfficerCountException, WhiteBoxAdminsNotInitializedException {
        final Integer domain = user.getDomain();
        final PublicInfo publicInfo = publicInfoMap.get(domain);

        // Nothing is checked while a split is cached. Without one, the same status table as
        // getPublicInfo decides whether to throw, but no value is returned.
        if (publicInfo == null) {
            checkPublicInfo(domain, publicInfo);
        }
    }

    private void checkPublicInfo(Integer domainId, PublicInfo publicInfo)
            throws InsufficientOfficerCountException, WhiteBoxAdminsNotInitializedException {
        // Only two statuses throw. With INITIALIZED or NEED_REACTIVATE the missing info passes
        // silently, and the caller gets no exception.
        if (publicInfo == null) {

            // public info is not set - find the reason
            if (officerCountDroppedBelowQuorum(domainId)) {
                throw new InsufficientOfficerCountException();

            } else if (!initializedWhiteAdmins(domainId)) {
                throw new WhiteBoxAdminsNotInitializedException();
            }
        }
    }

    /**
     * This is not about private key (and getKeyPair), but about WhiteBoxKey initialization (key from envelope whitebox).
     *
     * @param securityOfficer
     * @throws cz.drabevex.passwords.core.ex.WhiteBoxAdminNotInitializedException
     */
    @Override
    public void failIfOfficerNotInitialized(User securityOfficer) throws WhiteBoxAdminNotInitializedException {
        // Relies on the cached flag, so an officer who just received keys still fails here until
        // the domain status is recomputed.
        if (!isOfficerInitialized(securityOfficer)) {
            throw new WhiteBoxAdminNotInitializedException(securityOfficer.getUsername());
        }
    }

    /**
     * This is used for quick check from cached whitebox info.
     *
     * @param securityOfficer
     * @return
     */
    public boolean isOfficerInitialized(User securityOfficer) {
        // A domain with no snapshot yields false, so every officer counts as uninitialized before
        // init or after resetCache.
        return getWhiteBoxesInfo(securityOfficer.getDomain(),
                info -> info.isOfficerInitialized(securityOfficer.getId()), false);
    }

    /**
     * This is used for WhiteBoxInfo and compute status values.
     *
     * @param securityOfficer
     * @return
     */
    public boolean computeIsOfficerInitialized(User securityOfficer) {
        // Non-officers are never initialized. For officers the check queries the active white
        // users and key counts live instead of reading the snapshot, which is why WhiteBoxesInfo
        // uses this method to build its values.
        if (SwbRole.isWhiteAdmin(securityOfficer)) {

            final Integer domainId = securityOfficer.getDomain();
            final Set<Integer> activeWhiteUsers = activeWhiteUsersSet(domainId);
            return isOfficerInitialized(securityOfficer, activeWhiteUsers);
        }

        return false;
    }

    /**
     * Test if WhiteAdmin has whitebox keys to active whiteusers
     *
     * @param whiteAdmin
     * @param activeWhiteUsers
     * @return
     */
    private boolean isOfficerInitialized(final User whiteAdmin, final Set<Integer> activeWhiteUsers) {

        final int whiteBoxCount = activeWhiteUsers.size();
        // The officer's keys for whiteboxes of this domain are counted from storage on every call.
        int whiteBoxKeysCount = whiteBoxService.countWhiteBoxKeys(whiteAdmin.getDomain(), whiteAdmin.getId());

        if (activeWhiteUsers.contains(whiteAdmin.getId())) {
            whiteBoxKeysCount++; // do not include envelope itself
        }

        // Three active white users, with the officer being one of them and holding keys for the
        // other two, gives a count of 2, raised to 3, and 3 >= 3 is true. If the officer is not
        // among them and holds 2 keys, 2 < 3 gives false. With no active white users, 0 >= 0 is
        // true even without any keys.
        return whiteBoxKeysCount >= whiteBoxCount;
    }

    /*---------------------------------------------------------------------------------------------
     * Whitebox warning states
     */

    /**
     * This method is used basically for readonly status.
     *
     * @param user
     * @return true when user has valid key pair, is not envelope user and envelopes of the user domain can be initialized
     */
    public boolean userCanActivateEnvelope(User user) {
        // Requires a usable key pair, a user who is not a white user, and a cached domain snapshot
        // that allows envelope initialization. A null user fails on the key-pair test before the
        // domain lookup.
        return hasValidKeyPair(user)
                && !user.getWhiteUser()
                && canInitializeEnvelopes(getCachedUserDomain(user).getId());
    }

    private boolean canInitializeEnvelopes(Integer domainId) {
        // A missing snapshot gives false.
        return getWhiteBoxesInfo(domainId).map(info -> info.canInitializeEnvelopes()).orElse(Boolean.FALSE);
    }

    public boolean userCanInitializeOfficers(User user) {
        // Needs a key pair and the reinitialize condition. A user without keys cannot initialize
        // officers even when the domain needs it.
        return hasValidKeyPair(user) && shouldReinitializeOfficers(user);
    }

    /**
     * This is used basically for status warning messages.
     *
     * @param user
     * @return true when user is initialized officer and officers of the domain need initialization
     */
    public boolean shouldReinitializeOfficers(User user) {
        final Integer domainId = user.getDomain();
        // An officer who is not initialized gets false even when the status is
        // ADMINS_NEED_INITIALIZE, because the cached initialized flag is tested first.
        return isOfficerInitialized(user) && officerInitializationRequired(domainId);
    }

    public boolean officerInitializationRequired(Integer domainId) {

        // Reads the cached status, which is UNINITIALIZED when the domain has no snapshot.
        final WhiteBoxesStatus status = getWhiteBoxesStatus(domainId);
        return status == WhiteBoxesStatus.ADMINS_NEED_INITIALIZE;
    }

    /**
     * It tests only status, not verification of whitebox keys!
     *
     * @param user
     * @return true when new officers need to be added in the user domain
     */
    public boolean isOfficerCountBelowMinimum(User user) {
        final Integer domainId = user.getDomain();
        return officerCountBelowMinimum(domainId);
    }

    private boolean officerCountBelowMinimum(Integer domainId) {
        final WhiteBoxesStatus status = getWhiteBoxesStatus(domainId);
        return status == WhiteBoxesStatus.ADMINS_NEED_ADD;
    }

    public boolean isOfficerCountBelowQuorum(User user) {
        final Integer domainId = user.getDomain();
        return officerCountDroppedBelowQuorum(domainId);
    }

    public boolean hasValidWhiteAdmins(User user) {
        final Integer domainId = user.getDomain();
        return validWhiteAdmins(domainId);
    }

    public boolean whiteBoxesNeedReactivation(User user) {
        if (SwbRole.isWhiteAdmin(user)) {
            // Applies only to officers. The count of inactive envelopes comes from the snapshot
            // and defaults to 0 when there is none.
            int deactivatedUserCount = getWhiteBoxesInfo(user.getDomain(),
                    info -> info.getInactiveEnvelopeCount(), 0);
            return deactivatedUserCount > 0;
        }

        return false;
    }

    /**
     * Discover whether deactivated/not logged white user needs reactivation. Such state is when shows warning "White users
     * needs reactivation."
     *
     * @param user
     * @return true when user is whiteuser and has not any whiteboxkey so needs reactivation
     */
    public boolean shouldReactivateWhiteBox(User user) {
        // Counts the admin keys on the white user's whitebox live through whiteBoxService instead
        // of reading the cache. Zero keys means the envelope was never activated or has lost all
        // admin keys.
        return SwbRole.isWhiteUser(user)
                && whiteBoxService.countAdminWhiteBoxKeys(user.getId()) == 0;
    }

    public boolean whiteBoxRecoveryRequired(User user) {
        final Box whiteBox = whiteBoxService.getWhiteBox(user.getId());
        return whiteBoxRecoveryRequired(whiteBox, user);
    }

    public boolean whiteBoxRecoveryRequired(Box whiteBox, User user) {
        // True only when the whitebox exists and the user holds no key for it. A user without a
        // whitebox gives false instead of throwing.
        return whiteBox != null
                && !boxService.hasKeyForBoxAndUser(whiteBox.getId(), user.getId());
    }

    public WhiteBoxesStatus getWhiteBoxesStatus(Integer domainId) {
        // With no snapshot the status is UNINITIALIZED. Callers before init, or after resetCache,
        // therefore see every domain as uninitialized.
        return getWhiteBoxesInfo(domainId).map(info -> info.getStatus()).orElse(WhiteBoxesStatus.UNINITIALIZED);
    }

    private boolean officerCountDroppedBelowQuorum(Integer domainId) {
        WhiteBoxesStatus status = getWhiteBoxesStatus(domainId);
        return status == WhiteBoxesStatus.INSUFFICIENT_ADMIN_COUNT;
    }

    private boolean validWhiteAdmins(Integer domainId) {
        final WhiteBoxesStatus status = getWhiteBoxesStatus(domainId);
        // Four statuses count as valid. UNINITIALIZED and INSUFFICIENT_ADMIN_COUNT give false.
        return status == WhiteBoxesStatus.INITIALIZED
                || status == WhiteBoxesStatus.ADMINS_NEED_INITIALIZE
                || status == WhiteBoxesStatus.ADMINS_NEED_ADD
                || status == WhiteBoxesStatus.NEED_REACTIVATE;
    }

    private boolean initializedWhiteAdmins(Integer domainId) {
        final WhiteBoxesStatus status = getWhiteBoxesStatus(domainId);
        // A narrower set than validWhiteAdmins. checkPublicInfo uses it, so ADMINS_NEED_INITIALIZE
        // and ADMINS_NEED_ADD count as not initialized there.
        return status == WhiteBoxesStatus.INITIALIZED
                || status == WhiteBoxesStatus.NEED_REACTIVATE;
    }

    /*---------------------------------------------------------------------------------------------
     * Opened whiteboxes management.
     */
    public boolean isWhiteBoxOpened(User whiteUser) {
        return isWhiteBoxOpened(whiteUser.getId());
    }

    public boolean isWhiteBoxOpened(Integer whiteUserId) {
        // Opened means that the current user's own unlocked key is stored for this white user. A
        // box unlocked only by other admins is not opened for this user.
        final Map<Integer, BoxKey<Integer, User>> whiteAdminKeys = whiteBoxKeys.get(whiteUserId);
        return whiteAdminKeys != null
                && whiteAdminKeys.containsKey(UserContext.currentUser().getId());
    }

    /**
     * Return whitebox key of whiteUser encrypted by whiteAdmin key
     *
     * @param whiteUser envelope
     * @param whiteAdmin
     * @return whitebox key of whiteUser encrypted by whiteAdmin key
     *
     * @throws WhiteBoxNotOpenedException when whitebox is not opened
     * @throws InvalidWhiteBoxKeyException when whitebox key of the admin is not valid
     */
    @Override
    public BoxKey<Integer, User> getUnlockedWhiteBoxKey(User whiteUser, User whiteAdmin)
            throws WhiteBoxNotOpenedException, InvalidWhiteBoxKeyException {

        // No entry for the white user means nobody has unlocked it, or its 12-hour close already
        // ran.
        final Map<Integer, BoxKey<Integer, User>> whiteBox = whiteBoxKeys.get(whiteUser.getId());

        if (whiteBox == null) {
            throw new WhiteBoxNotOpenedException(whiteUser.getUsername());

        } else {

            // whitebox should be opened
            final BoxKey<Integer, User> whiteboxKey = whiteBox.get(whiteAdmin.getId());

            // A box unlocked by other admins still reaches this check with whatever the inner map
            // holds for this admin. isNotValidWhiteBoxKey decides whether that throws.
            if (BoxKey.isNotValidWhiteBoxKey(whiteboxKey)) {
                throw new InvalidWhiteBoxKeyException(makeFullName(whiteUser, UserUtil.FullNameVariant.REDUCED));
            } else {
                return whiteboxKey;
            }
        }
    }

    @Override
    public Integer getWhiteBox(User whiteUser) throws MissingWhiteBoxException {

        final Box whiteBox = getWhiteBoxForUser(whiteUser);

        // getWhiteBoxForUser throws MissingWhiteBoxException for a user without a whitebox, so the
        // id returned is never null from a missing box.
        return whiteBox.getId();
    }

    public void recoverWhiteBox(User user, List<AccessCode<User>> whiteAdmins) throws PasswordsException {

        // Recovery comes first. If it throws, no permission is granted and the status is left
        // unchanged.
        passwordManager.recoverWhiteBox(user, whiteAdmins);

        // Gives the recovered user SUPER on its own whitebox and then recomputes the domain, so
        // that recovery counts reflect the change.
        permissionService.setPerms(user, getWhiteBoxForUser(user), Permissions.SUPER);
        updateWhiteBoxesStatus(user);
    }

    public Box getWhiteBoxForUser(User whiteUser) throws MissingWhiteBoxException {
        final Box whiteBox = whiteBoxService.getWhiteBox(whiteUser.getId());

        if (whiteBox == null) {
            throw new MissingWhiteBoxException(whiteUser.getUsername());
        }

        return whiteBox;
    }

    @Override
    public void saveUnlockedWhiteBoxKey(User whiteUser, BoxKey<Integer, User> whiteBoxKey) {
        log.debug("WHITEBOX: open whitebox for user.id = {}", whiteUser.getId());
        // compute makes the create-or-add for one white user atomic. The inner map is only
        // changed inside compute for its own key.
        whiteBoxKeys.compute(whiteUser.getId(), (Integer userId,
                Map<Integer, BoxKey<Integer, User>> whiteBox) -> saveWhiteBoxKey(whiteBox, whiteBoxKey)
        );

        // Each save schedules its own close after 12 hours, and the close removes the whole entry
        // for the white user. If admin A saves at 0h and admin B at 10h, both keys are removed at
        // 12h. B's timer then fires at 22h on whatever entry exists at that time.
        executor.schedule(() -> {
            closeUnlockedWhiteBox(whiteUser);

        }, 12, TimeUnit.HOURS);
    }

    private Map<Integer, BoxKey<Integer, User>> saveWhiteBoxKey(Map<Integer, BoxKey<Integer, User>> origWhiteBox,
            BoxKey<Integer, User> whiteBoxKey) {
        Map<Integer, BoxKey<Integer, User>> whiteBox;
        if (origWhiteBox != null) {
            whiteBox = origWhiteBox;
        } else {
            // A concurrent inner map is needed because isWhiteBoxOpened and
            // closeUnlockedWhiteBoxesForAdmin read the inner maps outside compute.
            whiteBox = new ConcurrentHashMap<>();
        }

        final Integer adminId = whiteBoxKey.getUser().getId();
        log.debug("WHITEBOX: add key for admin.id = {}", adminId);
        // The key is filed under the id of the admin user it belongs to. A second save by the same
        // admin replaces the earlier key.
        whiteBox.put(adminId, whiteBoxKey);

        return whiteBox;
    }

    /**
     * Close whitebox, all admins. This close whitebox per whiteUser.
     *
     * @param whiteUser
     */
    @Override
    public void closeUnlockedWhiteBox(User whiteUser) {
        log.debug("WHITEBOX: close whitebox for user.id = {}", whiteUser.getId());
        // Drops the keys of every admin for this white user, not just one admin's key.
        whiteBoxKeys.remove(whiteUser.getId());
    }

    /**
     * Close all opened whiteboxes that hold a whitebox key of whiteAdmin
     *
     * @param whiteAdmin
     */
    @Override
    public void closeUnlockedWhiteBoxesForAdmin(User whiteAdmin) {
        log.debug("WHITEBOX: close all whitebox for admin.id = {}", whiteAdmin.getId());

        // Removes whole entries, meaning every admin's keys for that white user, whenever this
        // admin contributed one. Entries with null values are removed as well.
        whiteBoxKeys.entrySet().removeIf(entry
                -> entry.getValue() == null || entry.getValue().containsKey(whiteAdmin.getId()));
    }

    @Override
    public void enableEditableWhiteBoxes(User user) {
        log.debug("WHITEBOX: enabling editing mode for '{}'", user.getUsername());
        // Adding an id that is already present has no effect on the set, but a new timer is still
        // scheduled.
        whiteBoxEditingUsers.add(user.getId());

        // A new enable does not cancel the earlier timer, so the earliest timer ends the mode. If
        // the user enables at 0h and again at 11h, editing stops at 12h.
        executor.schedule(() -> {
            disableEditableWhiteBoxes(user);
        }, 12, TimeUnit.HOURS);
    }

    @Override
    public void disableEditableWhiteBoxes(User user) {
        log.debug("WHITEBOX: disabling editing mode for '{}'", user.getUsername());
        whiteBoxEditingUsers.remove(user.getId());
    }

    @Override
    public boolean isEditableWhiteBoxes(User user) {
        // A null user or a null id gives false without touching the set.
        return user != null
                && user.getId() != null
                && whiteBoxEditingUsers.contains(user.getId());
    }

    public Optional<WhiteBoxesInfo> getWhiteBoxesInfo(Integer domainId) {
        // Wraps a missing snapshot as empty. The generic overload below maps it, with a default
        // for this case.
        return Optional.ofNullable(whiteBoxesInfo.get(domainId));
    }

    /**
     * The lock is static, so all instances share it. It serializes recomputation so that two
     * updates cannot interleave their snapshot writes and domain-row writes.
     */
    protected static final Object whiteboxUpdateLock = new Object();

    /**
     * Recomputes whitebox status of the domain.
     *
     * @param domain
     */
    public void updateWhiteBoxesStatus(final ReadOnlyDomain domain) {

        synchronized (whiteboxUpdateLock) {
            // The snapshot counts are built from current data before a status is chosen. setStatus
            // returns the same object, which is then stored.
            WhiteBoxesInfo info = new WhiteBoxesInfo(domain, boxService, this);

            // Without envelopes only INITIALIZED or UNINITIALIZED is possible. Each of those
            // branches passes null public info, which resets the domain's shares if its count is
            // non-zero.
            if (info.hasEnvelopes()) {
                // Saved info needs a non-zero share count and a non-null modulus in the domain
                // row. The split is then rebuilt from the row instead of taken from the cache.
                if (hasSavedPublicInfo(domain)) {
                    PublicInfo publicInfo = currentPublicInfo(domain);

                    // Once initialized officers fall below the quorum, the split is discarded
                    // through null public info, even when the status stays INITIALIZED.
                    if (info.initializedOfficerCountDroppedBelowQuorum()) {

                        // officer count dropped below quorum target
                        if (info.atLeastMinimumOfficerCountSet()) {
                            updateWhiteBoxesInfo(domain, info
                                    .setStatus(WhiteBoxesStatus.INITIALIZED), null);

                        } else {
                            updateWhiteBoxesInfo(domain, info
                                    .setStatus(WhiteBoxesStatus.INSUFFICIENT_ADMIN_COUNT), null);
                        }

                        // A second snapshot is built after the reset. Its counts come from
                        // post-reset data, while it carries the status chosen from the first
                        // snapshot. It replaces the entry stored just before.
                        WhiteBoxesInfo updatedInfo = new WhiteBoxesInfo(domain, boxService, this);
                        updatedInfo.setStatus(info.getStatus());

                        whiteBoxesInfo.put(domain.getId(), updatedInfo);

                    } else {
                        boolean hasUninitializedOfficers = info.getUninitializedOfficerCount() > 0;
                        // True when more officers exist now than shares were made. With N = 3
                        // shares and 4 officers, this is true and can lead to
                        // ADMINS_NEED_INITIALIZE.
                        boolean underMinimum = publicInfo.getN() < info.getOfficerCount();

                        if (info.atLeastMinimumOfficerCountSet()) {
                            // Reinitialization is requested only while active envelopes exist.
                            // Otherwise a pending quorum change, uninitialized officers or extra
                            // officers still give INITIALIZED.
                            if (info.hasActiveEnvelopes()
                                    && (info.isQuorumChangePending()
                                    || hasUninitializedOfficers
                                    || underMinimum)) {
                                updateWhiteBoxesInfo(domain, info
                                        .setStatus(WhiteBoxesStatus.ADMINS_NEED_INITIALIZE),
                                        publicInfo);
                            } else {
                                updateWhiteBoxesInfo(domain, info
                                        .setStatus(WhiteBoxesStatus.INITIALIZED), publicInfo);
                            }

                        } else {
                            // The existing split is kept and cached even though more officers are
                            // needed.
                            updateWhiteBoxesInfo(domain, info
                                    .setStatus(WhiteBoxesStatus.ADMINS_NEED_ADD), publicInfo);
                        }
                    }

                } else {
                    // has boxes but no saved public info
                    if (info.atLeastMinimumOfficerCountSet()) {
                        // Envelopes exist, but the domain holds no split, so officers must
                        // reactivate them before a new split can be made.
                        updateWhiteBoxesInfo(domain, info
                                .setStatus(WhiteBoxesStatus.NEED_REACTIVATE), null);

                    } else {
                        updateWhiteBoxesInfo(domain, info
                                .setStatus(WhiteBoxesStatus.INSUFFICIENT_ADMIN_COUNT), null);
                    }
                }

            } else {
                // no boxes
                if (info.atLeastMinimumOfficerCountSet()) {
                    updateWhiteBoxesInfo(domain, info
                            .setStatus(WhiteBoxesStatus.INITIALIZED), null);

                } else {
                    updateWhiteBoxesInfo(domain, info
                            .setStatus(WhiteBoxesStatus.UNINITIALIZED), null);
                }
            }

            // Reads the status just stored. Each recompute that ends in INSUFFICIENT_ADMIN_COUNT
            // queues another notification, 5 minutes later, for the domain object passed in.
            if (insufficientWhiteAdmins(domain)) {
                executor.schedule(() -> notificationService.notifyInsufficientWhiteBoxAdmins(domain),
                        5, TimeUnit.MINUTES);
            }

        }

    }

    private void updateWhiteBoxesInfo(final ReadOnlyDomain domain,
            final WhiteBoxesInfo info, final PublicInfo publicInfo) {

        log.debug("WHITEBOX: updating status for domain {}: status = {}", domain, info.getStatus());
        // The snapshot is stored before the public info is handled. Readers may briefly see the
        // new status with the old cached split.
        whiteBoxesInfo.put(domain.getId(), info);

        // Passing false means the domain row is never rewritten with N, K or modulus here. Only a
        // null info can change the row, through the reset branch.
        saveNewPublicInfo(domain, publicInfo, false);
    }

    private static boolean hasSavedPublicInfo(ReadOnlyDomain domain) {
        // Both parts are required. removeAllWhiteUsers sets the count to zero, which alone makes
        // this false.
        return ValueUtil.isNotZero(domain.getOfficerWithKeyShareCount())
                && domain.getWhiteboxModulus() != null;
    }

    private PublicInfo currentPublicInfo(ReadOnlyDomain domain) {
        final Integer officerCount = domain.getOfficerWithKeyShareCount();
        // The modulus is read back as hex, matching toString(16) in saveNewPublicInfo. The
        // description text is not stored and is rebuilt from the domain name.
        final BigInteger modulus = new BigInteger(domain.getWhiteboxModulus(), 16);
        int officerQuorum = domain.getOfficerQuorum();

        return new PublicInfo(officerCount, officerQuorum, modulus, "WhiteBox for " + domain.getName());
    }

    private PublicInfo createNewPublicInfo(ReadOnlyDomain domain)
            throws InsufficientOfficerCountException {
        // number of enabled officers in the domain
        int officerCount = countOfficers(domain.getId());

        // Counts enabled officers live. With a minimum of 3 and only 2 officers,
        // InsufficientOfficerCountException is thrown and no split is made.
        if (officerCount >= domain.getMinimumOfficerCount()) {
            return newPublicInfo(domain, officerCount);
        } else {
            throw new InsufficientOfficerCountException();
        }
    }

    private PublicInfo newPublicInfo(ReadOnlyDomain domain, int whiteAdminsCount) {
        // N is the current officer count and K the domain's quorum target. Once saved, K is stored
        // as the domain's officer quorum, which currentPublicInfo reads later.
        return new PublicInfo(whiteAdminsCount, domain.getOfficerQuorumTarget(),
                WHITEBOX_MODULLUS, "WhiteBox for " + domain.getName());
    }

    /*---------------------------------------------------------------------------------------------
     * Officers computations
     */

    private static List<Condition> isEnabledWhiteUserCond(Integer domain) {
        // Matches enabled white users of one domain. delete sets ENABLED to false, so deleted
        // users drop out even without a DELETED condition.
        return DbUtils.Conditions.get(Tables.USERS.DOMAIN.eq(domain),
                Tables.USERS.WHITE_USER.isTrue(), Tables.USERS.ENABLED.isTrue()).build();
    }

    private static List<Condition> isEnabledOfficerCond(Integer domain) {
        // Matches enabled officers of one domain. listOfficers and countOfficers both use it, so
        // their results agree.
        return DbUtils.Conditions.get(Tables.USERS.DOMAIN.eq(domain),
                Tables.USERS.WHITE_ADMIN.isTrue(), Tables.USERS.ENABLED.isTrue()).build();
    }

    int countNewWhiteAdmins(Integer domain) {
        // Counts officers that the cached snapshot marks as uninitialized.
        return listUninitializedOfficers(domain).size();
    }

    /**
     * @param domain
     *
     * @return list of officers of the domain that are not initialized
     */
    public List<User> listNewWhiteAdmins(ReadOnlyDomain domain) {
        return listUninitializedOfficers(domain.getId());
    }

    private List<User> listUninitializedOfficers(Integer domain) {
        final List<User> whiteAdmins = listOfficers(domain);
        // Relies on the list from fetchInto being modifiable. Officers are dropped by their cached
        // initialized flag.
        whiteAdmins.removeIf(whiteAdmin -> isOfficerInitialized(whiteAdmin));

        return whiteAdmins;
    }

    public List<User> listInitializedOfficers(Integer domain) {
        final List<User> officers = listOfficers(domain);
        officers.removeIf(whiteAdmin -> !isOfficerInitialized(whiteAdmin));
        return officers;
    }

    private Set<Integer> activeWhiteUsersSet(Integer domain) {
        return listActiveWhiteUsers(domain).stream().map(User::getId).collect(Collectors.toSet());
    }

    public List<User> listOfficers(Integer domainId) {
        // Each call returns a fresh list, so callers such as listInitializedOfficers may modify
        // it.
        return db().selectFrom(Tables.USERS)
                .where(isEnabledOfficerCond(domainId))
                .fetchInto(User.class);
    }

    int countOfficers(Integer domainId) {

        // Counts with the same condition as listOfficers but without loading rows.
        // createNewPublicInfo sizes a new split with this number.
        return db().fetchCount(DSL.selectOne()
                .from(Tables.USERS)
                .where(isEnabledOfficerCond(domainId)));
    }

    /**
     * Returns list of active ENABLED whiteUsers
     *
     * @param domainId
     * @return whiteuser list
     */
    private List<User> listActiveWhiteUsers(Integer domainId) {
        final List<User> whiteUsers = db().selectFrom(Tables.USERS)
                .where(isEnabledWhiteUserCond(domainId))
                .fetchInto(User.class);

        // Active means at least one admin key on the user's whitebox. There is one
        // countAdminWhiteBoxKeys query for each white user.
        whiteUsers.removeIf(whiteUser -> whiteBoxService.countAdminWhiteBoxKeys(whiteUser.getId()) == 0);

        return whiteUsers;
    }

    /**
     * Returns the number of active ENABLED whiteUsers. Uses same criteria as listActiveWhiteUsers
     *
     * @param domainId
     * @return number of active white users
     */
    int countActiveWhiteUsers(Integer domainId) {
        // Loads the whole list to count it, keeping the same rule as listActiveWhiteUsers.
        return listActiveWhiteUsers(domainId).size();
    }

    /**
     * Returns the number of not active ENABLED whiteUsers. Uses same criteria as listActiveWhiteUsers
     *
     * @param domainId
     * @return number of inactive white users
     */
    int countInactiveWhiteUsers(Integer domainId) {
        final List<User> whiteUsers = db().selectFrom(Tables.USERS)
                .where(isEnabledWhiteUserCond(domainId))
                .fetchInto(User.class);

        // The complement of the active rule. Active plus inactive always equals all enabled white
        // users of the domain, counted at the same moment.
        whiteUsers.removeIf(whiteUser -> whiteBoxService.countAdminWhiteBoxKeys(whiteUser.getId()) > 0);

        return whiteUsers.size();
    }

    /*---------------------------------------------------------------------------------------------
     * Notifications
     */

    public void notifyUserBanned(User user, int attempts, Date bannedTo) {
        // The ban is audited before the mail is built. The date is formatted once, and the same
        // localized subject is used as both subject and title.
        auditService.audit(AuditEventAuth.USER_LOGIN_BAN, user);

        final String dateTime = DateUtil.dateTimeFormatter().format(bannedTo);

        NotificationService.LocalizedText subject
                = msg -> Localized._T(msg, "m:message.user.banned.subj", dateTime);

        notificationService.sendNotification(
                notificationService.notification(user, subject)
                        .addTitle(subject)
                        .addBody(msg -> Localized._T(msg, "m:message.user.banned", attempts, dateTime)));
    }

    public void sendUserAuthKey(User user) {
        final String dateTime = DateUtil.dateTimeFormatter().format(DateUtil.now());
        // The configured timeout is in minutes and is passed on in seconds, so 10 becomes 600.
        int timeoutMinutes = config.getInt("userAuthCodeMailTimeout");
        // Guarantees a stored secret before the code is computed, so the mailed code and any later
        // check use the same secret.
        String authSecretKey = getAuthSecret(user);
        String authKey = GoogleAuthenticator.getTOTPCode(authSecretKey, timeoutMinutes * 60, 0);

        notificationService.sendNotification(
                notificationService.notification(user, "m:message.user.auth.key.subj")
                        .addTitle("m:message.user.auth.key.subj")
                        .addBody(msg -> Localized._T(msg, "m:message.user.auth.key", authKey, dateTime)));
    }

    private String getAuthSecret(User user) {

        String authSecretKey = user.getAuthSecretKey();

        // A blank secret causes a random one to be generated and saved on first use. Later calls
        // reuse it.
        if (ValueUtil.isBlank(authSecretKey)) {
            authSecretKey = GoogleAuthenticator.getRandomSecretKey();
            updateAuthSecret(user, authSecretKey);
        }

        return authSecretKey;
    }

    public void notifyUserUsedNewDevice(User user, String siteName) {

        // The timestamp is taken when the mail is built, not when the device was used.
        final String dateTime = DateUtil.dateTimeFormatter().format(DateUtil.now());

        notificationService.sendNotification(
                notificationService.notification(user, "m:message.user.new.device.subj")
                        .addTitle("m:message.user.new.device.subj")
                        .addBody(msg -> Localized._T(msg, "m:message.user.new.device", siteName, dateTime)));
    }

    /*---------------------------------------------------------------------------------------------
     * Domains
     */

    public ReadOnlyDomain getUserDomainId(Integer userId) {

        // Reads the domain id by user id without a DELETED filter, so deleted users still resolve
        // to their domain.
        final Integer domainId = db()
                .select(Tables.USERS.DOMAIN)
                .from(Tables.USERS).where(Tables.USERS.ID.eq(userId))
                .fetchOneInto(Integer.class);

        return domainService.getReadOnly(domainId);
    }

    public ReadOnlyDomain getCachedUserDomain(User user) {
        if (user != null) {
            final Integer domainId = user.getDomain();
            // Uses the domain id on the pojo without reading the user row. A null user gives null.
            return domainService.getReadOnly(domainId);
        }

        return null;
    }

    public Domain getUserDomain(User user) {
        final Integer domainId = user.getDomain();
        // Returns the mutable Domain from domainService, unlike the read-only lookups used
        // elsewhere here.
        return domainService.get(domainId);
    }

    /*---------------------------------------------------------------------------------------------
     * User accounts
     */
    /**
     * Save user
     *
     * @param user
     *
     * @throws cz.drabevex.securewinbox.ex.AppException
     */
    @Override
    public void save(User user) throws AppException {

        // An id of 0 is treated as new, so the row is inserted and the database assigns the id.
        if (ValueUtil.isZero(user.getId())) {
            user.setId(null);
        }

        // Only a new user can trip this check. Saving the existing system user with its own id
        // passes.
        if (SYSTEM_USER_UUID.equals(user.getUuid()) && user.getId() == null && exists(SYSTEM_USER_UUID)) {
            throw new IllegalStateException("system user with reserved UUID "
                    + SYSTEM_USER_UUID + " already exists!");
        }

        // A domain of 0 falls back to the system domain before the duplicate check, which then
        // compares against that domain.
        if (ValueUtil.isZero(user.getDomain())) {
            user.setDomain(domainService.getSystemDomainId());
        }
        synchronized (saveLock) {

            // Runs inside saveLock so that the check and the write below cannot be split by
            // another save.
            checkDuplicate(user);

            UsersRecord userRecord = db().newRecord(Tables.USERS);
            // Copies every pojo field, keys included, into the record. The update branch then
            // limits the written columns.
            userRecord.from(user);

            final Timestamp now = DateUtil.timestamp();

            if (user.getId() == null) {
                // insert new user
                userRecord.setCreated(now);
                userRecord.setModified(now);
                userRecord.insert();

                // Writes the generated id back to the caller's pojo, so later steps such as
                // createAdminUser can use it.
                user.setId(userRecord.getId());

            } else {
                // edit user
                final User orig = load(user.getId());

                userRecord.setModified(now);

                // this will not update keys
                userRecord.update(FIELDS_EXCEPT_KEYS_AND_CREATED);

                // Runs after the update, in this order: change notification, safeboxAdmin events,
                // and invalidation of the feature counts.
                notificationService.notifyUserChanged(user, orig);

                onInheritedChanged(user, orig);
                checkChangesAndInvalidateFeaturesCountCache(user, orig);
            }

            // A non-blank password on the pojo stamps lastPasswordChange. Nothing here hashes the
            // password.
            if (ValueUtil.isNotBlank(user.getPassword())) {
                userPropertiesService.saveProperty(user, "lastPasswordChange",
                        DateUtil.printDateTime(DateUtil.now()));
            }
        }
    }

    private void checkChangesAndInvalidateFeaturesCountCache(User user, User orig) {
        // Only users with a key pair are counted, so changes to users without keys leave the
        // caches valid. ValueUtil.isTrue makes null and false compare as equal.
        if (hasValidKeyPair(orig)) {
            synchronized (countLock) {
                if (ValueUtil.isTrue(orig.getFeatureCbtClient()) != ValueUtil.isTrue(user.getFeatureCbtClient())) {
                    usersWithAccessCodeAndCbtNeedsUpdate = true;
                }
                if (ValueUtil.isTrue(orig.getFeatureFileManager()) != ValueUtil.isTrue(user.getFeatureFileManager())) {
                    usersWithAccessCodeAndFileManagerNeedsUpdate = true;
                }
                if (ValueUtil.isTrue(orig.getFeatureImporter()) != ValueUtil.isTrue(user.getFeatureImporter())) {
                    usersWithAccessCodeAndImporterNeedsUpdate = true;
                }
                if (ValueUtil.isTrue(orig.getFeatureExporter()) != ValueUtil.isTrue(user.getFeatureExporter())) {
                    usersWithAccessCodeAndExporterNeedsUpdate = true;
                }
                if (ValueUtil.isTrue(orig.getFeatureHotFolder()) != ValueUtil.isTrue(user.getFeatureHotFolder())) {
                    usersWithAccessCodeAndHotFolderNeedsUpdate = true;
                }
                if (ValueUtil.isTrue(orig.getFeatureUtilizationReport())
                        != ValueUtil.isTrue(user.getFeatureUtilizationReport())) {
                    usersWithAccessCodeAndUtilizationReportNeedsUpdate = true;
                }
            }
        }
    }

    private void onInheritedChanged(User user, User orig) {
        // Events fire only on a change. Going from null or false to true sends "assigned", and
        // going from true to null or false sends "unassigned".
        if (ValueUtil.isTrue(user.getSafeboxAdmin()) && ValueUtil.isNotTrue(orig.getSafeboxAdmin())) {

            events.send("user.inherited.assigned", user, User.class);

        } else if (ValueUtil.isNotTrue(user.getSafeboxAdmin()) && ValueUtil.isTrue(orig.getSafeboxAdmin())) {

            events.send("user.inherited.unassigned", user, User.class);
        }
    }

    /**
     * Throws exception if another not deleted user with the same username in the domain or the same uuid exists.
     *
     * @param user from client
     *
     * @throws cz.drabevex.securewinbox.ex.AppValidationException
     */
    private void checkDuplicate(User user) throws AppValidationException {

        // check if there is another active user with the same username and different id.
        Condition usernameCond = Tables.USERS.DOMAIN.eq(user.getDomain())
                .and(Tables.USERS.USERNAME.eq(user.getUsername()));

        // When editing, the user's own row is excluded, so re-saving an unchanged username passes.
        if (ValueUtil.isNotZero(user.getId())) {
            usernameCond = usernameCond.and(Tables.USERS.ID.ne(user.getId()));
        }

        // Deleted users do not block a username. The same name can be reused in the domain after a
        // soft delete.
        if (db().selectCount().from(Tables.USERS).where(
                usernameCond,
                Tables.USERS.DELETED.isFalse()).fetchOne(0, int.class) > 0) {
            throw new AppValidationException("username",
                    Localized.msg("m:users.duplicate.username", user.getUsername()),
                    "duplicate username");
        }

        // if UUID is set check uniqueness
        if (ValueUtil.isNotBlank(user.getUuid())) {
            // A blank uuid skips the uniqueness check, so several users can have no uuid.
            Condition uuidCond = Tables.USERS.UUID.eq(user.getUuid());

            if (ValueUtil.isNotZero(user.getId())) {
                uuidCond = uuidCond.and(Tables.USERS.ID.ne(user.getId()));
            }

            if (db().selectCount().from(Tables.USERS).where(
                    uuidCond,
                    Tables.USERS.DELETED.isFalse()).fetchOne(0, int.class) > 0) {
                throw new AppValidationException("uuid",
                        Localized.msg("m:users.duplicate.uuid", user.getUuid()),
                        "duplicate uuid");
            }
        }
    }

    /**
     * Returns whether keyPair contains both private and public key
     *
     * @param user
     *
     * @return true when keyPair contains both private and public key
     */
    public final boolean hasValidKeyPair(User user) {
        if (user != null) {
            final String privateKey = user.getPrivateKey();
            final String publicKey = user.getPublicKey();

            // Both keys must be non-null and non-empty. countUsersWithAccessCode applies the same
            // rules in SQL.
            return privateKey != null && publicKey != null
                    && !privateKey.isEmpty() && !publicKey.isEmpty();
        }

        return false;
    }

    public User getByDn(String dn) {
        // Matches the DN case-insensitively among undeleted users. More than one match makes
        // jOOQ's fetchOne throw.
        return db().selectFrom(Tables.USERS).where(
                Tables.USERS.DN.equalIgnoreCase(dn),
                Tables.USERS.DELETED.isFalse())
                .fetchOneInto(User.class);
    }

    /**
     * Find user.
     *
     * @param domainId when null the system domain is used
     * @param username
     *
     * @return
     */
    public User getByUsername(Integer domainId, String username) {
        final Integer domId;

        if (domainId != null) {
            domId = domainId;
        } else {
            // A null domain id means the system domain, as the javadoc states.
            domId = domainService.getSystemDomainId();
        }

        return selectUser(domId, username);
    }

    /**
     * Returns default admin of the system domain.
     *
     * @return
     */
    public final User getAdmin() {
        // Looks for the exact username "admin" among undeleted users of the system domain.
        return selectUser(domainService.getSystemDomainId(), "admin");
    }

    /**
     * Returns default SWB system user.
     *
     * @return
     */
    public final User getSystemAdmin() {
        // Looked up by the reserved uuid and cached after the first hit.
        if (systemUser == null) {
            systemUser = getByUuid(SYSTEM_USER_UUID);
        }

        return systemUser;
    }

    private User selectUser(Integer domainId, String username) {
        return db().selectFrom(Tables.USERS)
                .where(Tables.USERS.DOMAIN.eq(domainId),
                        Tables.USERS.USERNAME.eq(username),
                        Tables.USERS.DELETED.isFalse())
                .fetchOneInto(User.class);
    }

    @Override
    public User getReadOnly(Integer userId) {
        return get(userId);
    }

    @Override
    public User get(Integer id) {

        User user = null;

        // An invalid id returns null without querying. Deleted users are not returned.
        if (ValueUtil.isValidID(id)) {
            user = db().selectFrom(Tables.USERS)
                    .where(Tables.USERS.ID.eq(id),
                            Tables.USERS.DELETED.isFalse())
                    .fetchOneInto(User.class);
        }

        return user;
    }

    /**
     * Same as get but includes deleted users. makeFullNameIncludeDeleted uses it to label them.
     */
    public User getIncludeDeleted(Integer id) {

        User user = null;

        if (ValueUtil.isValidID(id)) {
            user = db().selectFrom(Tables.USERS)
                    .where(Tables.USERS.ID.eq(id))
                    .fetchOneInto(User.class);
        }

        return user;
    }

    @Override
    public User load(Integer userId) {
        // Turns a missing or deleted user into RecordNotFoundException instead of null.
        final User u = get(userId);
        if (u == null) {
            throw new RecordNotFoundException(userId, "User");
        }
        return u;
    }

    public boolean exists(Integer id) {
        // An invalid id is false without a query. Deleted users do not count.
        return ValueUtil.isValidID(id)
                && exists(Tables.USERS.ID.eq(id), Tables.USERS.DELETED.isFalse());
    }

    public boolean exists(String uuid) {
        return exists(Tables.USERS.UUID.eq(uuid), Tables.USERS.DELETED.isFalse());
    }

    protected boolean exists(Condition... cond) {

        // limit(1) stops the query at the first match, and the result is the non-emptiness of the
        // fetch.
        return !db().selectOne().from(Tables.USERS)
                .where(cond)
                .limit(1)
                .fetch()
                .isEmpty();
    }

    public User getByUuid(String uuid) {
        return db().selectFrom(Tables.USERS)
                .where(Tables.USERS.UUID.eq(uuid),
                        Tables.USERS.DELETED.isFalse())
                .fetchOneInto(User.class);
    }

    public User newUser(ReadOnlyDomain domain) {

        // Returns an unsaved SafeUser whose domain, box ACL, locale and feature flags are copied
        // from the domain defaults.
        User user = new SafeUser();

        user.setDomain(domain.getId());
        user.setBoxAcl(domain.getBoxAcl());
        user.setLocale(domain.getLocale());

        initDefaultUserFeatures(user, domain.getDomainProperties());

        return user;
    }

    private void initDefaultUserFeatures(User user, DomainProperties domainProperties) {
        // Each feature flag starts from the domain's default. When a user with keys is saved
        // later, checkChangesAndInvalidateFeaturesCountCache compares these same flags.
        user.setFeatureCbtClient(domainProperties.getDefaultUserFeatureCbtClient());
        user.setFeatureFileManager(domainProperties.getDefaultUserFeatureFileManager());
        user.setFeatureImporter(domainProperties.getDefaultUserFeatureImporter());
        user.setFeatureExporter(domainProperties.getDefaultUserFeatureExporter());
        user.setFeatureHotFolder(domainProperties.getDefaultUserFeatureHotFolder());
        user.setFeatureUtilizationReport(domainProperties.getDefaultUserFeatureUtilizationReport());
    }

    public void saveUserLocale(Integer userId, String locale) {
        // Writes only the locale column, without the duplicate checks or notifications of save.
        db().update(Tables.USERS).set(Tables.USERS.LOCALE, locale)
                .where(Tables.USERS.ID.eq(userId))
                .execute();
    }

    /**
     * Tries the user's locale, then the domain's, then the config "lang" value. A blank user
     * locale with a set domain locale yields the domain locale.
     */
    public String getUserLocale(User user) {
        String lang = null;
        if (user != null) {
            lang = user.getLocale();
        }

        if (ValueUtil.isBlank(lang)) {
            final ReadOnlyDomain domain = getCachedUserDomain(user);
            if (domain != null) {
                lang = domain.getLocale();
            }

            if (ValueUtil.isBlank(lang)) {
                lang = config.get("lang");
            }
        }

        return lang;
    }

    public int getAccessCodeTimeout(User user) {
        // The access code is remembered only for an existing user whose property allows it
        // (default true) and whose domain does not forbid it. Otherwise the timeout is 0.
        boolean rememberAccessCode = user != null
                && userPropertiesService.getBooleanProperty(user, "rememberAccessCode", true)
                && ValueUtil.isNotTrue(
                        domainService.getReadOnly(user.getDomain())
                                .getDomainProperties().getForbidRememberAccessCode()
                );

        return rememberAccessCode ? config.getInt("accessCodeTimeout") : 0;
    }

    public KShieldCertSecondFactorMode getKShieldCertSecondFactorMode(Integer userId) {
        // Precedence runs as follows. A user property requiring 2FA gives REQUIRED. Otherwise the
        // domain's mode applies if its override is set. Otherwise the config value applies,
        // defaulting to REQUIRED.
        if (userPropertiesService.getBooleanProperty(userId, "require2faForCertAuth", false)) {
            return KShieldCertSecondFactorMode.REQUIRED;
        } else {
            final DomainProperties domainProperties
                    = domainService.getReadOnly(getReadOnly(userId).getDomain()).getDomainProperties();

            if (ValueUtil.isTrue(domainProperties.getKShieldCertSecondFactorModeOverride())) {
                return domainProperties.getKShieldCertSecondFactorMode();
            } else {
                return config
                        .getEnum("kShieldCertSecondFactorMode", KShieldCertSecondFactorMode.REQUIRED);
            }
        }
    }

    public void setPassword(Integer userId, char[] secret) {

        // Every change gets a new salt. It is stored as hex next to the hash.
        final byte[] salt = AuthUtil.newSalt();
        final String hashedPassword = AuthUtil.getHashedPassword(salt, secret);

        setPassword(userId, salt, hashedPassword);

        userPropertiesService.saveProperty(userId, "lastPasswordChange",
                DateUtil.printDateTime(DateUtil.now()));
    }

    /**
     * Writes the salt and hash directly, bypassing save, so the pojo and notifications are not
     * involved.
     */
    private void setPassword(Integer userId, byte[] salt, String hashedPassword) {
        db().update(Tables.USERS)
                .set(Tables.USERS.SALT, Hex.encode(salt))
                .set(Tables.USERS.PASSWORD, hashedPassword)
                .where(Tables.USERS.ID.eq(userId))
                .execute();
    }

    /**
     * Verifies password of the current user.
     *
     * @param password
     *
     * @return true when password matches
     */
    public boolean verifyPassword(String password) {

        // Checks against the user from UserContext, not the session lookup of getCurrentUser.
        return AuthUtil.verifyPassword(UserContext.currentUser(), password.toCharArray());
    }

    @Override
    public void delete(Integer userId) {

        if (ValueUtil.isValidID(userId)) {
            // Soft delete. The row stays for getIncludeDeleted, while it is disabled, excluded
            // from sync, and stripped of keys and both salts.
            db().update(Tables.USERS)
                    .set(Tables.USERS.DELETED, Boolean.TRUE)
                    .set(Tables.USERS.ENABLED, Boolean.FALSE)
                    .set(Tables.USERS.SYNC, Boolean.FALSE)
                    .set(Tables.USERS.PUBLIC_KEY, (String) null)
                    .set(Tables.USERS.PRIVATE_KEY, (String) null)
                    .set(Tables.USERS.SALT, (String) null)
                    .set(Tables.USERS.ACCESS_CODE_SALT, (String) null)
                    .where(Tables.USERS.ID.eq(userId))
                    .execute();
        }
    }

    /**
     * Unlike makeFullName(Integer, ...), this also resolves deleted users and appends the
     * localized "deleted" label to their names. An unknown id gives "".
     */
    public String makeFullNameIncludeDeleted(Integer userId, UserUtil.FullNameVariant variant) {

        User user = getIncludeDeleted(userId);

        if (user != null) {
            StringBuilder sb = new StringBuilder(makeFullName(user, variant));

            if (ValueUtil.isTrue(user.getDeleted())) {
                sb.append(" " + Localized._T(bundleProvider.getBundle(), "m:users.deleted.label"));
            }
            return sb.toString();
        }

        return "";
    }

    /**
     * Make user FullName without domain.
     *
     * @param userId
     * @param variant
     *
     * @return
     */
    public String makeFullName(Integer userId, UserUtil.FullNameVariant variant) {

        // Deleted or unknown ids give "".
        final User user = get(userId);
        if (user != null) {
            return makeFullName(user, variant);
        }

        return "";
    }

    /**
     * Find user by username and return full name.
     *
     * @param username
     * @param variant
     *
     * @return full name or username when user is not found
     */
    public String makeFullName(String username, UserUtil.FullNameVariant variant) {
        final User user = getByDomainUsername(username);
        String userName;

        if (user != null) {
            userName = makeFullName(user, variant);

        } else {
            userName = username;
        }

        return userName;
    }

    /**
     * @param user on null return "".
     * @param variant
     *
     * @return {@link UserUtil#makeFullName(cz.drabevex.securewinbox.db.schema.tables.pojos.User, cz.drabevex.securewinbox.utils.UserUtil.FullNameVariant, cz.drabevex.libs.config.Config)
     * }
     */
    @Override
    public String makeFullName(User user, UserUtil.FullNameVariant variant) {
        // A null user gives "". Otherwise the formatting is left to UserUtil with the config.
        if (user == null) {
            return "";
        }

        return UserUtil.makeFullName(user, variant, config);
    }

    /**
     * Make user full name with the user domain, when user has domain.
     *
     * @param user
     * @param variant
     *
     * @return
     */
    @Override
    public String makeFullNameWithDomain(User user, UserUtil.FullNameVariant variant) {
        if (user == null) {
            return "";
        }

        // A user with a domain id gets the domain-qualified form. Without one, it falls back to
        // the plain name.
        final Integer domainId = user.getDomain();
        if (domainId != null) {
            final ReadOnlyDomain domain = domainService.getReadOnly(domainId);
            return UserUtil.makeFullName(user, domain, variant, config);

        } else {
            return UserUtil.makeFullName(user, variant, config);
        }
    }

    @Override
    public boolean enable(Integer userId, boolean enable) throws AppException {
        // Holds saveLock across the load and the save so that the compare and the write cannot be
        // interleaved. save takes the same lock again, which reentrancy allows.
        synchronized (saveLock) {
            User user = load(userId);
            // Saves only when the flag really changes. The return value tells the caller whether a
            // save happened.
            if (ValueUtil.isNotEqual(user.getEnabled(), Boolean.valueOf(enable))) {
                user.setEnabled(enable);
                save(user);
                return true;
            }
            return false;
        }
    }

    void removeAllWhiteUsers() {
        // Has no WHERE clause, so every user loses the white user and officer flags.
        db().update(Tables.USERS)
                .set(Tables.USERS.WHITE_USER, Boolean.FALSE)
                .set(Tables.USERS.WHITE_ADMIN, Boolean.FALSE)
                .execute();

        // Zeroes the officer count of every domain. The zero count alone makes hasSavedPublicInfo
        // false. The in-memory caches are not cleared here.
        db().update(Tables.DOMAINS)
                .set(Tables.DOMAINS.OFFICER_COUNT, 0)
                .set(Tables.DOMAINS.WHITEBOX_MODULUS, "")
                .execute();
    }

    /*=========================================================================================
     * diagnostic part - warnings
     */
    @Override
    public void diagnose(String target, User user, Messages msg) {

        // User admins get the mandatory-envelope warning whatever the counts of their own domain.
        if (SwbRole.isUserAdmin(user)) {
            checkMandatoryEnvelopeWithoutOfficers(user, msg);
        }

        // The remaining warnings apply only when the cached snapshot of the user's domain shows
        // officers or envelopes.
        if (getOfficerCount(user.getDomain()) != 0 || getEnvelopeCount(user.getDomain()) != 0) {

            if (SwbRole.isWhiteUser(user)) {
                if (shouldReactivateWhiteBox(user)) {
                    msg.addWarning("whitebox/need.reactivate", "m:warning.whitebox.need.reactivate");
                }
            }

            if (SwbRole.isWhiteAdmin(user) || SwbRole.isUserAdmin(user)) {

                // The domain name fills the "with link" message variants shown to the role that
                // can act on them.
                final String currentUserDomainName = domainService.get(user.getDomain()).getName();

                if (shouldReinitializeOfficers(user)) {
                    if (SwbRole.isWhiteAdmin(user)) {
                        msg.addWarning("whitebox/need.initialize",
                                Localized.msg("m:warning.whitebox.has.new.admins.with.link",
                                        currentUserDomainName));

                    } else {
                        msg.addWarning("whitebox/need.initialize",
                                "m:warning.whitebox.has.new.admins");
                    }
                }

                // The reactivation warning is shown only when the domain is not below quorum, so
                // at most one of the two appears.
                if (isOfficerCountBelowQuorum(user)) {
                    if (SwbRole.isUserAdmin(user)) {
                        msg.addWarning("whitebox/insufficient.admins",
                                Localized.msg("m:warning.whitebox.insufficient.admins.with.link",
                                        currentUserDomainName));
                    } else {
                        msg.addWarning("whitebox/insufficient.admins",
                                "m:warning.whitebox.insufficient.admins");
                    }

                } else if (whiteBoxesNeedReactivation(user)) {
                    msg.addWarning("whitebox/admins.need.reactivate",
                            "m:warning.whitebox.admins.need.reactivate");
                }

                if (isOfficerCountBelowMinimum(user)) {
                    if (SwbRole.isUserAdmin(user)) {
                        msg.addWarning("whitebox/need.new.admins",
                                Localized.msg("m:warning.whitebox.need.new.admins.with.link",
                                        currentUserDomainName));
                    } else {
                        msg.addWarning("whitebox/need.new.admins",
                                "m:warning.whitebox.need.new.admins");
                    }
                }

                // A domain with no snapshot defaults to false, so no below-desired warning
                // appears.
                if (getWhiteBoxesInfo(user.getDomain(),
                        info -> info.isOfficerCountBelowDesired(), false)) {
                    msg.addWarning("whitebox/admins.below.desired",
                            "m:warning.whitebox.admins.below.desired");
                }
            }

            // Only officers are told about recoverable envelopes, using the cached recoverable
            // count.
            if (SwbRole.isWhiteAdmin(user) && getRecoverableEnvelopeCount(user.getDomain()) > 0) {
                msg.addWarning("whitebox/admins.need.recover",
                        "m:warning.whitebox.admins.need.recover");
            }
        }
    }

    private void checkMandatoryEnvelopeWithoutOfficers(User user, Messages msg) {
        final List<String> domainsToWarn = new ArrayList<>();

        // Checks every domain the user may manage, not only the user's own domain.
        domainService.manageableDomainSet(user).forEach(dId -> {
            if (isMandatoryEnvelopeWithoutOfficers(dId)) {
                domainsToWarn.add(domainService.getDomainName(dId));
            }
        });

        // No domains gives no warning. One domain gives the single-domain message. Two or more
        // give one message listing the names sorted and joined with ", ".
        switch (domainsToWarn.size()) {
            case 0:
                break;
            case 1:
                msg.addWarning("whitebox/box.required.admins.insufficient",
                        Localized.msg("m:warning.whitebox.required.cannot.activate.insufficient.admins",
                                domainsToWarn.get(0)));
                break;
            default:
                String domainsStr = domainsToWarn.stream().sorted().collect(Collectors.joining(", "));
                msg.addWarning("whitebox/box.required.admins.insufficient",
                        Localized.msg("m:warning.whitebox.required.cannot.activate.insufficient.admins.in.domains",
                                domainsStr));
        }
    }

    private boolean isMandatoryEnvelopeWithoutOfficers(Integer domainId) {
        // Mandatory envelopes combined with a cached snapshot that cannot initialize envelopes,
        // including a missing snapshot, trigger the warning.
        return domainService.isWhiteEnvelopeMandatory(domainId)
                && !canInitializeEnvelopes(domainId);
    }

    /**
     * Applies mapper to the cached snapshot, or returns defaultVal when the domain has none. The
     * count and status getters below are built on this.
     */
    public <T> T getWhiteBoxesInfo(Integer domainId, Function<WhiteBoxesInfo, T> mapper, T defaultVal) {
        return getWhiteBoxesInfo(domainId).map(mapper).orElse(defaultVal);
    }

    public int getOfficerCount(Integer domainId) {
        // The count and severity getters below return 0 or INFO for domains that have no snapshot.
        return getWhiteBoxesInfo(domainId, info -> info.getOfficerCount(), 0);
    }

    public int getInitializedOfficerCount(Integer domainId) {
        return getWhiteBoxesInfo(domainId, info -> info.getInitializedOfficerCount(), 0);
    }

    public int getUninitializedOfficerCount(Integer domainId) {
        return getWhiteBoxesInfo(domainId, info -> info.getUninitializedOfficerCount(), 0);
    }

    public int getInactiveEnvelopeCount(Integer domainId) {
        return getWhiteBoxesInfo(domainId, info -> info.getInactiveEnvelopeCount(), 0);
    }

    public int getEnvelopeCount(Integer domainId) {
        return getWhiteBoxesInfo(domainId, info -> info.getEnvelopeCount(), 0);
    }

    public int getRecoverableEnvelopeCount(Integer domainId) {
        return getWhiteBoxesInfo(domainId, info -> info.getRecoverableEnvelopeCount(), 0);
    }

    public Message.Severity getRecoverableEnvelopeStatus(Integer domainId) {
        return getWhiteBoxesInfo(domainId, info -> info.getRecoverableEnvelopeStatus(), Message.Severity.INFO);
    }

    public Message.Severity getInactiveEnvelopeStatus(Integer domainId) {
        return getWhiteBoxesInfo(domainId, info -> info.getInactiveEnvelopeStatus(), Message.Severity.INFO);
    }

    public Message.Severity getInitializedOfficerStatus(Integer domainId) {
        return getWhiteBoxesInfo(domainId, info -> info.getInitializedOfficerStatus(), Message.Severity.INFO);
    }

    public Message.Severity getOfficerStatus(Integer domainId) {
        return getWhiteBoxesInfo(domainId, info -> info.getOfficerStatus(), Message.Severity.INFO);
    }

    public Message.Severity getOfficerQuorumTargetStatus(final Integer domainId) {
        return getWhiteBoxesInfo(domainId, info -> info.getOfficerQuorumTargetStatus(), Message.Severity.INFO);
    }

    /*---------------------------------------------------------------------------------------------
     *  Counts
     */
    private boolean usersWithAccessCodeNeedsUpdate = true;
    /**
     * Each count is paired with a dirty flag. All flags start true, so the first read of each
     * count queries the database.
     */
    private int usersWithAccessCode = 0;

    private boolean usersWithAccessCodeAndFileManagerNeedsUpdate = true;
    private int usersWithAccessCodeAndFileManager = 0;

    private boolean usersWithAccessCodeAndCbtNeedsUpdate = true;
    private int usersWithAccessCodeAndCbt = 0;

    private boolean usersWithAccessCodeAndImporterNeedsUpdate = true;
    private int usersWithAccessCodeAndImporter = 0;

    private boolean usersWithAccessCodeAndExporterNeedsUpdate = true;
    private int usersWithAccessCodeAndExporter = 0;

    private boolean usersWithAccessCodeAndHotFolderNeedsUpdate = true;
    private int usersWithAccessCodeAndHotFolder = 0;

    private boolean usersWithAccessCodeAndUtilizationReportNeedsUpdate = true;
    private int usersWithAccessCodeAndUtilizationReport = 0;

    /**
     * A plain HashMap, touched only under countLock. invalidateUsersWithAccessCodeCount clears it,
     * and feature-flag changes do not.
     */
    private Map<Integer, Integer> domainUsersWithAccessCode = new HashMap<>();

    /**
     * This should be called when PK/PBK of a user are changed or deleted.
     */
    public void invalidateUsersWithAccessCodeCount() {
        // Marks every cached count dirty and empties the per-domain map. The next read of each one
        // queries again.
        synchronized (countLock) {
            usersWithAccessCodeNeedsUpdate = true;
            usersWithAccessCodeAndFileManagerNeedsUpdate = true;
            usersWithAccessCodeAndCbtNeedsUpdate = true;
            usersWithAccessCodeAndImporterNeedsUpdate = true;
            usersWithAccessCodeAndExporterNeedsUpdate = true;
            usersWithAccessCodeAndHotFolderNeedsUpdate = true;
            usersWithAccessCodeAndUtilizationReportNeedsUpdate = true;
            domainUsersWithAccessCode.clear();
        }
    }

    public int getUsersWithAccessCodeCount() {
        synchronized (countLock) {
            // Queries only when dirty, and the flag is cleared afterwards, so repeated reads cost
            // no query until the next invalidation.
            if (usersWithAccessCodeNeedsUpdate) {
                usersWithAccessCode = countUsersWithAccessCode();
                usersWithAccessCodeNeedsUpdate = false;
            }

            return usersWithAccessCode;
        }
    }

    public int getUsersWithAccessCodeCount(int domainId) {
        synchronized (countLock) {
            // Fills the entry for one domain on first request. It is not refreshed until a full
            // invalidation clears the map.
            return domainUsersWithAccessCode
                    .computeIfAbsent(domainId, did -> countDomainUsersWithAccessCode(did));
        }
    }

    private int countDomainUsersWithAccessCode(int domainId) {
        return countUsersWithAccessCode(Tables.USERS.DOMAIN.eq(domainId));
    }

    /**
     * Count of users with valid key pair - private key and public key
     *
     * @return
     */
    private int countUsersWithAccessCode() {
        return countUsersWithAccessCode(DSL.trueCondition());
    }

    private int countUsersWithAccessCode(Condition cond) {
        // Counts undeleted users with non-null, non-empty keys, matching hasValidKeyPair, further
        // narrowed by cond.
        return db().selectCount()
                .from(Tables.USERS).where(
                        Tables.USERS.DELETED.isFalse(),
                        Tables.USERS.PRIVATE_KEY.isNotNull(),
                        Tables.USERS.PUBLIC_KEY.isNotNull(),
                        Tables.USERS.PRIVATE_KEY.ne(""),
                        Tables.USERS.PUBLIC_KEY.ne(""),
                        cond)
                .fetchOne(0, int.class);
    }

    public int countUsersWithAccessCode(Collection<Integer> userIds) {
        synchronized (countLock) {
            // Not cached. It takes countLock only to wait for any running setAccessCode.
            return countUsersWithAccessCode(Tables.USERS.ID.in(userIds));
        }
    }

    /**
     * This and the feature counters below share one pattern. The counter is recounted when its
     * flag is dirty, narrowed to users with the feature enabled, and dirtied again by key changes
     * or by checkChangesAndInvalidateFeaturesCountCache.
     */
    public int countWithFeatureCbtCLient() {
        synchronized (countLock) {
            if (usersWithAccessCodeAndCbtNeedsUpdate) {
                usersWithAccessCodeAndCbt = countUsersWithAccessCode(Tables.USERS.FEATURE_CBT_CLIENT.isTrue());
                usersWithAccessCodeAndCbtNeedsUpdate = false;
            }

            return usersWithAccessCodeAndCbt;
        }
    }

    public int countWithFeatureFileManager() {
        synchronized (countLock) {
            if (usersWithAccessCodeAndFileManagerNeedsUpdate) {
                usersWithAccessCodeAndFileManager
                        = countUsersWithAccessCode(Tables.USERS.FEATURE_FILE_MANAGER.isTrue());
                usersWithAccessCodeAndFileManagerNeedsUpdate = false;
            }

            return usersWithAccessCodeAndFileManager;
        }
    }

    public int countWithFeatureImporter() {
        synchronized (countLock) {
            if (usersWithAccessCodeAndImporterNeedsUpdate) {
                usersWithAccessCodeAndImporter = countUsersWithAccessCode(Tables.USERS.FEATURE_IMPORTER.isTrue());
                usersWithAccessCodeAndImporterNeedsUpdate = false;
            }

            return usersWithAccessCodeAndImporter;
        }
    }

    public int countWithFeatureExporter() {
        synchronized (countLock) {
            if (usersWithAccessCodeAndExporterNeedsUpdate) {
                usersWithAccessCodeAndExporter = countUsersWithAccessCode(Tables.USERS.FEATURE_EXPORTER.isTrue());
                usersWithAccessCodeAndExporterNeedsUpdate = false;
            }

            return usersWithAccessCodeAndExporter;
        }
    }

    public int countWithFeatureHotFolder() {
        synchronized (countLock) {
            if (usersWithAccessCodeAndHotFolderNeedsUpdate) {
                usersWithAccessCodeAndHotFolder
                        = countUsersWithAccessCode(Tables.USERS.FEATURE_HOT_FOLDER.isTrue());
                usersWithAccessCodeAndHotFolderNeedsUpdate = false;
            }

            return usersWithAccessCodeAndHotFolder;
        }
    }

    public int countWithFeatureUtilizationReport() {
        synchronized (countLock) {
            if (usersWithAccessCodeAndUtilizationReportNeedsUpdate) {
                usersWithAccessCodeAndUtilizationReport
                        = countUsersWithAccessCode(Tables.USERS.FEATURE_UTILIZATION_REPORT.isTrue());
                usersWithAccessCodeAndUtilizationReportNeedsUpdate = false;
            }

            return usersWithAccessCodeAndUtilizationReport;
        }
    }

    /**
     * Transform domain/username to array. First element is domain (if there is domain), second is username. Both parts
     * are unescaped.
     *
     * @param domainUID
     *
     * @return array of len 1 if only uid or len 2 with domain, and uid
     */
    public String[] parseDomainUID(String domainUID) {

        final int domainEnd = domainUID.indexOf('\\');

        if (domainEnd == -1) {
            return new String[]{domainUID};

        } else {
            String domainName = ValueUtil.unescape(domainUID.substring(0, domainEnd));
            final String username = ValueUtil.unescape(domainUID.substring(domainEnd + 1));
            return new String[]{domainName, username};
        }
    }

    /**
     * @param user
     *
     * @return Name of user domain and user name escaped delimited by \.
     */
    public String formatDomainUID(User user) {
        final ReadOnlyDomain domain = domainService.getReadOnly(user.getDomain());
        return formatDomainUID(domain, user);
    }

    public String formatDomainUID(ReadOnlyDomain domain, User user) {
        String domainUID;

        // A null domain gives just the username, which getByDomainUsername then resolves in the
        // system domain.
        if (domain != null) {
            domainUID = ValueUtil.escape(domain.getName())
                    + '\\' + ValueUtil.escape(user.getUsername());
        } else {
            domainUID = user.getUsername();
        }

        return domainUID;
    }

    public User getByDomainUsername(String uid) {
        final String[] parsed = parseDomainUID(uid);
        // A uid without a domain is looked up in the system domain. A named domain that does not
        // exist gives null.
        if (parsed.length == 1) {
            return getByUsername(domainService.getSystemDomainId(), parsed[0]);
        } else {
            return getByDomainUsername(parsed[0], parsed[1]);
        }
    }

    private User getByDomainUsername(String domainName, String username) {
        Domain domain = domainService.get(domainName);

        if (domain != null) {
            return getByUsername(domain.getId(), username);
        }

        return null;
    }

    public List<User> list() {
        return db().selectFrom(Tables.USERS)
                .where(Tables.USERS.DELETED.isFalse())
                .fetchInto(User.class);
    }

    public List<User> list(Integer domainId, String query, boolean inclDisabled) {
        // A null domain means all domains. Otherwise only that one domain is searched.
        return list(domainId != null
                ? new DomainSet(Collections.singletonList(domainId)) : DomainSet.ALL_DOMAINS, query, inclDisabled);
    }

    public List<User> list(DomainSet domains, String query, boolean inclDisabled) {
        return list(domains, query, inclDisabled, true);
    }

    public List<User> list(DomainSet domains, String query, boolean inclDisabled, boolean hideSystemUser) {
        final DbUtils.Conditions cond = DbUtils.Conditions.get();
        cond.add(Tables.USERS.DELETED.isFalse());

        if (hideSystemUser) {
            // Users with a null uuid are kept explicitly, because a SQL "not equal" comparison
            // with NULL is never true.
            cond.add(Tables.USERS.UUID.isNull().or(Tables.USERS.UUID.ne(SYSTEM_USER_UUID)));
        }

        // restrict to explicitly set domains
        domains.ifExplicitSet(explicitDomains -> cond.add(Tables.USERS.DOMAIN.in(explicitDomains)));

        // Matches rows whose lowercased username, mail, first name, last name, "first last" or
        // uuid starts with query. The query itself is used as given.
        if (query != null) {
            cond.addOred(
                    DSL.lower(Tables.USERS.USERNAME).like(query + "%"),
                    DSL.lower(Tables.USERS.MAIL).like(query + "%"),
                    DSL.lower(Tables.USERS.FIRST_NAME).like(query + "%"),
                    DSL.lower(Tables.USERS.LAST_NAME).like(query + "%"),
                    DSL.concat(DSL.lower(Tables.USERS.FIRST_NAME), DSL.val(" "), DSL.lower(Tables.USERS.LAST_NAME))
                            .like(query + "%"),
                    DSL.lower(Tables.USERS.UUID).like(query + "%")
            );
        }

        // Disabled users are left out unless inclDisabled is set.
        if (!inclDisabled) {
            cond.add(Tables.USERS.ENABLED.isTrue());
        }

        return db().selectFrom(Tables.USERS)
                .where(cond.build())
                .fetchInto(User.class);
    }

    public Collection<User> listUserManagersWithEnableUserInitializationNotification() {
        // Joins on the notification property with the value "true". The user-admin role is then
        // filtered in memory, not in SQL.
        final Collection<User> users = db().select(Tables.USERS.fields())
                .from(Tables.USERS)
                .join(Tables.USER_PROPERTIES).on(Tables.USERS.ID.eq(Tables.USER_PROPERTIES.USER_ID))
                .where(Tables.USER_PROPERTIES.PROPERTY.eq("enableUserInitializationNotification"))
                .and(Tables.USER_PROPERTIES.VALUE.eq("true"))
                .fetchInto(User.class);

        return users.stream().filter(u -> SwbRole.isUserAdmin(u)).collect(Collectors.toList());
    }

    /*---------------------------------------------------------------------------------------------
     * LOGIN
     */
    /**
     * Called when user tries to login.
     *
     * @param user
     *
     * @return true when user may log in
     */
    public boolean canAuthenticate(User user) {
        // Checks run in order and the first failure wins: missing user, disabled user, admin
        // access code not set while user licences exist, and then role or licence combined with
        // the domain check.
        if (user == null) {
            log.debug("no such user => login failed");

        } else if (ValueUtil.isNotTrue(user.getEnabled())) {
            log.debug("user '{}' is disabled! => login for user '{}' failed!", user.getUsername(), user.getUsername());

        } else if (!isAdmin(user) && !adminAccessCodeSet && licenseService.hasUserLicenses()) {
            log.warn("user '{}' cannot login before admin access code is set!", user.getUsername());

        } else {
            // Product admins, the admin and anyone when safeboxes are accessible go on to the
            // domain check. Everyone else is refused with a warning log.
            return SwbRole.isSwbAdmin(user)
                    || isAdmin(user)
                    || licenseService.areSafeboxesAccessible()
                    ? checkUserDomain(user)
                    : logCannotLogin(user);
        }

        return false;
    }

    private boolean logCannotLogin(User user) {
        log.warn("user '{}' cannot login - not an admin and no safe boxes are accessible!",
                user.getUsername());
        return false;
    }

    private boolean checkUserDomain(User user) {
        // The domain id must be valid, and the domain must exist and be enabled.
        if (ValueUtil.isValidID(user.getDomain())) {
            final ReadOnlyDomain domain = domainService.getReadOnly(user.getDomain());

            if (domain == null) {
                log.warn("no user domain with id '{}' found! => login for user '{}' failed!",
                        user.getDomain(), user.getUsername());

            } else if (ValueUtil.isNotTrue(domain.getEnabled())) {
                log.debug("domain with id '{}' is disabled! => login for user '{}' failed!",
                        user.getDomain(), user.getUsername());

            } else {
                log.debug("user '{}\\\\{}' authentication allowed", domain.getName(), user.getUsername());
                return true;
            }

        } else {
            log.warn("User '{}' has not valid domain id!", user.getUsername());
        }

        return false;
    }

    /**
     * Sets access code of the user and creates a new key pair encrypted by it.
     *
     * @param user
     * @param accessCode
     *
     * @throws cz.drabevex.securewinbox.ex.AppException
     */
    public void setAccessCode(final User user, final String accessCode) throws AppException {
        // countLock is held across the whole transaction, so cached counts cannot be read halfway
        // through the key creation.
        synchronized (countLock) {
            transaction(new Transaction.ThrowingTask() {
                @Override
                public void run() throws AppException {

                    // The licence and limit checks come first. If any of them throws, the task
                    // stops before permissions or keys are written.
                    licenseService.checkFreeUserLicense();
                    licenseService.checkFreeUsersFeatures(user, null);
                    domainService.checkInitializedUsersLimit(user.getDomain());

                    // Grants permissions on the root safe box from the user's box ACL before the
                    // key pair is created.
                    permissionService.setPerms(user, boxService.getRootSafeBox(),
                            Permissions.get(user.getBoxAcl()));
                    passwordManager.createUserKeyPair(new AccessCode<>(user, accessCode));
                    userPropertiesService.saveProperty(user, "lastAccessCodeChange",
                            DateUtil.printDateTime(DateUtil.now()));
                }
            });
        }

        // Re-reads the admin from the database to refresh the flag that canAuthenticate checks.
        if (isAdmin(user)) {
            adminAccessCodeSet = hasValidKeyPair(getAdmin());
        }

        // log valid key pair status after init keys in db!
        licenseService.logUsersLicenses();
    }

    /**
     * Changes access code. The change date is saved only when the new access code differs.
     *
     * @param user
     * @param accessCode old access code
     * @param newAccessCode
     *
     * @throws PasswordsException
     */
    public void updateAccessCode(final User user, final String accessCode, final String newAccessCode)
            throws PasswordsException {
        // The password manager verifies and replaces the access code. Any exception it throws ends
        // the task before the date is stored.
        transaction(new Transaction.Task() {
            @Override
            public void run() throws PasswordsException {
                passwordManager.changeAccessCode(user, accessCode, newAccessCode);

                if (!accessCode.equals(newAccessCode)) {
                    userPropertiesService.saveProperty(user, "lastAccessCodeChange",
                            DateUtil.printDateTime(DateUtil.now()));
                }
            }
        });
    }

    /**
     * Clears keypair and creates a new one with newAccessCode. If the user is white admin, permissions to the white boxes
     * of active white users are set and his whitebox keys are removed. Private key backup of the user is deleted.
     *
     * @param user
     * @param newAccessCode
     *
     * @throws AppException when reset is forbidden or fails
     */
    public void resetAccessCode(final User user, final String newAccessCode)
            throws AppException {
        // Checked before the transaction starts, so a forbidden reset changes nothing.
        if (!canResetAccessCode(user)) {
            throw new AppValidationException("m:errors.reset.accesscode.forbidden",
                    "Reset access code forbidden!");
        }

        transaction(new Transaction.ThrowingTask() {
            @Override
            public void run() throws AppException {
                // Old permissions and keys are removed before setAccessCode, which grants root
                // permissions again and creates a new key pair.
                permissionService.deletePerms(user);
                deleteKeyPair(user);
                setAccessCode(user, newAccessCode);

                // Officers regain SUPER on the whitebox of each active white user, and their old
                // whitebox keys are removed, since those keys are tied to the discarded key pair.
                if (SwbRole.isWhiteAdmin(user)) {

                    for (User whiteUser : listWhiteUsers(user)) {
                        Box whitebox = whiteBoxService.getWhiteBox(whiteUser.getId());
                        permissionService.setPerms(user, whitebox, Permissions.SUPER);
                    }

                    whiteBoxService.removeWhiteBoxKeys(user);
                }

                // The backup is deleted and the domain status recomputed, so the officer counts as
                // uninitialized. The event is sent last.
                whiteBoxService.deletePrivateKeyBackup(user.getId());
                updateWhiteBoxesStatus(user);

                onUserResetAccessCode(user);
            }
        });
    }

    private void onUserResetAccessCode(User user) {
        events.send("user.accesscode.reset", user, User.class);
    }

    public boolean isAdmin(User user) {
        // The admin is the user named "admin" in the system domain, compared ignoring case.
        return domainService.getSystemDomainId().equals(user.getDomain())
                && "admin".equalsIgnoreCase(user.getUsername());
    }

    public boolean isSystemAdmin(User user) {
        // Matches only the reserved uuid. A null user gives false.
        return user != null && SYSTEM_USER_UUID.equals(user.getUuid());
    }

    public boolean isAdminAccessCodeSet() {
        return adminAccessCodeSet;
    }

    public List<UserRightInfo> getUserRights(User user) {

        final List<UserRightInfo> rights = new ArrayList<>(10);

        // Safeboxes are writable ("*") with enough domain licences, and read-only ("R") without
        // them. They are omitted entirely when not accessible.
        if (licenseService.areSafeboxesAccessible()) {
            if (licenseService.hasEnoughDomainLicenses()) {
                rights.add(new UserRightInfo("safeboxes", "*"));
            } else {
                rights.add(new UserRightInfo("safeboxes", "R"));
            }
        }

        // The password, download, station and ticket rights need station licences and the product
        // admin role. Station configuration additionally needs the config admin role.
        if (licenseService.hasStationLicenses()) {
            if (SwbRole.isSwbAdmin(user)) {
                rights.add(new UserRightInfo("passwords", "*"));
                rights.add(new UserRightInfo("downloads", "*"));
                rights.add(new UserRightInfo("stations", "*"));
                rights.add(new UserRightInfo("tickets", "*"));

                if (SwbRole.isCfgAdmin(user)) {
                    rights.add(new UserRightInfo("station-cfg", "*"));
                }
            }
        }

        if (SwbRole.isUserAdmin(user)) {
            rights.add(new UserRightInfo("domains", "*"));
            rights.add(new UserRightInfo("users", "*"));
        }

        if (SwbRole.isCfgAdmin(user)) {
            rights.add(new UserRightInfo("cfg", "*"));
        }

        return rights;
    }

    void createAdminUser() throws AppException {

        // Has no password and carries every admin role flag. Once saved, it receives SUPER on the
        // root safe box.
        final User adminUser = new SafeUser("admin", null, null);
        adminUser.setDomain(domainService.getSystemDomainId());
        adminUser.setPassword(null); // don't use any password

        adminUser.setSafeboxAdmin(true);
        adminUser.setSwbAdmin(true);
        adminUser.setCfgAdmin(true);
        adminUser.setRoleUsermgr(true);
        adminUser.setBoxAcl(2047);

        // save fills in the generated id, which setPerms below needs.
        save(adminUser);

        permissionService.setPerms(adminUser, boxService.getRootSafeBox(), Permissions.SUPER);
    }

    /**
     * Creates the system user with the reserved uuid.
     *
     * @return
     *
     * @throws cz.drabevex.securewinbox.ex.AppException
     */
    User createSystemUser() throws AppException {
        // The reserved uuid fills all three constructor arguments. save rejects a second creation
        // because a user with that uuid already exists.
        final User newSystemUser = new SafeUser(SYSTEM_USER_UUID, SYSTEM_USER_UUID, SYSTEM_USER_UUID);
        newSystemUser.setDomain(domainService.getSystemDomainId());
        newSystemUser.setSafeboxAdmin(false);
        save(newSystemUser);

        return newSystemUser;
    }

    public boolean canAccessUtilizationReport(User user) {
        // Needs both the user's feature flag and enough licences for that feature.
        return ValueUtil.isTrue(user.getFeatureUtilizationReport())
                && licenseService.hasEnoughUserFeatureUtilizationReportLicenses();
    }

    public void resetCache() {
        // Clears the cached splits and snapshots. Status queries then return their defaults until
        // updateWhiteBoxesStatus runs again. Unlocked keys and editing users are kept.
        publicInfoMap.clear();
        whiteBoxesInfo.clear();
    }

    public boolean isPrivateKeyBackupMandatory(User user) {
        return domainService.isPrivateKeyBackupMandatory(user.getDomain());
    }

    public boolean isWhiteEnvelopeMandatory(User user) {
        return domainService.isWhiteEnvelopeMandatory(user.getDomain());
    }

    public boolean canResetAccessCode(User user) {
        // Allowed when the domain lets users reset. Otherwise allowed only for users without a
        // private key backup.
        if (domainService.canUsersResetAccessCode(user.getDomain())) {
            return true;
        }

        return !whiteBoxService.hasPrivateKeyBackup(user.getId());
    }
}
