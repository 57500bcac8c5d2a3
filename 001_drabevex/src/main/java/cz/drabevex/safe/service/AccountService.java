/*
 * Manages accounts in the Berkeley DB entity store through the dao's primary and secondary
 * indexes, and keeps the Lucene index in step through IndexService. Deletion is a flag: delete,
 * unDelete and canIndex decide whether an account appears in search, while destroy and
 * destroyAllDeleted remove records for good. Password history is a set of Password records per
 * account. preparePasswordChange adds an empty record owned by the session's user, and its id is
 * then handed to the password manager's changePassword. Operations with several steps run inside
 * dao.ds.run, so their reads and writes share one transaction.
 */
package cz.drabevex.safe.service;

import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import cz.drabevex.libs.crypto.PasswordGenerator;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.passwords.core.PasswordRepository;
import cz.drabevex.passwords.manager.DefaultPasswordManager;
import cz.drabevex.safe.berkleydb.CollectionMakerEntityProcessor;
import cz.drabevex.safe.berkleydb.DBUtils;
import cz.drabevex.safe.berkleydb.DataAccessException;
import cz.drabevex.safe.berkleydb.EntityFilter;
import cz.drabevex.safe.berkleydb.EntityProcessor;
import cz.drabevex.safe.berkleydb.TransactionAwareWorker;
import cz.drabevex.safe.model.Account;
import cz.drabevex.safe.model.ModelAccessor;
import cz.drabevex.safe.model.Password;
import cz.drabevex.safe.model.Tag;
import cz.drabevex.safe.model.User;
import cz.drabevex.securewinbox.server.SecureWinboxServiceLocator;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.lucene.index.CorruptIndexException;

/**
 * Main service for {@link Account} operations.
 * 
 */
public class AccountService implements PasswordRepository<Long> {

	/**
	 * Source of every entity index used here and of ds, the runner that gives multi-step methods
	 * their transaction.
	 */
	ModelAccessor dao;
	TagService tagService;
	IndexService indexService;
	SafeBoxService safeBoxService;

	public AccountService(ModelAccessor dao, TagService tagService, IndexService indexService,
			SafeBoxService safeBoxService) {
		super();
		this.dao = dao;
		this.tagService = tagService;
		this.indexService = indexService;
		this.safeBoxService = safeBoxService;
	}

	/**
	 * Walks every stored account, deleted ones included, and indexes only those canIndex accepts.
	 * With update=false, no document already holding the same "a-" id is removed first. The Lucene
	 * checked exceptions are wrapped in the unchecked DataAccessException, because the overriding
	 * process method declares no checked exceptions.
	 */
	public void reindexAccounts() throws IOException {
		DBUtils.each(dao.accountById.entities(), new EntityProcessor<Account>() {
			@Override
			public boolean process(Account account) {
				try {
					if (canIndex(account)) {
						indexService.indexAccount(account, false, tagService.readByIds(account.getTags()));
					}
					return true;
				} catch (CorruptIndexException e) {
					throw new DataAccessException(e);
				} catch (IOException e) {
					throw new DataAccessException(e);
				}
			}
		});
	}

	@Override
	public String getPassword(Long target) {
		Password password = dao.passwordById.get(dao.getCurrentTransaction(), target, LockMode.DEFAULT);
		return password.getPassword();
	}

	/**
	 * Adds a history record with an empty password, owned by the user whose DN the current session
	 * carries and stamped with the current time. It returns the id the record holds after the put,
	 * which generatePassword and changePassword pass on to the password manager.
	 */
	public long preparePasswordChange(long accountId) {
		User user = SafeServiceLocator.getInstance().getUserService().getByDn(Session.getCurrent().getDn());

		Password password = new Password(accountId, user.getId(), "", new Date());
		dao.passwordById.putNoReturn(dao.getCurrentTransaction(), password);

		return password.getId();
	}

	/**
	 * Returns the largest key in the account's history sub-index. SortedMap.lastKey throws
	 * NoSuchElementException when the account has no password records.
	 */
	public long getLastPasswordId(long accountId) {
		return dao.passwordByAccountId.subIndex(accountId).sortedMap().lastKey();
	}

	@Override
	public void savePassword(Long target, String password) {
		Password p = dao.passwordById.get(dao.getCurrentTransaction(), target, LockMode.DEFAULT);
		p.setPassword(password);
		dao.passwordById.putNoReturn(dao.getCurrentTransaction(), p);
	}

