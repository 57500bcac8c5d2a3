package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.ex.InvalidSafeBoxKeyException;
import cz.drabevex.passwords.manager.DecryptedBoxKey;
import cz.drabevex.passwords.manager.DecryptedUserKeyPair;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.api.PasswordEntropyService;
import cz.drabevex.securewinbox.beans.SafePasswordSearchResult;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Password;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.UserUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.util.Series;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * AJAX resource for searching accounts with given password in a safe.
 */
@Component
@Scope("prototype")
public class SafePasswordSearchReportResource extends AbstractSafePasswordsReportResource {

	@Resource
	private PasswordManager<Integer, Integer, User> passwordManager;

	@Resource
	private PasswordEntropyService entropyService;

	@Get
	public Representation passwordAccountsIds() {
		// An empty or missing password skips the search, but the last page is still saved and a
		// JSON result returned.
		String passwd = ResourceUtil.stringAttr(getRequest(), "passwd", null);

		if (StringUtils.isNotEmpty(passwd)) {
			final Series<?> params = ResourceUtil.parseParams(getReference());
			final boolean previous = ResourceUtil.boolParam(params, "previous", false);
			final boolean deleted = ResourceUtil.boolParam(params, "deleted", false);
			final AccessCode<User> accessCode = getRequestAccessCode();
			AtomicInteger inaccessiblePasswords = new AtomicInteger();

			putResult("result", reportResults(passwd, accessCode, previous, deleted, inaccessiblePasswords));

			if (inaccessiblePasswords.intValue() > 0) {
				messages.addWarning(Localized.msg("m:password.search.report.inaccessiblePasswords", inaccessiblePasswords.intValue()));
			}

			// estimate password entropy
			putResult(
				"passwdEntropy",
				entropyService
					.estimate(passwd, new Locale(userService.getUserLocale(currentUser())))
					.getEntropy()
			);

			// clear password from memory
			passwd = null;
			System.gc();
		}

		userPropertiesService.saveLastPage(getRequest(), "safe-reports.page#password-search-report/");

		return jsonResult();
	}

	private List<SafePasswordSearchResult> reportResults(final String passwd, final AccessCode<User> accessCode, final boolean showPrevious, final boolean showDeleted, AtomicInteger inaccessiblePasswords) {
		// get accessible root safebox
		final Box rootBox = boxService.getRootSafeBox();

		// get accessible boxes
		final User cu = accessCode.getUser();
		final List<Box> boxes = boxService.listAllByUser(cu, rootBox, cu, false, showDeleted);

		// decrypted box keys cached per thread
		ConcurrentHashMap<Long, DecryptedBoxKey<Integer, User>> cachedBoxKeys = new ConcurrentHashMap<>();

		try (DecryptedUserKeyPair<User> decryptedUserKeyPair = passwordManager.decryptUserKeyPair(accessCode)) {
			if (showPrevious) {
				final List<SafePasswordSearchResult> retList = new ArrayList<SafePasswordSearchResult>();

				// retList is a plain ArrayList filled from forEach, so that stage must not run in
				// parallel.
				accountService
					.listSafeAccounts(boxes, showDeleted)
					.parallelStream()
					.map(account -> new AccountWithMultiplePasswds(account))
					.peek(accountWithMultiplePasswds -> loadPasswds(accountWithMultiplePasswds, decryptedUserKeyPair, cachedBoxKeys, inaccessiblePasswords))
					.filter(accountWithMultiplePasswds -> accountWithMultiplePasswds.contains(passwd))
					.sequential()
					.forEach(accountWithMultiplePasswds -> processResult(accountWithMultiplePasswds, passwd, cu, retList));

				return retList;
			} else {
				return
					accountService
						.listSafeAccounts(boxes, showDeleted)
						.parallelStream()
						.map(account -> new AccountWithPasswd(account))
						.peek(accountWithPasswd -> loadPasswd(accountWithPasswd, decryptedUserKeyPair, cachedBoxKeys, inaccessiblePasswords))
						.filter(accountWithPasswd -> passwd.equals(accountWithPasswd.password))
						.sequential()
						.map(accountWithPasswd -> processResult(accountWithPasswd, cu))
						.collect(Collectors.toList());
			}
		} finally {
			// Runs after the stream has finished or failed, so every key still cached by any
			// thread is released exactly once.
			cachedBoxKeys.values().stream().forEach(boxKey -> boxKey.doClose());
		}
	}

