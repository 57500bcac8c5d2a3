/*
 * Manages user accounts in the USERS table through jOOQ: lookups, saving with duplicate checks,
 * soft deletion, password and key-pair columns, and localized notifications. It also keeps
 * per-domain white box state in memory. initWhiteAdmins derives a WhiteBoxesStatus for each domain
 * from counts of white admins and white users, and caches the secret-sharing PublicInfo (share
 * count n, threshold k, prime modulus). Unlocked white box keys are held per white user and white
 * admin until a single scheduler thread closes them. init() must run after injection, because it
 * evaluates every domain through domainService and boxService before registering getCurrentUser
 * with UserContext.
 */
package cz.drabevex.securewinbox.services;

import static cz.drabevex.libs.util.Localized._T;
import static cz.drabevex.libs.util.ValueUtil.escape;
import static cz.drabevex.libs.util.ValueUtil.isBlank;
import static cz.drabevex.libs.util.ValueUtil.isEqual;
import static cz.drabevex.libs.util.ValueUtil.isNotBlank;
import static cz.drabevex.libs.util.ValueUtil.isNotTrue;
import static cz.drabevex.libs.util.ValueUtil.isNotZero;
import static cz.drabevex.libs.util.ValueUtil.isValidID;
import static cz.drabevex.libs.util.ValueUtil.isZero;
import static cz.drabevex.libs.util.ValueUtil.unescape;
import static cz.drabevex.securewinbox.beans.Permissions.SUPER;
import static cz.drabevex.securewinbox.db.schema.Tables.DOMAINS;
import static cz.drabevex.securewinbox.db.schema.Tables.USERS;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.jooq.impl.DSL.concat;
import static org.jooq.impl.DSL.selectOne;
import static org.jooq.impl.DSL.val;

import com.tiemens.secretshare.engine.SecretShare;
import com.tiemens.secretshare.engine.SecretShare.PublicInfo;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.Hex;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.BoxKey;
import cz.drabevex.passwords.core.UserKeyPair;
import cz.drabevex.passwords.core.UserKeyPairRepository;
import cz.drabevex.passwords.core.WhiteAdminRepository;
import cz.drabevex.passwords.core.ex.InsufficientWhiteBoxAdminCountException;
import cz.drabevex.passwords.core.ex.InvalidWhiteBoxKeyException;
import cz.drabevex.passwords.core.ex.MissingWhiteBoxException;
import cz.drabevex.passwords.core.ex.PasswordsException;
import cz.drabevex.passwords.core.ex.WhiteBoxAdminNotInitializedException;
import cz.drabevex.passwords.core.ex.WhiteBoxAdminsNotInitializedException;
import cz.drabevex.passwords.core.ex.WhiteBoxNotOpenedException;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.api.UserRepository;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.beans.UserRightInfo;
import cz.drabevex.securewinbox.db.DbUtils;
import cz.drabevex.securewinbox.db.DbUtils.Conditions;
import cz.drabevex.securewinbox.db.Transaction.Task;
import cz.drabevex.securewinbox.db.Transaction.ThrowingTask;
import cz.drabevex.securewinbox.db.pojos.SafeUser;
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

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.jooq.Condition;
import org.jooq.Configuration;
import org.jooq.Field;
import org.jooq.Record3;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared by concurrent requests, so the per-domain and per-user state below is kept in concurrent
 * maps; the injected services are only usable after construction, which is why the startup work
 * lives in init().
 */
public class UserService extends ServiceBase implements UserRepository, UserKeyPairRepository<User>, WhiteAdminRepository<Integer, User> {

	/**
	 * Reserved UUID of the system account. save refuses to insert it a second time, checkDuplicate
	 * keeps it unique, list hides it by default, and createSystemUser also passes it as the other
	 * two constructor arguments.
	 */
	public static final String SYSTEM_USER_UUID = "4e0400c0-139b-11e2-892e-0800200c9a66";

	private static final Logger log = LoggerFactory.getLogger(UserService.class);

	/**
	 * Set per domain only by initWhiteAdmins(ReadOnlyDomain). validWhiteAdmins accepts the last
	 * four values, initializedWhiteAdmins accepts only NEED_REACTIVATE and INITIALIZED, and a
	 * domain with no entry matches none of the predicates.
	 */
	public enum WhiteBoxesStatus {
		UNINITIALIZED, INSUFFICIENT_ADMIN_COUNT, NEED_REACTIVATE, ADMINS_NEED_INITIALIZE, ADMINS_NEED_ADD, INITIALIZED
	}

	/**
	 * One thread runs every delayed task, both the 12-hour closes from saveUnlockedWhiteBoxKey and
	 * the 5-minute admin notifications, so those tasks run one after another; stop() discards any
	 * that are still pending.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Column list for updates in save, so an ordinary save never overwrites the key pair, the
	 * access-code salt or the creation time; those columns change only through updateKeyPair and
	 * delete.
	 */
	private static final Field<?>[] FIELDS_EXCEPT_KEYS_AND_CREATED = DbUtils.fieldsExcept(USERS, USERS.PUBLIC_KEY, USERS.PRIVATE_KEY, USERS.ACCESS_CODE_SALT, USERS.CREATED);
	/**
	 * Prime modulus for every PublicInfo created by newPublicInfo; saveNewPublicInfo stores it on
	 * the domain as hex, and origPublicInfo reads it back with radix 16.
	 */
	private static final BigInteger WHITEBOX_MODULLUS = SecretShare.getPrimeUsedFor384bitSecretPayload();


	/**
	 * Computed in init and recomputed by setAccessCode when the admin account gets its keys;
	 * canAuthenticate blocks non-admin logins while it is false and user licenses exist.
	 */
	private boolean adminAccessCodeSet = false;
	/**
	 * Filled lazily by getSystemAdmin; a null lookup result leaves it null, so the query runs
	 * again on the next call.
	 */
	private User systemUser = null;

	/**
	 * Domain id to cached PublicInfo. saveNewPublicInfo is the only writer, and it removes the
	 * entry when given null.
	 */
	private final ConcurrentMap<Integer, PublicInfo> publicInfoMap = new ConcurrentHashMap<>();
	/**
	 * Domain id to the last status computed by initWhiteAdmins; a domain that has not been
	 * evaluated has no entry.
	 */
	private final ConcurrentMap<Integer, WhiteBoxesStatus> whiteBoxesStatus = new ConcurrentHashMap<>();
	/** mapa klíčů uživatelů k odemčeným whiteBoxům uživatelů reprezentovaných id uživatele */
	private final ConcurrentMap<Integer, Map<Integer, BoxKey<Integer, User>>> whiteBoxKeys = new ConcurrentHashMap<>();

	@Resource
	protected Config config;
	@Resource
	protected BoxService boxService;
	@Resource
	private DomainService domainService;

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

	/**
	 * The jOOQ Configuration goes to ServiceBase, which supplies the db() and transaction()
	 * helpers used throughout this class.
	 */
	public UserService(Configuration conf) {
		super(conf);
	}

	/**
	 * Order matters: the admin flag and every domain's white box status must be ready before
	 * UserContext can resolve current users. The admin is the user named "admin" in the system
	 * domain, and a missing admin leaves adminAccessCodeSet false.
	 */
	@PostConstruct
	public void init() {
		// check if Admin Access Code is set
		User admin = getAdmin();
		if (admin != null) {
			// getAdmin selects every column, so the key fields that hasValidKeyPair reads are
			// present on this object.
			adminAccessCodeSet = hasValidKeyPair(admin);
		}
		initWhiteAdmins();

		log.debug("init UserContext");
		// From here on, UserContext.currentUser() resolves through getCurrentUser and the request
		// Session.
		UserContext.init(this::getCurrentUser);
	}

	@PreDestroy
	public void stop() {
		// Pending closes and notifications are dropped, not run; the in-memory key maps stay as
		// they are.
		executor.shutdownNow();
	}

	/**
	 * The session uid is a domain-qualified name such as "corp\bob" or a bare name that resolves
	 * in the system domain. A blank uid returns null, meaning no logged-in user, while a non-blank
	 * uid that matches no user throws.
	 */
	public User getCurrentUser() {
		String username = Session.getCurrent().getUid();
		if (isNotBlank(username)) {
			log.debug("Search for current user with username {}", username);
			User cu = getByDomainUsername(username);
			if (cu != null) {
				return cu;
			}
			log.error("Cannot find valid current user for username: {}", username);
			throw new IllegalStateException("Cannot find valid current user for username: " + username);
		}
		return null;
	}

	// interface UserKeyPairRepository