	public void save(Account account) throws CorruptIndexException, IOException {
		// An id of 0 marks an account that was never stored. For example, a new account gives
		// newAccount=true and update=false, so the index only adds a document, while a stored
		// account gets its old document replaced.
		boolean newAccount = account.getId() == 0;

		dao.accountById.putNoReturn(dao.getCurrentTransaction(), account);

		List<Tag> tags = tagService.readByIds(account.getTags());

		if (canIndex(account)) {
			indexService.indexAccount(account, !newAccount, tags);
		}
	}

	/**
	 * Returns false when the account or its parent safe box is flagged deleted. The parent box
	 * must exist, because its isDeleted is called directly.
	 */
	protected boolean canIndex(Account account) {
		if (account.isDeleted() || safeBoxService.get(account.getParentBox()).isDeleted()) {
			return false;
		}

		return true;
	}

	/**
	 * Sets the flag inside one transaction. save() then skips re-indexing because canIndex is
	 * false, and the document is removed explicitly. An unknown id does nothing.
	 */
	public void delete(final long id) {
		dao.ds.run(new TransactionWorker() {
			@Override
			public void doWork() throws Exception {
				Account account = get(id);
				if (account != null) {
					account.setDeleted(true);
					save(account);
					indexService.removeAccountFromIndex(id);
				}
			}
		});
	}

	/**
	 * The secondary key has the form "<groupId>-<name>", so group 7 with the name "mail" is looked
	 * up as "7-mail".
	 */
	public boolean exists(long parentGroupId, String name) {
		return dao.accountByParentGroupNameIndex.contains(parentGroupId + "-" + name);
	}

	public Account get(long id) {
		return dao.accountById.get(dao.getCurrentTransaction(), id, LockMode.DEFAULT);
	}

	/**
	 * Keeps only accounts not flagged deleted.
	 */
	public List<Account> listByGroup(long id) {
		EntityCursor<Account> cursor = dao.accountsByParentGroupId.subIndex(id).entities(dao.getCurrentTransaction(),
				CursorConfig.DEFAULT);
		List<Account> accounts = new ArrayList<Account>();
		DBUtils.each(cursor, new CollectionMakerEntityProcessor(accounts, new EntityFilter<Account>() {
			@Override
			public boolean accept(Account entity) {
				return !entity.isDeleted();
			}
		}));

		// A Collator for the current locale orders the names by that language's rules instead of
		// by raw character codes.
		final Collator col = Collator.getInstance(SecureWinboxServiceLocator.getInstance().getLocaleProvider()
				.getCurrentLocale());
		Collections.sort(accounts, new Comparator<Account>() {
			@Override
			public int compare(Account o1, Account o2) {
				return col.compare(o1.getName(), o2.getName());
			}
		});

		return accounts;
	}

	/**
	 * Clears the flag in the worker's transaction and adds the document again with update=false,
	 * because delete removed the earlier one.
	 */
	public void unDelete(final long accountId) {
		dao.ds.run(new TransactionAwareWorker() {
			@Override
			public void run(Transaction tx) throws Exception {
				Account account = dao.accountById.get(tx, accountId, LockMode.DEFAULT);
				account.setDeleted(false);
				dao.accountById.putNoReturn(tx, account);
				indexService.indexAccount(account, false, tagService.readByIds(account.getTags()));
			}
		});
	}

	/**
	 * Collects the whole history of the account, then sorts it. The cursor is closed in finally
	 * even when iteration or sorting throws.
	 */
	public List<Password> listPasswordChanges(long accountId) {
		EntityCursor<Password> historyCursor = dao.passwordByAccountId.subIndex(accountId).entities(
				dao.getCurrentTransaction(), CursorConfig.DEFAULT);
		List<Password> result = new ArrayList<Password>();
		try {
			for (Password password : historyCursor) {
				result.add(password);
			}
			// newest first
			Collections.sort(result, new Comparator<Password>() {
				@Override
				public int compare(Password o1, Password o2) {
					// Multiplying by -1 reverses the date order, so the latest change comes first.
					return o1.getCreated().compareTo(o2.getCreated()) * -1;
				}
			});
			return result;
		} finally {
			historyCursor.close();
		}
	}