	private void loadPasswd(AccountWithPasswd accountWithPasswd, DecryptedUserKeyPair<User> decryptedKeyPair, ConcurrentHashMap<Long, DecryptedBoxKey<Integer, User>> cachedBoxKeys, AtomicInteger inaccessiblePasswords) {
		SafeAccount safeAccount = accountWithPasswd.safeAccount;
		Password passwordRecord = accountService.getPasswordRecord(accountService.getLastPasswordId(safeAccount.getId()));

		// An account with no password record keeps a null password and is filtered out.
		if (passwordRecord != null) {
			try (DecryptedBoxKey<Integer, User> boxKey = getCachedBoxKey(cachedBoxKeys, safeAccount.getParentId(), decryptedKeyPair)) {
				accountWithPasswd.password = passwordManager.getDecryptedPassword(safeAccount.getId(), passwordRecord.getId(), boxKey);
			} catch (InvalidSafeBoxKeyException e) {
				inaccessiblePasswords.incrementAndGet();
			}
		}
	}

	private void loadPasswds(AccountWithMultiplePasswds accountWithMultiplePasswds, DecryptedUserKeyPair<User> decryptedKeyPair, ConcurrentHashMap<Long, DecryptedBoxKey<Integer, User>> cachedBoxKeys, AtomicInteger inaccessiblePasswords) {
		SafeAccount safeAccount = accountWithMultiplePasswds.safeAccount;
		List<Password> passwordRecords = accountService.listPasswords(safeAccount.getId());

		// A null or empty list leaves passwords null, so contains returns false.
		if (passwordRecords != null && !passwordRecords.isEmpty()) {
			accountWithMultiplePasswds.passwords = passwordRecords;
			try (DecryptedBoxKey<Integer, User> boxKey = getCachedBoxKey(cachedBoxKeys, safeAccount.getParentId(), decryptedKeyPair)) {
				accountWithMultiplePasswds.passwords.forEach(pr -> pr.setPassword(passwordManager.getDecryptedPassword(safeAccount.getId(), pr.getId(), boxKey)));
			} catch (InvalidSafeBoxKeyException e) {
				inaccessiblePasswords.incrementAndGet();
			}
		}
	}

	/**
	 * Returns cached box key for current thread or creates new cached box key,
	 * overwrites cached key if previous key was for a different box.
	 * @param cachedBoxKeys cache map
	 * @param boxId box to load key for
	 * @param decryptedKeyPair decrypted user key pair
	 * @return loaded/cached box key
	 */
	private DecryptedBoxKey<Integer, User> getCachedBoxKey(ConcurrentHashMap<Long, DecryptedBoxKey<Integer, User>> cachedBoxKeys, Integer boxId, DecryptedUserKeyPair<User> decryptedKeyPair) {
		// Keyed by worker thread id, so each thread only reads and replaces its own entry and
		// threads never race on one key. Each thread holds at most one open box key at a time.
		Long threadId = Thread.currentThread().getId();
		DecryptedBoxKey<Integer, User> boxKey = cachedBoxKeys.get(threadId);
		if (boxKey != null) {
			// Reused only while consecutive accounts on this thread share a box. Any other box
			// closes this key and loads a new one.
			if (boxKey.getSafebox().equals(boxId)) {
				return boxKey;
			} else {
				boxKey.doClose();
				boxKey = null;
				cachedBoxKeys.remove(threadId);
			}
		}

		// Auto close is off because callers wrap the key in try-with-resources while it stays
		// cached for later accounts of the same box. Cached keys are released only with doClose,
		// either here when a thread moves to another box or in the finally block of reportResults.
		boxKey = passwordManager.loadBoxKey(boxId, decryptedKeyPair);
		boxKey.setAutoClose(false);
		cachedBoxKeys.put(threadId, boxKey);
		return boxKey;
	}

	/**
	 * Creates new result records and sets user as currently accessing this account/box for current password.
	 * @param accountWithPasswd input account with password
	 * @param cu current user
	 * @return search result record
	 */
	private SafePasswordSearchResult processResult(AccountWithPasswd accountWithPasswd, User cu) {
		SafeAccount safeAccount = accountWithPasswd.safeAccount;

		// set access to current box and account only for current password
		boxMetaService.setAccess(safeAccount, cu);

		return newReportRecord(safeAccount, lastChangeDate(safeAccount), cu);
	}