	@Override
	public UserKeyPair<User> getKeyPair(User user) {
		// Uses the keys already on the User when both are present; the salt then comes from the
		// same object and may be null. Otherwise the three columns are read by id, and a missing
		// row yields a key pair whose fields are all null.
		UserKeyPair<User> keyPair;
		if (user.getPublicKey() != null && user.getPrivateKey() != null) {
			keyPair = new UserKeyPair<>(user, user.getPublicKey(), user.getPrivateKey(), user.getAccessCodeSalt());
		} else {
			Record3<String, String, String> keys = db().select(USERS.PUBLIC_KEY, USERS.PRIVATE_KEY, USERS.ACCESS_CODE_SALT)
					.from(USERS).where(USERS.ID.eq(user.getId())).fetchOne();
			if (keys != null) {
				keyPair = new UserKeyPair<>(user, keys.value1(), keys.value2(), keys.value3());
			} else {
				keyPair = new UserKeyPair<>(user, null, null, null);
			}
		}
		return keyPair;
	}

	/**
	 * UserKeyPair holds the keys in its own order; updateKeyPair takes the private key before the
	 * public key, and the arguments here follow that.
	 */
	@Override
	public void saveKeyPair(UserKeyPair<User> keypair) {
		updateKeyPair(keypair.getUser().getId(), keypair.getPrivateKey(), keypair.getPublicKey(), keypair.getSalt());
	}

	/**
	 * Clears the keys on the passed object as well as in the row, so callers that keep using this
	 * User, such as resetAccessCode, do not see the old keys.
	 */
	private void deleteKeyPair(User user) {
		user.setPrivateKey(null);
		user.setPublicKey(null);
		user.setSalt(null);
		updateKeyPair(user.getId(), null, null, null);
	}

	/**
	 * An invalid id is ignored without error, and a valid id with no matching row updates nothing;
	 * null arguments write SQL NULL.
	 */
	public void updateKeyPair(Integer userId, String privateKey, String publicKey, String salt) {
		if (isValidID(userId)) {
			db().update(USERS).set(USERS.PUBLIC_KEY, publicKey).set(USERS.PRIVATE_KEY, privateKey).set(USERS.ACCESS_CODE_SALT, salt)
					.where(USERS.ID.eq(userId)).execute();
		}
	}

	/**
	 * Keeps the in-memory user and the row in step, so a later getAuthSecret on the same object
	 * does not generate a second secret.
	 */
	public void updateAuthSecret(User user, String secretKey) {
		user.setAuthSecretKey(secretKey);
		db().update(USERS).set(USERS.AUTH_SECRET_KEY, secretKey).where(USERS.ID.eq(user.getId())).execute();
	}

	// interface WhiteAdminRepository

	@Override
	public boolean sameUser(User user1, User user2) {
		// Compares by id only and is false when either side is null, so two separate loads of the
		// same row count as the same user.
		return user1 != null && user2 != null && isEqual(user1.getId(), user2.getId());
	}

	/**
	 * The white box name is the display name, so it changes when the user's name fields change.
	 */
	@Override
	public String whiteBoxName(User user) {
		return makeFullName(user);
	}

	/**
	 * Re-evaluates the status of every domain returned by domainService.list(); each domain costs
	 * several count queries and a key-count query per white user.
	 */
	public final void initWhiteAdmins() {
		for (Domain domain : domainService.list()) {
			initWhiteAdmins(domain);
		}
	}

	/**
	 * Union of the valid white admin ids of all domains. It recomputes validity from the database
	 * instead of reading the cached status, so it reflects keys added since the last
	 * initWhiteAdmins.
	 */
	public Set<Integer> validWhiteAdminsSet() {
		return domainService.list().stream()
				.map(Domain::getId)
				.flatMap((domainId) -> {
					return (listValidWhiteAdmins(domainId)).stream();
				})
				.map(User::getId)
				.collect(Collectors.toSet());
	}

	/**
	 * A domain with no status entry counts as UNINITIALIZED here, so a domain that was never
	 * evaluated never reports insufficient admins.
	 */
	private boolean insufficientWhiteAdmins(ReadOnlyDomain domain) {
		return whiteBoxesStatus.getOrDefault(domain.getId(), WhiteBoxesStatus.UNINITIALIZED)
				== WhiteBoxesStatus.INSUFFICIENT_ADMIN_COUNT;
	}

	/**
	 * Recomputes the status of the admin's domain. A user without a domain falls back to the
	 * system domain; the exception is thrown only when the user is null or domainService returns
	 * no domain.
	 */
	@Override
	public void initWhiteAdmins(final User whiteAdmin) {
		ReadOnlyDomain domain = getUserDomain(whiteAdmin);
		if (domain != null) {
			initWhiteAdmins(domain);
			return;
		}

		throw new IllegalStateException("Missing security officer domain");
	}

	// white user access code operations

	@Override
	public boolean hasValidWhiteBoxKey(User whiteUser) {
		// Throws IllegalArgumentException for null and MissingWhiteBoxException when the user has
		// no white box. Otherwise it answers whether boxService has a key for that box and this
		// user that BoxKey considers a valid white box key.
		if (whiteUser == null) {
			throw new IllegalArgumentException("Missing envelopeUser argument");
		}

		Box whiteBox = boxService.getWhiteBox(whiteUser.getId());
		if (whiteBox == null) {
			throw new MissingWhiteBoxException(whiteUser.getUsername());
		}
		BoxKey<Integer, User> whiteboxKey = boxService.getBoxKey(whiteBox.getId(), whiteUser);
		return BoxKey.isValidWhiteBoxKey(whiteboxKey);
	}

	/**
	 * Same lookup as hasValidWhiteBoxKey, but returns the key and throws
	 * InvalidWhiteBoxKeyException, naming the box, when the key is not valid.
	 */
	@Override
	public BoxKey<Integer, User> getWhiteBoxKey(User whiteUser) throws PasswordsException {
		if (whiteUser == null) {
			throw new IllegalArgumentException("Missing envelopeUser argument");
		}

		Box whiteBox = boxService.getWhiteBox(whiteUser.getId());
		if (whiteBox == null) {
			throw new MissingWhiteBoxException(whiteUser.getUsername());
		}
		BoxKey<Integer, User> whiteboxKey = boxService.getBoxKey(whiteBox.getId(), whiteUser);
		if (BoxKey.isNotValidWhiteBoxKey(whiteboxKey)) {
			throw new InvalidWhiteBoxKeyException(whiteBox.getName());
		}
		return whiteboxKey;
	}

	/**
	 * Returns only active white users, those with a white box key held by at least one admin.
	 */
	@Override
	public List<User> listWhiteUsers(User whiteAdmin) {
		Integer domain = getUserDomainId(whiteAdmin);
		return listActiveWhiteUsers(domain);
	}

	/**
	 * Returns all enabled white admins of the user's domain, whether or not they hold keys yet.
	 */
	@Override
	public List<User> listWhiteAdmins(User user) {
		Integer domain = getUserDomainId(user);
		return listWhiteAdmins(domain);
	}

	/**
	 * Returns only the enabled white admins that hold enough keys to cover the domain's active
	 * white users.
	 */
	@Override
	public List<User> listValidWhiteAdmins(User user) {
		Integer domain = getUserDomainId(user);
		return listValidWhiteAdmins(domain);
	}

	/**
	 * Vrátí public info pro úložiště uživatele, jedině z paměti
	 */
	@Override
	public PublicInfo getPublicInfo(User user) throws InsufficientWhiteBoxAdminCountException, WhiteBoxAdminsNotInitializedException {
		// With no cached entry, checkPublicInfo throws according to the domain status. For
		// INITIALIZED or NEED_REACTIVATE it returns null without throwing, which happens for
		// example when a domain has admins above the staging threshold but no white users.
		Integer domain = getUserDomainId(user);
		PublicInfo publicInfo = publicInfoMap.get(domain);
		checkPublicInfo(domain, publicInfo);
		return publicInfo;
	}

	/**
	 * Sized from the current number of enabled white admins and the staging threshold; nothing is
	 * saved until setNewPublicInfo is called.
	 */
	@Override
	public PublicInfo getNewPublicInfo(User whiteAdmin) throws InsufficientWhiteBoxAdminCountException {
		ReadOnlyDomain domain = getUserDomain(whiteAdmin);
		return createNewPublicInfo(domain);
	}

	/**
	 * Persists n, k and the modulus on the domain and caches the info, so later initWhiteAdmins
	 * runs see hasSavedPublicInfo as true.
	 */
	@Override
	public void setNewPublicInfo(User whiteAdmin, PublicInfo publicInfo) {
		ReadOnlyDomain domain = getUserDomain(whiteAdmin);
		saveNewPublicInfo(domain, publicInfo, true);
	}