	/**
	 * Scans every account record. Deleted accounts are found only by the flag, since no index
	 * covers it.
	 */
	public List<Account> listDeletedAccounts() {
		EntityCursor<Account> data = dao.accountById.entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT);
		List<Account> deleted = new ArrayList<Account>();
		try {
			for (Account account : data) {
				if (account.isDeleted()) {
					deleted.add(account);
				}
			}
			return deleted;
		} finally {
			data.close();
		}
	}

	/**
	 * True when at least one account record exists, deleted ones included.
	 */
	public boolean exists() {
		EntityCursor<Account> accounts = dao.accountById.entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT);
		try {
			return accounts.first() != null;
		} finally {
			accounts.close();
		}
	}

	public Account getByGroupAndName(long group, String name) {
		return dao.accountByParentGroupNameIndex.get(group + "-" + name);
	}

	public String generatePassword(final long id, final String password) {
		// A one-element array carries the generated value out of the anonymous worker, whose
		// captured locals must be final.
		final String[] result = new String[1];
		dao.ds.run(new TransactionWorker() {

			@Override
			public void doWork() throws Exception {
				Account account = get(id);
				long newPwdId = preparePasswordChange(account.getId());
				// The account's own pattern wins, and the parent box's pattern is used only when
				// the account's is null.
				String pattern = account.getPasswordPattern();
				if (pattern == null) {
					pattern = SafeServiceLocator.getInstance().getSafeBoxService().getPasswordPattern(
							account.getParentBox());
				}
				result[0] = PasswordGenerator.getRandomPassword(pattern);
				// The caller's password argument goes in the same position as accessCode does in
				// changePassword. The generated plaintext is returned to the caller.
				SafeServiceLocator.getInstance().getPasswordManager().changePassword(newPwdId, result[0], password);
			}
		});
		return result[0];
	}

	/**
	 * Same flow as generatePassword, but it stores the value the caller gives instead of a
	 * generated one.
	 */
	public void changePassword(final long id, final String newPassword, final String accessCode) {
		dao.ds.run(new TransactionWorker() {

			@Override
			public void doWork() throws Exception {
				Account account = get(id);
				long newPwdId = preparePasswordChange(account.getId());
				SafeServiceLocator.getInstance().getPasswordManager().changePassword(newPwdId, newPassword, accessCode);
			}
		});
	}

	/**
	 * Removes the record by primary key, passes no transaction and does not touch the search
	 * index.
	 */
	public void destroy(long id) {
		dao.accountById.delete(id);
	}

	/**
	 * Deletes every flagged account through the cursor, inside one transaction.
	 */
	public void destroyAllDeleted() {
		dao.ds.run(new TransactionAwareWorker() {

			@Override
			public void run(Transaction tx) throws Exception {
				EntityCursor<Account> accounts = dao.accountById.entities(tx, CursorConfig.DEFAULT);
				try {
					for (Account account : accounts) {
						if (account.isDeleted()) {
							accounts.delete();
						}
					}
				} finally {
					accounts.close();
				}
			}
		});
	}

	/**
	 * Returns at once when the account is already in the target box. Otherwise every history
	 * record is decrypted with accessKey before setParentBox is called, and each one is stored
	 * again under its own id only after the move has been saved.
	 */
	public void moveAccount(final long accountId, final long safeBoxId, final String accessKey) {
		dao.ds.run(new TransactionAwareWorker() {

			@Override
			public void run(Transaction tx) throws Exception {
				final DefaultPasswordManager<Long, Long, User> passwordManager = SafeServiceLocator.getInstance()
						.getPasswordManager();
				Account account = get(accountId);
				if (account.getParentBox() == safeBoxId) {
					return;
				}

				final List<Password> passwords = new ArrayList<Password>();

				DBUtils.each(dao.passwordByAccountId.subIndex(account.getId()).entities(tx, CursorConfig.DEFAULT),
						new EntityProcessor<Password>() {
							@Override
							public boolean process(Password entity) {
								try {
									entity.setPassword(passwordManager.getDecryptedPassword(entity.getId(), accessKey));
									passwords.add(entity);
									return true;
								} catch (GeneralSecurityException e) {
									// GeneralSecurityException is checked and process cannot
									// declare it, so it is wrapped and propagates out of the
									// worker.
									throw new SecurityException(e);
								}
							}
						});
				account.setParentBox(safeBoxId);
				save(account);
				for (Password password : passwords) {
					passwordManager.changePassword(password.getId(), password.getPassword(), accessKey);
				}
			}
		});
	}
}