	/**
	 * Creates new result record and logs result.
	 * @param safeAccount safe account to add to results
	 * @param dateFrom date from which the password was valid
	 * @param cu current user
	 * @return search result record
	 */
	private SafePasswordSearchResult newReportRecord(SafeAccount safeAccount, Date dateFrom, User cu) {
		Box parent = boxService.get(safeAccount.getParentId());
		final String domain = getBoxDomainName(currentUser(), parent);
		final String owner = getBoxOwner(currentUser(), parent);

		auditService.audit(AuditEventSafe.SEARCH_PASSWORD, parent, safeAccount);

		// A box directly inside a deleted box is reported as deleted, taking the grandparent's
		// deleting user and modification time. Only one level up is checked.
		if (!boxService.isRootBoxId(parent.getParentId())) {
			Box grandParent = boxService.get(parent.getParentId());

			if (grandParent.getDeleted()) {
				parent.setDeleted(true);

				parent.setDeletedByUserId(grandParent.getDeletedByUserId());
				parent.setModified(grandParent.getModified());
			}
		}

		return new SafePasswordSearchResult(safeAccount, domain, owner, safeAccount.getTemplate(), parent, dateFrom);
	}

	/**
	 * Finds password match in an account with multiple passwords.
	 * Each occurrence of the searched password gets its own result record, valid until the next password change.
	 * @param accountWithMultiplePasswds input account with multiple passwords
	 * @param searchPasswd searched password
	 * @param cu current user
	 * @param retList list of results
	 */
	private void processResult(AccountWithMultiplePasswds accountWithMultiplePasswds, String searchPasswd, User cu, List<SafePasswordSearchResult> retList) {
		SafeAccount safeAccount = accountWithMultiplePasswds.safeAccount;
		SafePasswordSearchResult retRecord = null;

		// Relies on the passwords being in creation order. A match lasts until the next password's
		// creation date. For example, A at t1, B at t2, A at t3 searched for A gives two records,
		// t1 to t2 and t3 with no end date.
		Iterator<Password> iterator = accountWithMultiplePasswds.passwords.iterator();
		while (iterator.hasNext()) {
			Password passwd = iterator.next();
			if (retRecord != null) {
				retRecord.setDateTo(passwd.getCreated());
			}

			if (searchPasswd.equals(passwd.getPassword())) {
				retRecord = newReportRecord(safeAccount, passwd.getCreated(), cu);
				retList.add(retRecord);
				// Only the account's current (last) password grants access, as in the single
				// password variant.
				if (!iterator.hasNext()) {
					// set access to current box and account only for current password
					boxMetaService.setAccess(safeAccount, cu);
				}
			} else {
				// Clears the record so only a match directly followed by another password gets
				// that password's date as its end date.
				retRecord = null;
			}
		}
	}


	/**
	 * Returns date of last password change for a given account.
	 *
	 * @param account
	 *            safe account
	 * @return creation date of the account's last password
	 */
	private Date lastChangeDate(final SafeAccount account) {
		// Reached only for accounts that matched, which needed an existing last password record,
		// so password is not null here.
		final Password password = accountService.getPasswordRecord(accountService.getLastPasswordId(account.getId()));

		return password.getCreated();
	}

	/**
	 * Returns name of the owner of a given box.
	 *
	 * @param currentUser
	 *            current user
	 * @param box
	 *            box to get the owner of
	 * @return owner's name if the box is private and owned by another user, empty string otherwise
	 */
	private String getBoxOwner(final User currentUser, final Box box) {
		// The owner's name is shown only for private boxes owned by someone else.
		if (ValueUtil.isTrue(box.getPrivateBox()) && ValueUtil.isNotEqual(box.getOwnerUserId(), currentUser.getId())) {
			User ownerUser = boxService.getOwner(box);

			if (ownerUser != null) {
				return userService.makeFullName(ownerUser, UserUtil.FullNameVariant.REDUCED);
			}
		}

		return "";
	}

	/**
	 * Temporary class based on {@link SafeAccount} with password
	 */
	private static class AccountWithPasswd {
		final SafeAccount safeAccount;
		String password;

		AccountWithPasswd(SafeAccount safeAccount) {
			this.safeAccount = safeAccount;
		}

		AccountWithPasswd(SafeAccount safeAccount, String password) {
			this(safeAccount);
			this.password = password;
		}
	}

	/**
	 * Temporary class based on {@link SafeAccount} with multiple passwords
	 */
	private static class AccountWithMultiplePasswds {
		final SafeAccount safeAccount;
		List<Password> passwords;

		AccountWithMultiplePasswds(SafeAccount safeAccount) {
			this.safeAccount = safeAccount;
		}

		boolean contains(String comparePasswd) {
			if (passwords != null) {
				for (Password p: passwords) {
					if (comparePasswd.equals(p.getPassword())) {
						return true;
					}
				}
			}
			return false;
		}
	}

}