	/**
	 * With newPubInfo true the domain row gets n, k and the hex modulus; with false only the cache
	 * changes. A null info always saves the domain with admin count 0 and drops the cache entry.
	 * For example, a status update to INSUFFICIENT_ADMIN_COUNT passes null, so the next
	 * initWhiteAdmins finds no saved public info.
	 */
	private void saveNewPublicInfo(ReadOnlyDomain domain, PublicInfo publicInfo, boolean newPubInfo) {
		if (publicInfo != null) {
			if (newPubInfo) {
				Domain updatedDomain = domain.copy();
				updatedDomain.setWhiteboxAdminCount(publicInfo.getN());
				updatedDomain.setWhiteboxAdminThreshold(publicInfo.getK());
				updatedDomain.setWhiteboxModullus(publicInfo.getPrimeModulus().toString(16));
				domainService.save(updatedDomain);
			}
			publicInfoMap.put(domain.getId(), publicInfo);
		} else {
			Domain updatedDomain = domain.copy();
			updatedDomain.setWhiteboxAdminCount(0);
			domainService.save(updatedDomain);
			publicInfoMap.remove(domain.getId());
		}
	}

	/**
	 * The same check as getPublicInfo, used when the caller only needs the exception and not the
	 * info.
	 */
	@Override
	public void checkWhiteBoxes(User user) throws InsufficientWhiteBoxAdminCountException, WhiteBoxAdminsNotInitializedException {
		Integer domain = getUserDomainId(user);
		PublicInfo publicInfo = publicInfoMap.get(domain);
		checkPublicInfo(domain, publicInfo);
	}

	/**
	 * Does nothing when the info is cached, whatever the status. With no info, insufficient admins
	 * are reported before uninitialized ones, and every status except INITIALIZED and
	 * NEED_REACTIVATE, including a missing entry, counts as uninitialized.
	 */
	private void checkPublicInfo(Integer domainId, PublicInfo publicInfo) throws InsufficientWhiteBoxAdminCountException, WhiteBoxAdminsNotInitializedException {
		if (publicInfo == null) {
			if (insufficientWhiteAdmins(domainId)) {
				throw new InsufficientWhiteBoxAdminCountException();
			} else if (!initializedWhiteAdmins(domainId)) {
				throw new WhiteBoxAdminsNotInitializedException();
			}
		}
	}

	/**
	 * Throws when validWhiteAdmin is false, which includes users that are not white admins at all.
	 */
	@Override
	public void checkWhiteAdmin(User whiteAdmin) throws WhiteBoxAdminNotInitializedException {
		if (!validWhiteAdmin(whiteAdmin)) {
			throw new WhiteBoxAdminNotInitializedException(whiteAdmin.getUsername());
		}
	}

	/**
	 * Compares counts, not which boxes the keys open. For example, with active white users {4, 7,
	 * 9} and admin 7, the admin needs at least 2 white box keys in the domain. isWhiteAdminValid
	 * handles the admin's own box by adding 1 to the key count instead of removing the admin from
	 * the set.
	 */
	public boolean validWhiteAdmin(User whiteAdmin) {
		if (SwbRole.isWhiteAdmin(whiteAdmin)) {
			Integer domainId = getUserDomainId(whiteAdmin);
			Integer whiteAdminId = whiteAdmin.getId();
			// odstraní seba sama
			Set<Integer> whiteUsers = listActiveWhiteUsers(domainId)
					.stream()
					.map(User::getId)
					.filter((id) -> {
						return !id.equals(whiteAdminId);
					})
					.collect(Collectors.toSet());
			int whiteUsersCount = whiteUsers.size();
			int whiteBoxKeysCount = this.boxService.countWhiteBoxKeys(domainId, whiteAdminId);
			return whiteBoxKeysCount >= whiteUsersCount;
		}
		return false;
	}

	/**
	 * True only for a valid admin while the domain waits for ADMINS_NEED_INITIALIZE to be
	 * resolved.
	 */
	public boolean hasNewWhiteBoxAdmins(User user) {
		Integer domainId = getUserDomainId(user);
		return validWhiteAdmin(user) && reinitializeWhiteAdmins(domainId);
	}

	/**
	 * A domain without a status gives false.
	 */
	public boolean reinitializeWhiteAdmins(Integer domainId) {
		WhiteBoxesStatus state = whiteBoxesStatus.get(domainId);
		return state == WhiteBoxesStatus.ADMINS_NEED_INITIALIZE;
	}

	/**
	 * Resolves the user's domain and checks for ADMINS_NEED_ADD.
	 */
	public boolean needNewWhiteBoxAdmins(User user) {
		Integer domainId = getUserDomainId(user);
		return needNewWhiteAdmins(domainId);
	}

	public boolean needNewWhiteAdmins(Integer domainId) {
		WhiteBoxesStatus state = whiteBoxesStatus.get(domainId);
		return state == WhiteBoxesStatus.ADMINS_NEED_ADD;
	}

	/**
	 * Unlike the private overload, reads the status by id, where a missing entry also gives false.
	 */
	public boolean hasInsufficientWhiteBoxAdmins(User user) {
		Integer domainId = getUserDomainId(user);
		return insufficientWhiteAdmins(domainId);
	}

	/**
	 * True for every status from NEED_REACTIVATE upward, false for UNINITIALIZED,
	 * INSUFFICIENT_ADMIN_COUNT or no entry.
	 */
	public boolean hasValidWhiteAdmins(User user) {
		Integer domainId = getUserDomainId(user);
		return validWhiteAdmins(domainId);
	}

	/**
	 * For a white admin, true when at least one enabled white user of the domain has no white box
	 * key held by any admin; other users always get false.
	 */
	public boolean reactivateWhiteBoxes(User user) {
		if (SwbRole.isWhiteAdmin(user)) {
			Integer domainId = getUserDomainId(user);
			int deactivatedUserCount = countInactiveWhiteUsers(domainId);
			return deactivatedUserCount > 0;
		}
		return false;
	}

	/**
	 * True for a white user whose white box key no admin holds.
	 */
	public boolean reactivateUserWhiteBox(User user) {
		return SwbRole.isWhiteUser(user) && boxService.countAdminWhiteBoxKeys(user.getId()) == 0;
	}

	/**
	 * Loads the user's white box first; the two-argument form does the check.
	 */
	public boolean recoverUserWhiteBox(User user) {
		Box whiteBox = boxService.getWhiteBox(user.getId());
		return recoverUserWhiteBox(whiteBox, user);
	}

	/**
	 * True when the box exists but the user holds no key to it; a null box gives false.
	 */
	public boolean recoverUserWhiteBox(Box whiteBox, User user) {
		return whiteBox != null && !boxService.hasKeyForBoxAndUser(whiteBox.getId(), user.getId());
	}

	/**
	 * Null for a domain that has not been evaluated.
	 */
	public WhiteBoxesStatus getWhiteBoxesStatus(Integer domainId) {
		return whiteBoxesStatus.get(domainId);
	}

	/**
	 * Public form by id; a missing status gives false.
	 */
	public boolean insufficientWhiteAdmins(Integer domainId) {
		WhiteBoxesStatus state = whiteBoxesStatus.get(domainId);
		return state == WhiteBoxesStatus.INSUFFICIENT_ADMIN_COUNT;
	}

	/**
	 * Admins count as established in every status except UNINITIALIZED and
	 * INSUFFICIENT_ADMIN_COUNT.
	 */
	private boolean validWhiteAdmins(Integer domainId) {
		WhiteBoxesStatus state = whiteBoxesStatus.get(domainId);
		return state == WhiteBoxesStatus.INITIALIZED
				|| state == WhiteBoxesStatus.ADMINS_NEED_INITIALIZE
				|| state == WhiteBoxesStatus.ADMINS_NEED_ADD
				|| state == WhiteBoxesStatus.NEED_REACTIVATE;
	}

	/**
	 * NEED_REACTIVATE counts as initialized, so checkPublicInfo lets such domains through even
	 * without cached info.
	 */
	private boolean initializedWhiteAdmins(Integer domainId) {
		WhiteBoxesStatus state = whiteBoxesStatus.get(domainId);
		return state == WhiteBoxesStatus.INITIALIZED || state == WhiteBoxesStatus.NEED_REACTIVATE;
	}

	/** whiteBox je odemčený pro správce aktuálního uživatele */
	public boolean isWhiteBoxOpened(User whiteUser) {
		// Delegates by id, so the user must not be null.
		return isWhiteBoxOpened(whiteUser.getId());
	}

	/** whiteBox je odemčený pro správce aktuálního uživatele */
	public boolean isWhiteBoxOpened(Integer whiteUserId) {
		// Needs a current user from UserContext, since the inner map is keyed by the admin who
		// unlocked the box.
		Map<Integer, BoxKey<Integer, User>> whiteAdminKeys = whiteBoxKeys.get(whiteUserId);
		return whiteAdminKeys != null && whiteAdminKeys.containsKey(UserContext.currentUser().getId());
	}

