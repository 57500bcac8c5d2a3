/*
 * Keeps user records in the Berkeley DB store and serves them to the password manager as a
 * key-pair repository. Users are found by id or by lower-cased DN, and the current user comes from
 * the session DN, created on first access. The UI save, reset, undelete and first-user paths
 * combine record changes with password-manager calls, creating key pairs and root permissions.
 * Several of them run inside the store's transaction worker, and those paths only do key and
 * permission work when the edition check returns true. Deleting only sets a flag, so a deleted
 * user can be restored with its keys.
 */
package cz.drabevex.safe.service;

import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.passwords.core.UserKeyPair;
import cz.drabevex.passwords.core.UserKeyPairRepository;
import cz.drabevex.passwords.manager.DefaultPasswordManager;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.safe.berkleydb.TransactionAwareWorker;
import cz.drabevex.safe.model.ModelAccessor;
import cz.drabevex.safe.model.ObjectPermissions;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.safe.model.SafeBoxKey;
import cz.drabevex.safe.model.User;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserService implements UserKeyPairRepository<User> {

	public static final String SYSTEM_USER_DN = "4e0400c0-139b-11e2-892e-0800200c9a66";

	private static final Logger log = LoggerFactory.getLogger(UserService.class);

	ModelAccessor dao;

	SafeBoxService safeBoxService;

	public UserService(ModelAccessor dao, SafeBoxService safeBoxService) {
		super();
		this.dao = dao;
		this.safeBoxService = safeBoxService;
	}

	/**
	 * Returns true as soon as any user has both a private and a public key; database errors are
	 * logged and reported as false.
	 */
	public boolean isDatabaseInitialized() {
		EntityCursor<User> users = dao.userById.entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT);
		try {
			boolean init = false;
			for (User user : users) {
				init = user.getPrivateKey() != null && user.getPublicKey() != null;
				if (init) {
					break;
				}
			}
			return init;
		} catch (DatabaseException e) {
			log.warn("DB exception:", e);
			return false;
		} finally {
			users.close();
		}
	}

	/**
	 * True when any user other than the system user exists.
	 */
	public boolean isFirstUserCreated() {
		EntityCursor<User> users = dao.userById.entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT);
		try {
			boolean init = false;
			for (User user : users) {
				if (!SYSTEM_USER_DN.equals(user.getDn())) {
					init = true;
					break;
				}
			}
			return init;
		} catch (DatabaseException e) {
			log.warn("DB exception:", e);
			return false;
		} finally {
			users.close();
		}
	}

	@Override
	public User getCurrentUser() {
		String userDn = Session.getCurrent().getDn();
		if (userDn != null) {
			return getOrCreateByDn(userDn);
		} else {
			return null;
		}
	}

	public UserKeyPair<User> getKeyPair() {
		User currentUser = getCurrentUser();
		if (currentUser != null) {
			return getKeyPair(currentUser);
		} else {
			return null;
		}
	}

	@Override
	public UserKeyPair<User> getKeyPair(User user) {
		return new UserKeyPair<User>(user, user.getPublicKey(), user.getPrivateKey());
	}

	public void saveKeyPair(UserKeyPair<User> keypair) {
		keypair.getUser().setPrivateKey(keypair.getPrivateKey());
		keypair.getUser().setPublicKey(keypair.getPublicKey());
		save(keypair.getUser());
	}

	@Override
	public void deleteKeyPair(final User deleteUser) {
		dao.ds.run(new TransactionWorker() {
			@Override
			public void doWork() throws Exception {
				User user = get(deleteUser.getId());
				user.setPrivateKey(null);
				user.setPublicKey(null);
				save(user);
			}
		});
	}

	@Override
	public boolean isAutoGroupUser(User user) {
		return false;
	}

	@Deprecated
	public List<User> listAutoGroupUsers() {
		return Collections.emptyList();
	}

	public List<User> listUsers() {
		return Collections.emptyList();
	}

	public User getOrCreateByDn(String dn) {
		User u = getByDn(dn);
		if (u == null) {
			u = new User(dn);
			save(u);
		}
		return u;
	}

	public void undeleteCurrentWhenIsDeleted() {
		String dn = Session.getCurrent().getDn();
		if (dn != null && !dn.isEmpty()) {
			User user = getOrCreateByDn(dn);
			if (user != null && user.isDeleted()) {
				user.setDeleted(false);
				save(user);
			}
		}
	}

	/**
	 * Keeps at most one user with the system DN: saving that DN under a different id than the
	 * stored one throws.
	 */
	public void save(User user) {
		if (user.getDn().equals(SYSTEM_USER_DN)) {
			User existing = getByDn(SYSTEM_USER_DN);
			if (existing != null && existing.getId() != user.getId()) {
				throw new IllegalStateException("system user is only one");
			}
		}
		dao.userById.putNoReturn(dao.getCurrentTransaction(), user);
	}

	public List<User> list() {
		EntityCursor<User> users = dao.userByDn.entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT);
		List<User> result = new ArrayList<>();
		try {
			for (User user : users) {
				result.add(user);
			}
		} finally {
			users.close();
		}
		return result;
	}

	/**
	 * The session is captured before run and installed again inside the worker, so getCurrentUser
	 * in setRootPermissions sees the caller.
	 */
	public void saveUserFromUI(final User user, final String accessCode) {
		final PasswordManager<Long, Long, User> manager = SafeServiceLocator.getInstance().getPasswordManager();
		final Session session = Session.getCurrent();
		dao.ds.run(new TransactionWorker() {
			@Override
			public void doWork() throws Exception {
				boolean newUser = false;
				Session.overrideSession(session);
				// A new user with a DN already stored takes over that record's id and keys; an
				// existing user keeps its stored keys, so the form never replaces them.
				if (user.getId() == 0) {
					User u = getByDn(user.getDn());
					if (u != null) {
						user.setPrivateKey(u.getPrivateKey());
						user.setPublicKey(u.getPublicKey());
						user.setId(u.getId());
					}
				} else {
					User oldData = get(user.getId());
					user.setPrivateKey(oldData.getPrivateKey());
					user.setPublicKey(oldData.getPublicKey());

				}
				// Users that already exist and have a valid key are just saved; any other user is
				// saved and, in the enterprise edition, gets a new key pair protected by
				// accessCode.
				if (user.getId() != 0 && User.FILTER_VALID_USER_KEY.accept(user)) {
					UserService.this.save(user);
				} else {
					save(user);
					if (SafeServiceLocator.getInstance().isEnterpriseEdition()) {
						manager.createUser(user, accessCode);
					}
					newUser = true;
				}

				// Auto-group users get full root permissions; an existing user who is not
				// auto-group gets none; a new non-auto-group user gets no root change.
				if (SafeServiceLocator.getInstance().isEnterpriseEdition()) {
					if (user.isAutogroup()) {
						setRootPermissions(user, ObjectPermissions.FULL_PERMISSIONS, accessCode);
					} else if (!newUser) {
						setRootPermissions(user, ObjectPermissions.NONE, accessCode);
					}
				}
			}
		});
	}

	/**
	 * The DN is lower-cased before lookup.
	 */
	public User getByDn(String dn) {
		return dao.userByDn.get(dao.getCurrentTransaction(), dn.toLowerCase(), LockMode.DEFAULT);
	}

	public User get(long id) {
		return dao.userById.get(dao.getCurrentTransaction(), id, LockMode.DEFAULT);
	}

	/**
	 * Matches the DN exactly, without lower-casing it.
	 */
	public boolean exists(long id, String dn) {
		User user = dao.userById.get(dao.getCurrentTransaction(), id, LockMode.DEFAULT);
		if (user != null && user.getDn().equals(dn)) {
			return true;
		}
		return false;
	}

	/**
	 * Order matters: the manager is initialised with a new-user protection key, the current user
	 * is made auto-group, and the key is switched to newPassword before ACLs are set up for that
	 * user, all in one transaction.
	 */
	public void initFirstUser(final String newPassword) throws GeneralSecurityException {
		final DefaultPasswordManager<Long, Long, User> manager = SafeServiceLocator.getInstance().getPasswordManager();
		dao.ds.run(new TransactionWorker() {
			@Override
			public void doWork() throws Exception {
				manager.init(manager.getNewUserProtectionKey());
				User u = getOrCreateByDn(Session.getCurrent().getDn());
				u.setAutogroup(true);
				save(u);
				manager.changeProtectionKey(manager.getNewUserProtectionKey(), newPassword);
				SafeServiceLocator.getInstance().aclService.initFirstAutoUser(u.getId());
			}
		});
	}

	/**
	 * Compares the first and last entries of the id index, so true means at least two users are
	 * stored.
	 */
	public boolean hasMoreThanOneUser() {
		boolean result = false;
		EntityCursor<User> users = dao.userById.entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT);
		try {
			User first = users.first();
			User last = users.last();
			result = first != null && last != null && first.getId() != last.getId();
		} finally {
			users.close();
		}
		return result;
	}

	public boolean exists(String dn) {
		return dao.userByDn.contains(dn.toLowerCase());
	}

	/**
	 * Lock and transaction timeouts of zero mean no timeout for this transaction in Berkeley DB
	 * JE.
	 */
	public void resetUserAccount(final long userId, String password) throws GeneralSecurityException {
		final List<Long> restorableGroupMemberships = new ArrayList<Long>();
		dao.ds.run(new TransactionAwareWorker() {
			@Override
			public void run(Transaction tx) throws Exception {
				tx.setLockTimeout(0, TimeUnit.MICROSECONDS);
				tx.setTxnTimeout(0, TimeUnit.MICROSECONDS);
				EntityCursor<SafeBoxKey> memberships = dao.safeBoxKeyByUserId.subIndex(userId).entities(tx, CursorConfig.DEFAULT);
				// Every membership is deleted and the user's keys are cleared; the restorable
				// group ids are kept for after the transaction.
				restorableGroupMemberships.addAll(clearGroupMemberships(memberships));
				User user = get(userId);
				user.setPrivateKey(null);
				user.setPublicKey(null);
				save(user);
			}
		});
		// After the transaction commits, a new key pair is created from password and the user is
		// put back into each restorable group.
		User user = get(userId);
		DefaultPasswordManager<Long, Long, User> passwordsManager = SafeServiceLocator.getInstance().getPasswordManager();
		passwordsManager.createUser(user, password);

		for (Long groupId : restorableGroupMemberships) {
			passwordsManager.addUserToGroup(user, groupId, password);
		}

	}

	/**
	 * Consumes and closes the given cursor; each membership is deleted whether or not its group is
	 * returned.
	 */
	public List<Long> clearGroupMemberships(EntityCursor<SafeBoxKey> memberships) {
		List<Long> restorableGroupMemberships = new ArrayList<Long>();
		User currentUser = getCurrentUser();
		try {
			for (SafeBoxKey membership : memberships) {
				long groupId = membership.getSafeBoxId();
				SafeBox group = dao.safeBoxById.get(dao.getCurrentTransaction(), groupId, LockMode.DEFAULT);
				if (group.isPrivateGroup()) {
					// a private group is restorable only if the current user
					// holds a key for it too
					if (dao.safeBoxKeyById.contains(new SafeBoxKey(currentUser.getId(), groupId, null).getUserGroup())) {
						restorableGroupMemberships.add(groupId);
					}
				} else {
					// Groups that are not private are always restorable.
					restorableGroupMemberships.add(groupId);
				}
				memberships.delete();
			}
		} finally {
			memberships.close();
		}
		return restorableGroupMemberships;
	}

	/**
	 * Does nothing for an unknown DN; a key pair is created only in the enterprise edition and
	 * only when the user has none.
	 */
	public void unDelete(String dn, boolean autoGroup, String accessCode) throws SecurityException, GeneralSecurityException {
		User user = getByDn(dn);
		if (user != null) {
			boolean wasAutoGroup = user.isAutogroup();
			user.setAutogroup(autoGroup);
			user.setDeleted(false);
			save(user);
			if (SafeServiceLocator.getInstance().isEnterpriseEdition()) {
				PasswordManager<Long, Long, User> manager = SafeServiceLocator.getInstance().getPasswordManager();
				if (user.getPrivateKey() == null) {
					manager.createUser(user, accessCode);
				}
			}

			// Full root permissions are granted only when the user turns auto-group now, not when
			// it already was.
			if (!wasAutoGroup && autoGroup) {
				setRootPermissions(user, ObjectPermissions.FULL_PERMISSIONS, accessCode);
			}
		}
	}

	/**
	 * Long.MAX_VALUE is the object id this method passes as the root, and the permissions are set
	 * on behalf of the current session user.
	 */
	protected void setRootPermissions(User user, long permissions, String accessCode) throws SecurityException, GeneralSecurityException {
		ACLService aclService = SafeServiceLocator.getInstance().getAclService();
		aclService.setPermissions(user.getId(), Long.MAX_VALUE, getCurrentUser().getId(), accessCode, new ObjectPermissions(permissions), false);
	}

	/**
	 * Only marks the user deleted; the record and its keys stay stored.
	 */
	public void delete(long id) {
		User u = get(id);
		u.setDeleted(true);
		save(u);
	}

}