	/** Získání dekódovaného privátního klíče odemčeného whiteBoxu uživatele whiteUser pro admina whiteAdmin */
	@Override
	public BoxKey<Integer, User> getUnlockedWhiteBoxKey(User whiteUser, User whiteAdmin) throws WhiteBoxNotOpenedException, InvalidWhiteBoxKeyException {
		// Keys are kept per unlocking admin. A white user with no entry means nothing was
		// unlocked; an entry without this admin yields a null key, which goes through the same
		// validity check as a stored one.
		Map<Integer, BoxKey<Integer, User>> whiteBox = whiteBoxKeys.get(whiteUser.getId());
		if (whiteBox == null) {
			throw new WhiteBoxNotOpenedException(whiteUser.getUsername());
		}

		BoxKey<Integer, User> whiteboxKey = whiteBox.get(whiteAdmin.getId());
		if (BoxKey.isNotValidWhiteBoxKey(whiteboxKey)) {
			throw new InvalidWhiteBoxKeyException(makeFullName(whiteUser));
		}
		return whiteboxKey;
	}

	// správa právě odemčených whiteBoxů

	/** Získej ID uživatelské schránky, pokud existuje */
	@Override
	public Integer getWhiteBox(User whiteUser) throws MissingWhiteBoxException {
		// Same lookup as getWhiteBoxForUser, returning only the box id.
		Box whiteBox = getWhiteBoxForUser(whiteUser);
		return whiteBox.getId();
	}

	/**
	 * Permissions are set only after the password manager's recovery returns, so a failed recovery
	 * leaves the white user's permissions unchanged.
	 */
	public void recoverWhiteBox(User whiteUser, List<AccessCode<User>> whiteAdmins) throws PasswordsException {
		passwordManager.recoverWhiteBox(whiteUser, whiteAdmins);
		permissionService.setPerms(whiteUser, getWhiteBoxForUser(whiteUser), SUPER);
	}

	/**
	 * Throws MissingWhiteBoxException instead of returning null, so callers can use the result
	 * directly.
	 */
	public Box getWhiteBoxForUser(User whiteUser) throws MissingWhiteBoxException {
		Box whiteBox = boxService.getWhiteBox(whiteUser.getId());
		if (whiteBox == null) {
			throw new MissingWhiteBoxException(whiteUser.getUsername());
		}
		return whiteBox;
	}

	/** Uložit odemčený whiteBox */
	@Override
	public void saveUnlockedWhiteBoxKey(final User whiteUser, BoxKey<Integer, User> whiteBoxKey) {
		// Every call schedules its own close of the whole entry 12 hours later. For example, if
		// admin A unlocks at 0h and admin B unlocks the same box at 11h, the task from 0h removes
		// B's key at 12h as well.
		log.debug("WHITEBOX: open whitebox for user.id = {}", whiteUser.getId());
		// compute keeps insertion atomic per white user. The inner map is only mutated inside
		// compute.
		whiteBoxKeys.compute(whiteUser.getId(), (userId, whiteBox) -> {
			return saveWhiteBoxKey(whiteBox, whiteBoxKey);
		});

		executor.schedule(
				() -> {
					closeUnlockedWhiteBox(whiteUser);
				}, 12, TimeUnit.HOURS);
	}

	/**
	 * Reuses the existing inner map when there is one and creates a concurrent map otherwise; the
	 * key is the id of the user carried by the BoxKey, so a second unlock by the same admin
	 * replaces its earlier key.
	 */
	private Map<Integer, BoxKey<Integer, User>> saveWhiteBoxKey(Map<Integer, BoxKey<Integer, User>> origWhiteBox, BoxKey<Integer, User> whiteBoxKey) {
		Map<Integer, BoxKey<Integer, User>> whiteBox;
		if (origWhiteBox != null) {
			whiteBox = origWhiteBox;
		} else {
			whiteBox = new ConcurrentHashMap<>();
		}
		Integer adminId = whiteBoxKey.getUser().getId();
		log.debug("WHITEBOX: add key for admin.id = {}", adminId);
		whiteBox.put(adminId, whiteBoxKey);
		return whiteBox;
	}

	/** Zavře odemčený WhiteBox, pokud existuje */
	@Override
	public void closeUnlockedWhiteBox(User whiteUser) {
		// Removes the keys of all admins for this white user at once; calling it for a box that is
		// not open does nothing.
		log.debug("WHITEBOX: close whitebox for user.id = {}", whiteUser.getId());
		whiteBoxKeys.remove(whiteUser.getId());
	}

	/** Zavře všechny odemčené whiteBoxy pod dohledem daného administrátora */
	@Override
	public void closeUnlockedWhiteBoxesForAdmin(User whiteAdmin) {
		// Any white user's entry that contains this admin is removed completely, which also drops
		// the keys other admins unlocked for the same white users.
		log.debug("WHITEBOX: close all whitebox for admin.id = {}", whiteAdmin.getId());
		whiteBoxKeys.entrySet().removeIf((entry) -> {
			return entry.getValue() == null || entry.getValue().containsKey(whiteAdmin.getId());
		});
	}

	// whitebox admins management

	public void initWhiteAdmins(ReadOnlyDomain domain) {
		// Only enabled white admins are counted, and new admins are those failing
		// isWhiteAdminValid. White users count as active or inactive depending on whether any
		// admin holds their key.
		int whiteAdminsCount = countWhiteAdmins(domain.getId());
		int newWhiteAdminsCount = countNewWhiteAdmins(domain.getId());
		int whiteUserCount = countActiveWhiteUsers(domain.getId());
		int inactiveUserCount = countInactiveWhiteUsers(domain.getId());

		int unlockThreshold = domain.getWhiteboxAdminThreshold();
		int stagingThreshold = domain.getStagingWhiteboxThreshold();
		boolean hasSavedPublicInfo = isNotZero(domain.getWhiteboxAdminCount());

		// Example with unlock threshold 2, staging threshold 2 and saved info: 4 admins, 1 of them
		// new, and 3 active users give 3 valid admins, which is not below 2. Then users > 0, a new
		// admin exists and 4 > 2, so the domain becomes ADMINS_NEED_INITIALIZE. With no new admin,
		// the same numbers reach INITIALIZED.
		if (whiteUserCount + inactiveUserCount > 0) { // doména má nějaké whiteusery
			if (hasSavedPublicInfo) { // nastavena schránka důvěry (proto je i vytvořen public info)
				// Built only when the domain stores an admin count, so the stored hex modulus is
				// expected to be present and parseable here.
				PublicInfo publicInfo = origPublicInfo(domain);
				if ((whiteAdminsCount - newWhiteAdminsCount) < unlockThreshold) { // nedostatečný počet validních whiteAdminů
					// Passing null drops the cached info and saves the domain with admin count 0,
					// so later runs take the branch without saved public info.
					updateWhiteBoxesStatus(domain, WhiteBoxesStatus.INSUFFICIENT_ADMIN_COUNT, null);
				} else if (whiteUserCount > 0
						&& (stagingThreshold < unlockThreshold || newWhiteAdminsCount > 0)
						&& whiteAdminsCount > stagingThreshold) { // mají se ustavovat administrátoři schránky

					updateWhiteBoxesStatus(domain, WhiteBoxesStatus.ADMINS_NEED_INITIALIZE, publicInfo);
				} else if (whiteAdminsCount <= stagingThreshold) { // je třeba ustavit administrátory schránky
					updateWhiteBoxesStatus(domain, WhiteBoxesStatus.ADMINS_NEED_ADD, publicInfo);
				} else {
					updateWhiteBoxesStatus(domain, WhiteBoxesStatus.INITIALIZED, publicInfo);
				}
			} else {
				// některý whiteUser nemá vytvořenou schránku důvěry -> je třeba reaktivovat schránky
				// a pokud nevybere nového administrátora, je třeba obnovit schránky.
				if (whiteAdminsCount > stagingThreshold) {
					// There are enough admins but no saved share setup, so existing boxes must be
					// reactivated under a new PublicInfo.
					updateWhiteBoxesStatus(domain, WhiteBoxesStatus.NEED_REACTIVATE, null);
				} else {
					updateWhiteBoxesStatus(domain, WhiteBoxesStatus.INSUFFICIENT_ADMIN_COUNT, null);
				}
			}
		} else {
			// Without white users, only the admin count against the staging threshold matters, and
			// no PublicInfo is cached.
			if (whiteAdminsCount > stagingThreshold) {
				updateWhiteBoxesStatus(domain, WhiteBoxesStatus.INITIALIZED, null);
			} else {
				updateWhiteBoxesStatus(domain, WhiteBoxesStatus.UNINITIALIZED, null);
			}
		}

		// notifikace správců
		if (insufficientWhiteAdmins(domain)) {
			executor.schedule(
					() -> {
						notificationService.notifyInsufficientWhiteBoxAdmins(domain);
					}, 5, TimeUnit.MINUTES);
		}
	}

	/**
	 * The status is written before the info, so a status lookup can briefly see the new status
	 * with the previous cached info.
	 */
	private void updateWhiteBoxesStatus(ReadOnlyDomain domain, WhiteBoxesStatus status, PublicInfo publicInfo) {
		log.debug("WHITEBOX: initialized domain {}: status = {}", domain, status);
		whiteBoxesStatus.put(domain.getId(), status);
		saveNewPublicInfo(domain, publicInfo, false);
	}

	/**
	 * Rebuilds the stored setup from the domain row: n from the admin count, k from the unlock
	 * threshold, and the modulus parsed as hex, matching how saveNewPublicInfo wrote it.
	 */
	private PublicInfo origPublicInfo(ReadOnlyDomain domain) {
		Integer origAdminCount = domain.getWhiteboxAdminCount();
		BigInteger origModullus = new BigInteger(domain.getWhiteboxModullus(), 16);
		int unlockThreshold = domain.getWhiteboxAdminThreshold();
		return new PublicInfo(origAdminCount, unlockThreshold, origModullus, "WhiteBox for " + domain.getName());
	}

	/**
	 * Needs strictly more enabled admins than the staging threshold; for example a threshold of 2
	 * requires at least 3 admins, otherwise it throws.
	 */
	private PublicInfo createNewPublicInfo(ReadOnlyDomain domain) throws InsufficientWhiteBoxAdminCountException {
		int whiteAdminsCount = countWhiteAdmins(domain.getId());
		int unlockThreshold = domain.getStagingWhiteboxThreshold();
		if (whiteAdminsCount > unlockThreshold) {
			return newPublicInfo(domain, whiteAdminsCount);
		} else {
			throw new InsufficientWhiteBoxAdminCountException();
		}
	}

	/**
	 * k is the staging threshold, not the unlock threshold, and n counts every enabled admin,
	 * including ones without keys yet.
	 */
	private PublicInfo newPublicInfo(ReadOnlyDomain domain, int whiteAdminsCount) {
		return new PublicInfo(
				whiteAdminsCount,
				domain.getStagingWhiteboxThreshold(),
				WHITEBOX_MODULLUS,
				"WhiteBox for " + domain.getName());
	}

	/**
	 * Also excludes deleted users, since delete() clears ENABLED and enable() never touches
	 * deleted rows.
	 */
	private static List<Condition> whiteUserCond(Integer domain) {
		return Conditions.get(USERS.DOMAIN.eq(domain), USERS.WHITE_USER.isTrue(), USERS.ENABLED.isTrue()).build();
	}

	/**
	 * Same filter for admins; listWhiteAdmins, countWhiteAdmins and listSafeAdmins all share it,
	 * so their results agree.
	 */
	private static List<Condition> whiteAdminCond(Integer domain) {
		return Conditions.get(USERS.DOMAIN.eq(domain), USERS.WHITE_ADMIN.isTrue(), USERS.ENABLED.isTrue()).build();
	}

	/**
	 * Costs a full validity pass over all admins, with one key-count query per admin.
	 */
	private int countNewWhiteAdmins(Integer domain) {
		return listNewWhiteAdmins(domain).size();
	}

	public List<User> listNewWhiteAdmins(ReadOnlyDomain domain) {
		return listNewWhiteAdmins(domain.getId());
	}

	public List<User> listNewWhiteAdmins(Integer domain) {
		// aktivní whiteusers
		Set<Integer> whiteUsers = activeWhiteUsersSet(domain);

		// všichni whiteadmini
		List<User> whiteAdmins = listWhiteAdmins(domain);
		// odstraní whiteadmina, pokud je validní
		whiteAdmins.removeIf((whiteAdmin) -> {
			return isWhiteAdminValid(whiteAdmin, whiteUsers);
		});

		// The complement of listValidWhiteAdmins over the same admins and active users: an admin
		// is new while its white box keys do not cover every active white user.
		return whiteAdmins;
	}

	/**
	 * Each admin is checked against the same active-user set, which is computed once per call.
	 */
	public List<User> listValidWhiteAdmins(Integer domain) {
		// aktivní whiteusers
		Set<Integer> whiteUsers = activeWhiteUsersSet(domain);

		// všichni whiteadmini
		List<User> whiteAdmins = listWhiteAdmins(domain);
		// odstraní whiteadmina, pokud není validní
		whiteAdmins.removeIf((whiteAdmin) -> {
			return !isWhiteAdminValid(whiteAdmin, whiteUsers);
		});

		return whiteAdmins;
	}

	/**
	 * Ids only, so isWhiteAdminValid can test whether an admin is itself an active white user.
	 */
	private Set<Integer> activeWhiteUsersSet(Integer domain) {
		return listActiveWhiteUsers(domain).stream().map(User::getId).collect(Collectors.toSet());
	}

	private boolean isWhiteAdminValid(User whiteAdmin, Set<Integer> whiteUsers) {
		// WhiteAdmin je validní, pokud má klíč ke whiteboxu každého whiteuseru
		int whiteUsersCount = whiteUsers.size();
		// Counts keys in the admin's own domain column, not in the domain passed to the callers.
		int whiteBoxKeysCount = this.boxService.countWhiteBoxKeys(whiteAdmin.getDomain(), whiteAdmin.getId());
		// pokud je admin sám whiteuserem, započte se i jeho vlastní whitebox
		if (whiteUsers.contains(whiteAdmin.getId())) {
			// The admin's own white box is not expected among its admin keys, so it is counted
			// here. For example, with active users {4, 7, 9}, admin 7 with 2 keys reaches 3 ≥ 3
			// and is valid.
			whiteBoxKeysCount++;
		}
		return whiteBoxKeysCount >= whiteUsersCount;
	}

	public List<User> listWhiteAdmins(Integer domainId) {
		return db().selectFrom(USERS).where(whiteAdminCond(domainId)).fetchInto(User.class);
	}

	/**
	 * Counts in SQL with the same condition that listWhiteAdmins uses.
	 */
	private int countWhiteAdmins(Integer domainId) {
		return db().fetchCount(selectOne().from(USERS).where(whiteAdminCond(domainId)));
	}

	private List<User> listActiveWhiteUsers(Integer domainId) {
		// whiteuser je považován za aktivního, pokud má klíč k whiteBoxu alespoň u jednoho správce
		List<User> whiteUsers = db().selectFrom(USERS).where(whiteUserCond(domainId)).fetchInto(User.class);
		// Runs one key-count query per enabled white user.
		whiteUsers.removeIf((whiteUser) -> {
			return boxService.countAdminWhiteBoxKeys(whiteUser.getId()) == 0;
		});
		return whiteUsers;
	}

	/**
	 * Package-visible so other services in this package can read it.
	 */
	int countActiveWhiteUsers(Integer domainId) {
		return listActiveWhiteUsers(domainId).size();
	}

	/** vrátí počet whiteUserů, kteří nemají klíč k whiteBoxu u žádného správce */
	private int countInactiveWhiteUsers(Integer domainId) {
		// The complement of listActiveWhiteUsers over the same enabled white users, so active plus
		// inactive equals all of them.
		List<User> whiteUsers = db().selectFrom(USERS).where(whiteUserCond(domainId)).fetchInto(User.class);
		whiteUsers.removeIf((whiteUser) -> {
			return boxService.countAdminWhiteBoxKeys(whiteUser.getId()) > 0;
		});
		return whiteUsers.size();
	}

	/**
	 * The ban time is formatted once. Subject and body are lambdas, so each recipient's message
	 * bundle localizes them, and the same subject lambda is used as the title.
	 */
	public void notifyUserBanned(User user, int attempts, Date bannedTo) {
		String dateTime = DateUtil.dateTimeFormatter().format(bannedTo);
		NotificationService.LocalizedText subject = (messages) -> {
			return _T(messages, "m:message.user.banned.subj", dateTime);
		};

		notificationService.sendNotification(notificationService.notification(user, subject).
				addTitle(subject).
				addBody((messages) -> {
					return _T(messages, "m:message.user.banned", attempts, dateTime);
				}));
	}

	/**
	 * The secret comes from getAuthSecret, which creates and stores one on first use. The
	 * configured minutes are converted to seconds for the TOTP code; for example, a configured 10
	 * gives 600.
	 */
	public void sendUserAuthKey(User user) {
		String dateTime = DateUtil.dateTimeFormatter().format(DateUtil.now());
		int timeoutMinutes = config.getInt("userAuthCodeMailTimeout");
		String authSecretKey = getAuthSecret(user);
		String authKey = GoogleAuthenticator.getTOTPCode(authSecretKey, timeoutMinutes * 60);

		notificationService.sendNotification(notificationService.notification(user, "m:message.user.auth.key.subj").
				addTitle("m:message.user.auth.key.subj").
				addBody((messages) -> {
					return _T(messages, "m:message.user.auth.key", authKey, dateTime);
				}));
	}

	/**
	 * A blank secret is replaced by a new random one and persisted, so later calls reuse it.
	 */
	private String getAuthSecret(User user) {
		String authSecretKey = user.getAuthSecretKey();
		if (isBlank(authSecretKey)) {
			authSecretKey = GoogleAuthenticator.getRandomSecretKey();
			updateAuthSecret(user, authSecretKey);
		}
		return authSecretKey;
	}

	/**
	 * The timestamp is taken when the method runs, not when the mail is delivered.
	 */
	public void notifyUserUsedNewDevice(User user, String siteName) {
		String dateTime = DateUtil.dateTimeFormatter().format(DateUtil.now());
		notificationService.sendNotification(notificationService.notification(user, "m:message.user.new.device.subj").
				addTitle("m:message.user.new.device.subj").
				addBody((messages) -> {
					return _T(messages, "m:message.user.new.device", siteName, dateTime);
				}));
	}

	/**
	 * Same query as listWhiteAdmins; every enabled white admin is notified, with or without keys.
	 */
	private List<User> listSafeAdmins(Integer domainId) {
		return db().selectFrom(USERS).where(whiteAdminCond(domainId)).fetchInto(User.class);
	}

	/**
	 * Includes white users without admin keys, unlike listActiveWhiteUsers.
	 */
	private List<User> listSafeUsers(Integer domainId) {
		return db().selectFrom(USERS).where(whiteUserCond(domainId)).fetchInto(User.class);
	}

	public void notifySafeAdmins(Integer domainId) {
		listSafeAdmins(domainId).forEach(notificationService::notifySafeAdmin);
	}

	public void notifySafeUsers(Integer domainId) {
		listSafeUsers(domainId).forEach(notificationService::notifySafeUser);
	}

	// CRUD

	public Integer getUserDomainId(User user) {
		// A user without a domain belongs to the system domain; only a null user gives null.
		if (user != null) {
			Integer domain = user.getDomain();
			if (domain == null) {
				domain = domainService.getSystemDomainId();
			}
			return domain;
		}
		return null;
	}

	/**
	 * Null for a null user; otherwise whatever domainService returns for the resolved id.
	 */
	public ReadOnlyDomain getUserDomain(User user) {
		if (user != null) {
			Integer domainId = getUserDomainId(user);
			return domainService.getReadOnly(domainId);
		}
		return null;
	}

	/**
	 * An id of 0 means a new user and a domain of 0 means the system domain; both are normalized
	 * before the duplicate check, so the check runs with the final values.
	 */
	@Override
	public void save(User user) throws AppException {
		if (isZero(user.getId())) {
			user.setId(null);
		}

		// The reserved UUID can be inserted once. An update keeps its own row; checkDuplicate
		// refuses the UUID for any other user.
		if (SYSTEM_USER_UUID.equals(user.getUuid()) && user.getId() == null && exists(SYSTEM_USER_UUID)) {
			throw new IllegalStateException("system user with reserved UUID " + SYSTEM_USER_UUID + " already exists!");
		}

		if (isZero(user.getDomain())) {
			user.setDomain(domainService.getSystemDomainId());
		}

		checkDuplicate(user);

		// The record copies every field from the pojo; insert then writes all of them, including
		// keys if set.
		UsersRecord userRecord = db().newRecord(USERS);
		userRecord.from(user);
		Timestamp now = DateUtil.timestamp();
		if (user.getId() == null) {
			userRecord.setCreated(now);
			userRecord.setModified(now);
			userRecord.insert();
			// The generated id is written back, so the caller's object can be used for an update
			// or permission setup right away.
			user.setId(userRecord.getId());
		} else {
			userRecord.setModified(now);
			// Only the listed fields are written, so keys and created keep their stored values
			// even when the pojo holds none.
			userRecord.update(FIELDS_EXCEPT_KEYS_AND_CREATED);
		}
		// The property is refreshed on every save that carries a non-blank password, not only when
		// the password actually changed.
		if (isNotBlank(user.getPassword())) {
			userPropertiesService.saveProperty(user, "lastPasswordChange", DateUtil.printDateTime(DateUtil.now()));
		}
	}

	/**
	 * Usernames must be unique per domain and UUIDs unique across all domains. Deleted rows are
	 * ignored, so a deleted user's username can be reused, and the user's own row is excluded when
	 * it already has an id.
	 */
	private void checkDuplicate(User user) throws AppValidationException {
		Condition usernameCond = USERS.DOMAIN.eq(user.getDomain()).and(USERS.USERNAME.eq(user.getUsername()));
		if (isNotZero(user.getId())) {
			usernameCond = usernameCond.and(USERS.ID.ne(user.getId()));
		}
		if (db().selectCount().from(USERS).where(usernameCond, USERS.DELETED.isFalse()).fetchOne(0, int.class) > 0) {
			throw new AppValidationException("username",
					Localized.msg("m:users.duplicate.username", user.getUsername()),
					"duplicate username");
		}

		// A blank UUID is not checked, so any number of users may have no UUID.
		if (isNotBlank(user.getUuid())) {
			Condition uuidCond = USERS.UUID.eq(user.getUuid());
			if (isNotZero(user.getId())) {
				uuidCond = uuidCond.and(USERS.ID.ne(user.getId()));
			}
			if (db().selectCount().from(USERS).where(uuidCond, USERS.DELETED.isFalse()).fetchOne(0, int.class) > 0) {
				throw new AppValidationException("uuid",
						Localized.msg("m:users.duplicate.uuid", user.getUuid()),
						"duplicate uuid");
			}
		}
	}

	/**
	 * Checks only the object in memory: both keys must be non-null and non-empty;
	 * countUsersWithAccessCode applies the same rule in SQL.
	 */
	public final boolean hasValidKeyPair(User user) {
		if (user != null) {
			String privateKey = user.getPrivateKey();
			String publicKey = user.getPublicKey();
			return privateKey != null && publicKey != null && !privateKey.isEmpty() && !publicKey.isEmpty();
		}
		return false;
	}

	/**
	 * Case-insensitive match on DN; deleted users are not returned, and jOOQ's fetchOneInto throws
	 * if more than one row matches.
	 */
	public User getByDn(String dn) {
		return db().selectFrom(USERS)
				.where(USERS.DN.equalIgnoreCase(dn), USERS.DELETED.isFalse())
				.fetchOneInto(User.class);
	}

	/**
	 * A null domain id means the system domain.
	 */
	public User getByUsername(Integer domainId, String username) {
		Integer domId;
		if (domainId != null) {
			domId = domainId;
		} else {
			domId = domainService.getSystemDomainId();
		}
		return selectUser(domId, username);
	}

	/**
	 * The username is matched exactly in SQL, while isAdmin compares it ignoring case.
	 */
	public final User getAdmin() {
		return selectUser(domainService.getSystemDomainId(), "admin");
	}

	/**
	 * Cached after the first non-null result, so later changes to that row are not reloaded.
	 */
	public final User getSystemAdmin() {
		if (systemUser == null) {
			systemUser = getByUuid(SYSTEM_USER_UUID);
		}
		return systemUser;
	}

	/**
	 * Deleted rows are skipped, so a deleted and a live user may share a username without a
	 * conflict here.
	 */
	private User selectUser(Integer domainId, String username) {
		return db().selectFrom(USERS)
				.where(USERS.DOMAIN.eq(domainId), USERS.USERNAME.eq(username), USERS.DELETED.isFalse())
				.fetchOneInto(User.class);
	}

	/**
	 * Returns the same result as get.
	 */
	@Override
	public User getReadOnly(Integer userId) {
		return get(userId);
	}

	/**
	 * An invalid id returns null without querying, and so does a deleted row.
	 */
	@Override
	public User get(Integer id) {
		if (isValidID(id)) {
			return db().selectFrom(USERS)
					.where(USERS.ID.eq(id), USERS.DELETED.isFalse())
					.fetchOneInto(User.class);
		}
		return null;
	}

	/**
	 * Like get, but throws RecordNotFoundException where get would return null.
	 */
	@Override
	public User load(Integer userId) {
		User u = get(userId);
		if (u == null) {
			throw new RecordNotFoundException(userId, "User");
		}
		return u;
	}

	/**
	 * Invalid ids return false without a query.
	 */
	public boolean exists(Integer id) {
		return isValidID(id) && exists(USERS.ID.eq(id), USERS.DELETED.isFalse());
	}

	public boolean exists(String uuid) {
		return exists(USERS.UUID.eq(uuid), USERS.DELETED.isFalse());
	}

	/**
	 * Fetches at most one row, which is enough to tell existence.
	 */
	protected boolean exists(Condition... cond) {
		return !db().selectOne().from(USERS).where(cond).limit(1).fetch().isEmpty();
	}

	/**
	 * Only non-deleted rows match.
	 */
	public User getByUuid(String uuid) {
		return db().selectFrom(USERS)
				.where(USERS.UUID.eq(uuid), USERS.DELETED.isFalse())
				.fetchOneInto(User.class);
	}

	public User newUser(ReadOnlyDomain domain) {
		User user = new SafeUser();
		user.setDomain(domain.getId());
		// Bit 0x400 is always added to the domain's box ACL; for example, a domain ACL of 3 gives
		// 1027. The user is not saved here.
		user.setBoxAcl(domain.getBoxAcl() | 0x400);
		user.setLocale(domain.getLocale());
		return user;
	}

	/**
	 * Writes the column directly, without touching the modified timestamp.
	 */
	public void saveUserLocale(Integer userId, String locale) {
		db().update(USERS).set(USERS.LOCALE, locale).where(USERS.ID.eq(userId)).execute();
	}

	/**
	 * Falls back from user, to domain, to the "lang" config entry. A null user skips straight to
	 * the config, because getUserDomain(null) is null.
	 */
	public String getUserLocale(User user) {
		String lang = null;
		if (user != null) {
			lang = user.getLocale();
		}

		if (isBlank(lang)) {
			ReadOnlyDomain domain = getUserDomain(user);
			lang = domain != null ? domain.getLocale() : null;
			if (isBlank(lang)) {
				lang = config.get("lang");
			}
		}
		return lang;
	}

	/**
	 * A new salt is made on every call, so the same password yields a different hash; the salt is
	 * stored hex-encoded next to the hash.
	 */
	public void setPassword(Integer userId, char[] secret) {
		byte[] salt = AuthUtil.newSalt();
		String hashedPassword = AuthUtil.getHashedPassword(salt, secret);
		setPassword(userId, salt, hashedPassword);
		userPropertiesService.saveProperty(userId, "lastPasswordChange", DateUtil.printDateTime(DateUtil.now()));
	}

	/**
	 * Only the two password columns change; other fields and the modified time are left as they
	 * are.
	 */
	private void setPassword(Integer userId, byte[] salt, String hashedPassword) {
		db().update(USERS)
				.set(USERS.SALT, Hex.encode(salt))
				.set(USERS.PASSWORD, hashedPassword)
				.where(USERS.ID.eq(userId))
				.execute();
	}

	/**
	 * Checks against the current UserContext user; the password must not be null.
	 */
	public boolean verifyPassword(String password) {
		return AuthUtil.verifyPassword(UserContext.currentUser(), password.toCharArray());
	}

	/**
	 * Očistit citlivá data, explicitně uživatelské klíče. Poté označit jako smazané a odpojené
	 */
	@Override
	public void delete(Integer userId) {
		// The row is kept, so its id stays unique. Because ENABLED becomes false and enable()
		// skips deleted rows, the user also drops out of every white user and white admin query.
		if (isValidID(userId)) {
			db().update(USERS)
					.set(USERS.DELETED, true)
					.set(USERS.ENABLED, false)
					.set(USERS.SYNC, false)
					.set(USERS.PUBLIC_KEY, (String) null)
					.set(USERS.PRIVATE_KEY, (String) null)
					.set(USERS.SALT, (String) null)
					.set(USERS.ACCESS_CODE_SALT, (String) null)
					.where(USERS.ID.eq(userId))
					.execute();
		}
	}

	/**
	 * Celé jméno uživatele, případně uživatelské jméno
	 */
	public String makeFullName(Integer userId) {
		// An unknown or deleted id gives an empty string.
		User user = get(userId);
		if (user != null) {
			return makeFullName(user);
		} else {
			return "";
		}
	}

	/**
	 * The argument is parsed as a domain-qualified uid; if no user matches, the argument itself is
	 * returned.
	 */
	public String makeFullName(String username) {
		String userName;
		User user = getByDomainUsername(username);
		if (user != null) {
			userName = makeFullName(user);
		} else {
			userName = username;
		}
		return userName;
	}

	/**
	 * Celé jméno uživatele, případně uživatelské jméno
	 */
	@Override
	public String makeFullName(User user) {
		// Non-blank parts are joined with single spaces, for example first "X", blank middle and
		// last "Y" give "X Y"; with all three blank the username is used.
		if (user == null) {
			return "";
		}
		StringBuilder fn = new StringBuilder(100);
		String firstName = user.getFirstName();
		if (isNotBlank(firstName)) {
			fn.append(firstName);
		}
		String middleName = user.getMiddleName();
		if (isNotBlank(middleName)) {
			if (fn.length() > 0) {
				fn.append(' ');
			}
			fn.append(middleName);
		}
		String lastName = user.getLastName();
		if (isNotBlank(lastName)) {
			if (fn.length() > 0) {
				fn.append(' ');
			}
			fn.append(lastName);
		}
		if (fn.length() == 0) {
			fn.append(user.getUsername());
		}
		return fn.toString();
	}

	/**
	 * Deleted users are left untouched, so they cannot be re-enabled.
	 */
	@Override
	public void enable(Integer userId, boolean enable) {
		db().update(USERS)
				.set(USERS.ENABLED, enable)
				.where(USERS.ID.eq(userId), USERS.DELETED.isFalse())
				.execute();
	}

	/**
	 * Affects every user in every domain, deleted ones included, and resets every domain's admin
	 * count and modulus. The in-memory status and PublicInfo maps are not changed, so
	 * initWhiteAdmins must run afterwards to refresh them.
	 */
	void removeAllWhiteUsers() {
		db().update(USERS)
				.set(USERS.WHITE_USER, false)
				.set(USERS.WHITE_ADMIN, false)
				.execute();
		db().update(DOMAINS)
				.set(DOMAINS.WHITEBOX_ADMIN_COUNT, 0)
				.set(DOMAINS.WHITEBOX_MODULLUS, "")
				.execute();
	}

	/**
	 * Same rule as hasValidKeyPair, counted over non-deleted users.
	 */
	public int countUsersWithAccessCode() {
		return db().selectCount().from(USERS).where(
				USERS.DELETED.isFalse(),
				USERS.PRIVATE_KEY.isNotNull(),
				USERS.PUBLIC_KEY.isNotNull(),
				USERS.PRIVATE_KEY.ne(""),
				USERS.PUBLIC_KEY.ne("")).fetchOne(0, int.class);
	}

	// extended username

	public String[] parseDomainUID(String domainUID) {
		// The split is at the first backslash, and each part is then passed through unescape; for
		// example, "corp\bob" splits into "corp" and "bob". Without a backslash the one-element
		// array means a system-domain name.
		int domainEnd = domainUID.indexOf('\\');
		if (domainEnd == -1) {
			return new String[] { domainUID };
		}
		String domainName = unescape(domainUID.substring(0, domainEnd));
		String username = unescape(domainUID.substring(domainEnd + 1));
		return new String[] { domainName, username };
	}

	public String formatDomainUID(User user) {
		ReadOnlyDomain domain = domainService.getReadOnly(user.getDomain());
		return formatDomainUID(domain, user);
	}

	/**
	 * The counterpart of parseDomainUID. With no domain only the username is returned, which
	 * parseDomainUID then resolves in the system domain.
	 */
	public String formatDomainUID(ReadOnlyDomain domain, User user) {
		final String domainUID;
		if (domain != null) {
			domainUID = escape(domain.getName()) + '\\' + escape(user.getUsername());
		} else {
			domainUID = user.getUsername();
		}
		return domainUID;
	}

	/**
	 * A one-part uid looks in the system domain; a two-part uid looks the domain up by name.
	 */
	public User getByDomainUsername(String uid) {
		String[] parsed = parseDomainUID(uid);
		if (parsed.length == 1) {
			return getByUsername(domainService.getSystemDomainId(), parsed[0]);
		} else {
			return getByDomainUsername(parsed[0], parsed[1]);
		}
	}

	/**
	 * An unknown domain name gives null, not an exception.
	 */
	private User getByDomainUsername(String domainName, String username) {
		Domain domain = domainService.get(domainName);
		if (domain != null) {
			return getByUsername(domain.getId(), username);
		}
		return null;
	}

	/**
	 * Includes disabled users and the system user; only deleted rows are excluded.
	 */
	public List<User> list() {
		return db().selectFrom(USERS)
				.where(USERS.DELETED.isFalse())
				.fetchInto(User.class);
	}

	/**
	 * A null domain means no domain filter.
	 */
	public List<User> list(Integer domainId, String query, boolean inclDisabled) {
		return list(domainId != null ? Collections.singletonList(domainId) : null, query, inclDisabled);
	}

	public List<User> list(Collection<Integer> domains, String query, boolean inclDisabled) {
		return list(domains, query, inclDisabled, true);
	}

	public List<User> list(Collection<Integer> domains, String query, boolean inclDisabled, boolean hideSystemUser) {
		Conditions cond = Conditions.get();
		cond.add(USERS.DELETED.isFalse());

		// The explicit isNull branch is needed because in SQL a comparison with NULL is never
		// true, so users without a UUID would otherwise be hidden too.
		if (hideSystemUser) {
			// do not show "system" user
			cond.add(USERS.UUID.isNull().or(USERS.UUID.ne(SYSTEM_USER_UUID)));
		}

		if (domains != null) {
			cond.add(USERS.DOMAIN.in(domains));
		}
		// Each column is lower-cased but the query is used as given, so only a lower-case prefix
		// matches; for example "jo" matches "John". Any % or _ in the query acts as a LIKE
		// wildcard.
		if (query != null) {
			cond.addOred(
					DSL.lower(USERS.USERNAME).like(query + '%'),
					DSL.lower(USERS.MAIL).like(query + '%'),
					DSL.lower(USERS.FIRST_NAME).like(query + '%'),
					DSL.lower(USERS.LAST_NAME).like(query + '%'),
					concat(
							DSL.lower(USERS.FIRST_NAME),
							val(" "),
							DSL.lower(USERS.LAST_NAME))
							.like(query + '%'),
					DSL.lower(USERS.UUID).like(query + '%')
					);
		}
		if (!inclDisabled) {
			cond.add(USERS.ENABLED.isTrue());
		}
		return db().selectFrom(USERS).where(cond.build()).fetchInto(User.class);
	}

	/**
	 * The checks run in order: the user must exist and be enabled. Until the admin access code is
	 * set, only the admin may log in while user licenses exist. After that, the user must be an
	 * SWB admin, the admin, or safeboxes must be accessible, and the user's domain must pass
	 * checkUserDomain.
	 */
	public boolean canAuthenticate(User user) {
		if (user == null) {
			log.debug("no such user => login failed");
		} else if (isNotTrue(user.getEnabled())) {
			log.debug("user '{}' is disabled! => login for user '{}' failed!", user.getUsername(), user.getUsername());
		} else if (!adminAccessCodeSet && !isAdmin(user) && licenseService.hasUserLicenses()) {
			log.warn("user '{}' cannot login before admin access code is set!", user.getUsername());
		} else if (SwbRole.isSwbAdmin(user) || isAdmin(user) || licenseService.areSafeboxesAccessible()) {
			return checkUserDomain(user);
		} else {
			log.warn("user '{}' cannot login - not an admin and no safe boxes are accessible!", user.getUsername());
		}
		return false;
	}

	/**
	 * The user needs a valid domain id, the domain must exist, and isNotTrue(domain.getEnabled())
	 * must be false.
	 */
	private boolean checkUserDomain(User user) {
		if (isValidID(user.getDomain())) {
			ReadOnlyDomain domain = domainService.getReadOnly(user.getDomain());
			if (domain != null) {
				if (!isNotTrue(domain.getEnabled())) {
					log.debug("user '{}/{}' authentication allowed", domain.getName(), user.getUsername());
					return true;
				}
				log.debug("domain with id '{}' is disabled! => login for user '{}' failed!", user.getDomain(), user.getUsername());
			} else {
				log.warn("no user domain with id '{}' found! => login for user '{}' failed!", user.getDomain(), user.getUsername());
			}
		} else {
			log.warn("User '{}' has not valid domain id!", user.getUsername());
		}
		return false;
	}

	// access code

	public void setAccessCode(User user, String accessCode) throws AppException {

		// License check, root-box permissions from the user's box ACL, key-pair creation and the
		// change timestamp all run in one transaction.
		transaction(new ThrowingTask() {

			@Override
			public void run() throws AppException {
				// zkontroluje, že jsou volné licence
				licenseService.checkFreeUserLicense();
				// vytvoří práva k rootSafebox
				permissionService.setPerms(user, boxService.getRootSafeBox(), Permissions.get(user.getBoxAcl()));
				// uložení klíčů
				passwordManager.createUserKeyPair(new AccessCode<>(user, accessCode));

				userPropertiesService.saveProperty(user, "lastAccessCodeChange", DateUtil.printDateTime(DateUtil.now()));
			}

		});

		if (isAdmin(user)) {
			// The admin is reloaded, so the flag reflects the keys stored by createUserKeyPair
			// rather than the fields on the passed object.
			adminAccessCodeSet = hasValidKeyPair(getAdmin());
		}
	}

	/**
	 * The timestamp is saved only when the new code differs from the old one; accessCode must not
	 * be null.
	 */
	public void updateAccessCode(User user, String accessCode, String newAccessCode) throws PasswordsException {

		transaction(new Task() {

			@Override
			public void run() throws PasswordsException {
				passwordManager.changeAccessCode(user, accessCode, newAccessCode);
				if (!accessCode.equals(newAccessCode)) {
					userPropertiesService.saveProperty(user, "lastAccessCodeChange", DateUtil.printDateTime(DateUtil.now()));
				}
			}

		});
	}

	/**
	 * Nastaví nový AccessCode jako správce uživatele (admin), např. po zapomenutí vlastního.
	 */
	public void resetAccessCode(final User user, String newAccessCode) throws AppException {

		// Permissions and keys are removed before setAccessCode rebuilds them, so the user ends up
		// with root-box permissions from its ACL and a fresh key pair. setAccessCode runs its own
		// license check as part of this.
		transaction(new ThrowingTask() {

			@Override
			public void run() throws AppException {
				// smaže beztak neplatné klíče
				permissionService.deletePerms(user);
				deleteKeyPair(user);
				setAccessCode(user, newAccessCode);

				if (SwbRole.isWhiteAdmin(user)) {
					boxService.removeWhiteBoxKeys(user);
					initWhiteAdmins(user);
					// This admin's keys are removed first. If that leaves the domain short of
					// admins, all white box keys of the domain are reset as well.
					if (hasInsufficientWhiteBoxAdmins(user)) {
						boxService.resetWhiteBoxKeys(getUserDomainId(user));
						initWhiteAdmins(user);
					}
				}
			}
		});
	}

	/**
	 * The user must not be null. Both the system domain and a case-insensitive username of "admin"
	 * must match.
	 */
	public boolean isAdmin(User user) {
		return domainService.getSystemDomainId().equals(user.getDomain()) && "admin".equalsIgnoreCase(user.getUsername());
	}

	/**
	 * Null-safe; it matches only the reserved UUID.
	 */
	public boolean isSystemAdmin(User user) {
		return user != null && SYSTEM_USER_UUID.equals(user.getUuid());
	}

	public boolean isAdminAccessCodeSet() {
		return this.adminAccessCodeSet;
	}

	/**
	 * Vrátí přístupová práva uživatele
	 */
	public List<UserRightInfo> getUserRights(User user) {
		// Safebox access is read-only when domain licenses are short. Station rights need station
		// licenses together with the SWB admin role, and station-cfg additionally needs the config
		// admin role. Domain, user and cfg rights depend only on roles.
		List<UserRightInfo> rights = new ArrayList<>(10);

		if (licenseService.areSafeboxesAccessible()) {
			// plný přístup jen při dostatku licencí domén, jinak jen pro čtení
			if (licenseService.hasEnoughDomainLicenses()) {
				rights.add(new UserRightInfo("safeboxes", "*"));
			} else {
				rights.add(new UserRightInfo("safeboxes", "R"));
			}
		}

		if (this.licenseService.hasStationLicenses() && SwbRole.isSwbAdmin(user)) {
			rights.add(new UserRightInfo("passwords", "*"));
			rights.add(new UserRightInfo("downloads", "*"));
			rights.add(new UserRightInfo("stations", "*"));
			rights.add(new UserRightInfo("tickets", "*"));
			if (SwbRole.isCfgAdmin(user)) {
				rights.add(new UserRightInfo("station-cfg", "*"));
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

	/**
	 * Vytvoří admin účet
	 */
	void createAdminUser() throws AppException {
		// Created in the system domain with a null password and every admin flag set. It must be
		// saved first, so that it has an id before permissions on the root safebox are granted.
		User adminUser = new SafeUser("admin", null, null);
		adminUser.setDomain(domainService.getSystemDomainId());
		adminUser.setPassword(null);
		adminUser.setSafeboxAdmin(TRUE);
		adminUser.setSwbAdmin(TRUE);
		adminUser.setCfgAdmin(TRUE);
		adminUser.setRoleUsermgr(TRUE);
		adminUser.setBoxAcl(2047);
		save(adminUser);
		permissionService.setPerms(adminUser, boxService.getRootSafeBox(), SUPER);
	}

	/**
	 * Vytvoří 'system' účet s rezervovaným UUID
	 */
	User createSystemUser() throws AppException {
		// save throws if the reserved UUID already exists. The local variable shadows the field,
		// so the getSystemAdmin cache is only filled on its next call.
		User systemUser = new SafeUser(SYSTEM_USER_UUID, SYSTEM_USER_UUID, SYSTEM_USER_UUID);
		systemUser.setDomain(domainService.getSystemDomainId());
		systemUser.setSafeboxAdmin(FALSE);

		this.save(systemUser);

		return systemUser;
	}

}
