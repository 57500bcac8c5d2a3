/*
 * Manages password-safe accounts. Each account is a BOXES row joined one-to-one with an ACCOUNTS
 * row, and its password history lives in PASSWORDS rows keyed by the account's box id. Writes run
 * as transaction tasks. Nested calls such as createAccount → save → changePassword run inside the
 * outer task, so they commit or roll back together. Each save or restore also rewrites tags
 * through tagService and the search entry through indexService, which keeps both in step with the
 * tables. Encrypting and decrypting goes through passwordManager with a DecryptedBoxKey that is
 * opened from an AccessCode and closed by try-with-resources. The PasswordRepository methods read
 * and write the PASSWORDS table.
 */
package cz.drabevex.securewinbox.services;

import static cz.drabevex.securewinbox.db.QueryUtilsKt.hasAnyPerm;
import static cz.drabevex.securewinbox.db.schema.Tables.*;
import static org.jooq.impl.DSL.selectOne;

import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.PasswordRepository;
import cz.drabevex.passwords.core.ex.PasswordsException;
import cz.drabevex.passwords.manager.DecryptedBoxKey;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.DbUtils;
import cz.drabevex.securewinbox.db.DbUtils.Conditions;
import cz.drabevex.securewinbox.db.Transaction.Task;
import cz.drabevex.securewinbox.db.Transaction.ThrowingTask;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.Boxes;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Password;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.records.AccountsRecord;
import cz.drabevex.securewinbox.db.schema.tables.records.PasswordsRecord;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.DuplicateAccountException;
import cz.drabevex.securewinbox.ex.LicenseException;
import cz.drabevex.securewinbox.ex.RecordNotFoundException;
import cz.drabevex.securewinbox.ex.ResourceNotAvailableException;
import cz.drabevex.securewinbox.utils.DateUtil;
import cz.drabevex.securewinbox.utils.SafeUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.jooq.Configuration;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.ResultQuery;

public class AccountService extends ServiceBase implements PasswordRepository<Integer> {

	@Resource
	private LocaleProvider localeProvider;
	@Resource
	protected TagService tagService;
	@Resource
	protected IndexService indexService;
	@Resource
	protected BoxService boxService;
	@Resource
	protected UserService userService;
	@Resource
	protected PasswordManager<Integer, Integer, User> passwordManager;
	@Resource
	protected PermissionService permissionService;
	@Resource
	protected BoxMetaService boxMetaService;

	public AccountService(Configuration configuration) {
		super(configuration);
	}

	/**
	 * Indexes only accounts whose own box, parent box and grandparent box all exist and are not
	 * deleted. Because the joins are inner joins, an account without a grandparent row is skipped.
	 * Each entry is indexed with clean=false.
	 */
	public void reindexAccounts() {
		Boxes acc = BOXES.as("acc");
		Boxes sb = BOXES.as("sb");
		Boxes sg = BOXES.as("sg");
		// 20 is only the starting capacity; the list grows to hold every field of both tables.
		Collection<Field<?>> fields = new ArrayList<>(20);
		Collections.addAll(fields, acc.fields());
		Collections.addAll(fields, ACCOUNTS.fields());
		ResultQuery<Record> query = db().select(fields)
		.from(acc)
		.join(ACCOUNTS)
		.on(acc.ID.eq(ACCOUNTS.ID))
		.join(sb)
		.on(acc.PARENT_ID.eq(sb.ID))
		.join(sg)
		.on(sb.PARENT_ID.eq(sg.ID))
		.where(acc.DELETED.eq(false)
		.and(sb.DELETED.eq(false))
		.and(sg.DELETED.eq(false)));
		DbUtils.forEach(query, account -> index(account, false), SafeAccount.class);
	}
	
	/**
	 * Tag names are read fresh from tagService for each call. doSave passes clean=true for
	 * existing accounts, while reindexing and restoring pass false.
	 */
	void index(SafeAccount account, boolean clean) {
		indexService.indexAccount(account, clean, tagService.readBoxTagNames(account.getId()));
	}
	
	/**
	 * Returns the PASSWORDS column exactly as stored, or null when no row has this id.
	 */
	@Override
	public String getPassword(Integer passwordId) {
		Password password = getPasswordRecord(passwordId);
		return (password != null ? password.getPassword() : null);
	}

	public Password getPasswordRecord(Integer passwordId) {
		return db().selectFrom(PASSWORDS)
		.where(PASSWORDS.ID.eq(passwordId))
		.fetchOneInto(Password.class);
	}
	
	public Integer savePasswordRecord(Password pass) {
		PasswordsRecord password = db().newRecord(PASSWORDS);
		password.from(pass);
		password.store();
		return password.getId();
	}
	
	@Override
	public Integer getLastPasswordId(Integer accountId) {
		// Picks the newest row by CREATED, or returns null when the account has no password rows.
		// Rows with equal CREATED values have no tie-break here.
		return db().select(PASSWORDS.ID)
		.from(PASSWORDS)
		.where(PASSWORDS.BOX_ID.eq(accountId))
		.orderBy(PASSWORDS.CREATED.desc())
		.limit(1)
		.fetchOneInto(Integer.class);
	}
	
	@Override
	public Integer savePassword(Integer accountId, String password) {
		// Needs UserContext to hold a user, because that user's username is stored on the new row.
		User user = UserContext.currentUser();
		PasswordsRecord passwordRec = db().newRecord(PASSWORDS);
		passwordRec.setPassword("");
		passwordRec.setBoxId(accountId);
		passwordRec.setCreated(DateUtil.timestamp());
		passwordRec.setUsername(user.getUsername());
		passwordRec.setPassword(password);
		// insert() fills in the generated key, which getId then returns.
		passwordRec.insert();
		return passwordRec.getId();
	}
	
	/**
	 * The existing comment holds because save is what gives a new account its id.
	 */
	public void createAccount(final SafeAccount account, final String newPassword, final AccessCode<User> accessCode) throws AppException {
		// changePassword reads account.getId(), so it must run after save. Both join this
		// transaction, so they commit or roll back together.
		transaction(new ThrowingTask() {
			
			@Override
			public void run() throws AppException {
				save(account);
				changePassword(account.getId(), newPassword, accessCode);
			}
		});
	}
	
	public void save(final SafeAccount account) throws AppException {
		transaction(new ThrowingTask() {
			
			@Override
			public void run() throws AppException {
				doSave(account);
			}
		});
	}

	/**
	 * The duplicate check runs before anything is written, so a clash leaves the tables untouched.
	 * The newAccount flag must be taken before boxService.save. After that save, account.getId()
	 * supplies the id for the ACCOUNTS row and the tags.
	 */
	protected void doSave(final SafeAccount account) throws AppValidationException, LicenseException {
		checkDuplicateName(account);
		boolean newAccount = ValueUtil.isZero(account.getId());
		boxService.save(account);
		AccountsRecord accRec;
		if (newAccount) {
			accRec = db().newRecord(ACCOUNTS);
		} else {
			accRec = db().selectFrom(ACCOUNTS).where(ACCOUNTS.ID.eq(account.getId())).fetchOne();
		}
		accRec.from(account);
		accRec.store();
		tagService.saveBoxTags(account.getId(), account.getTags());
		// An account is indexed only if it and its parent box are live. An update (clean=true)
		// replaces the account's old index entry.
		if (canIndex(account)) {
			index(account, !newAccount);
		}
	}
	
	protected boolean canIndex(SafeAccount account) {
		return !account.getDeleted() && !boxService.isDeleted(account.getParentId());
	}

	/**
	 * This is a soft delete: BOXES.DELETED becomes true and the ACCOUNTS and PASSWORDS rows stay,
	 * so unDelete can restore the account. destroy is the method that removes it through
	 * boxService.
	 */
	public void delete(final Integer accountId) {
		transaction(new Task() {
			
			@Override
			public void run() {
				db().update(BOXES)
				.set(BOXES.DELETED, true)
				.where(BOXES.ID.eq(accountId))
				.execute();
				indexService.removeAccountFromIndex(accountId);
			}
		});
	}

	/**
	 * Counts any box with this parent and name, including deleted boxes and boxes without an
	 * ACCOUNTS row. hasDuplicateName is stricter than this.
	 */
	public boolean exists(Integer parentId, String name) {
		return db().fetchCount(selectOne()
		.from(BOXES)
		.where(BOXES.PARENT_ID.eq(parentId).and(BOXES.NAME.eq(name)))) > 0;
	}

	/**
	 * onKey() joins BOXES and ACCOUNTS on their foreign key. The result is null when no row
	 * matches, and deleted accounts are returned as well.
	 */
	public SafeAccount get(Integer id) {
		return db().select()
		.from(BOXES)
		.join(ACCOUNTS)
		.onKey()
		.where(BOXES.ID.eq(id))
		.fetchOneInto(SafeAccount.class);
	}
	
	/**
	 * loadAccount and loadRecord run the same checks and differ only in their exception text. A
	 * missing row throws RecordNotFoundException, and a box that boxService reports as deleted
	 * throws ResourceNotAvailableException.
	 */
	public SafeAccount loadAccount(Integer accountId) {
		SafeAccount account = get(accountId);
		if (account == null) {
			throw new RecordNotFoundException(accountId, "Account");
		}
		if (boxService.isDeleted(account)) {
			throw new ResourceNotAvailableException("SafeAccount: id=" + account.getId());
		}
		return account;
	}

	public SafeAccount loadRecord(Integer recordId) {
		SafeAccount record = get(recordId);
		if (record == null) {
			throw new RecordNotFoundException(recordId, "Record");
		}
		if (boxService.isDeleted(record)) {
			throw new ResourceNotAvailableException("Box Record: id=" + record.getId());
		}
		return record;
	}

	public List<SafeAccount> listBySafeBox(Integer id) {
		List<SafeAccount> accounts = db().select()
		.from(BOXES)
		.join(ACCOUNTS)
		.onKey()
		.where(BOXES.PARENT_ID.eq(id).and(BOXES.DELETED.eq(false)))
		.fetchInto(SafeAccount.class);
		// The Collator follows the current locale, so names sort by language rules rather than by
		// raw character codes.
		final Collator col = Collator.getInstance(localeProvider.getCurrentLocale());
		accounts.sort((o1, o2) -> col.compare(o1.getName(), o2.getName()));
		return accounts;
	}

	/**
	 * LAST_VISIT is aliased onto MODIFIED, so each returned account carries this user's last visit
	 * in its modified field. Only the selected columns are filled.
	 */
	public List<SafeAccount> listAccessedRecords(User user) {
		return db().select(BOXES.ID,
			BOXES.PARENT_ID,
			BOXES.NAME,
			BOXES.TYPE,
			ACCOUNTS.TEMPLATE,
			BOX_META.LAST_VISIT.as(BOXES.MODIFIED))
		.from(BOXES).join(ACCOUNTS).onKey()
		.join(BOX_META)
		.on(BOX_META.BOX_ID.eq(BOXES.ID))
		.where(BOXES.DELETED.isFalse()
		.and(BOX_META.USER_ID.eq(user.getId()))
		.and(BOX_META.ACCESSED.isTrue()))
		.fetchInto(SafeAccount.class);
	}

	/**
	 * BOX_META.USER_ID is mapped into OWNER_USER_ID, which gives one row per user who accessed an
	 * account. The same account can therefore appear several times.
	 */
	public List<SafeAccount> listAccessedRecords(Box safeBox) {
		return db().select(BOXES.ID,
			BOXES.PARENT_ID,
			BOXES.NAME,
			BOXES.TYPE,
			ACCOUNTS.TEMPLATE,
			BOX_META.USER_ID.as(BOXES.OWNER_USER_ID),
			BOX_META.LAST_VISIT.as(BOXES.MODIFIED))
		.from(BOXES).join(ACCOUNTS).onKey()
		.join(BOX_META)
		.on(BOX_META.BOX_ID.eq(BOXES.ID))
		.where(BOXES.DELETED.isFalse()
		.and(BOXES.PARENT_ID.eq(safeBox.getId()))
		.and(BOX_META.ACCESSED.isTrue()))
		.fetchInto(SafeAccount.class);
	}

	public List<SafeAccount> listSafeAccounts(List<Box> boxes) {
		// Only boxes of type SAFEBOX count as parents; boxes of any other type in the list are
		// ignored.
		Set<Integer> parents = boxes.stream().filter(b -> b.getType() == BoxType.SAFEBOX).map(Box::getId).collect(Collectors.toSet());
		return db().select()
		.from(BOXES)
		.join(ACCOUNTS).onKey()
		.where(ACCOUNTS.TEMPLATE.in("account-sec", "account", "")
		.or(ACCOUNTS.TEMPLATE.isNull())
		.and(BOXES.DELETED.isFalse())
		.and(BOXES.PARENT_ID.in(parents)))
		.fetchInto(SafeAccount.class);
	}

	/**
	 * The first row is the header, followed by one row per live account in the collated name order
	 * of listBySafeBox. The box key is closed even if a decryption throws.
	 */
	public List<List<String>> exportSafeBox(final Box box, AccessCode<User> accessCode) throws PasswordsException {
		List<SafeAccount> accounts = listBySafeBox(box.getId());
		List<List<String>> result = new ArrayList<>(accounts.size());
		createExportHeader(result);
		// The box key is opened once for all the rows.
		try (DecryptedBoxKey<Integer, User> boxKey = passwordManager.loadBoxKey(box.getId(), accessCode)) {
			for (SafeAccount account : accounts) {
				createExportRow(result, box, account, boxKey);
				boxMetaService.setAccess(box, accessCode.getUser());
			}
		}
		return result;
	}
	
	/**
	 * The column order here must match the indexes 0–6 used by createExportRow.
	 */
	private void createExportHeader(List<List<String>> result) {
		List<String> row = new ArrayList<>(10);
		//0
		row.add("url"); //account.getServerAddress()
		//1
		row.add("username"); //account.getLogin()
		//2
		row.add("password"); //decrypted account password
		//3
		row.add("extra"); //account.getDescription()
		//4
		row.add("name"); //account.getName()
		//5
		row.add("grouping"); //safeBox.getName()
		//6
		row.add("fav");
		result.add(row);
	}

	private void createExportRow(List<List<String>> result, Box safeBox, SafeAccount account, DecryptedBoxKey<Integer, User> boxKey) throws PasswordsException {
		List<String> row = new ArrayList<>(10);
		//0
		row.add(ValueUtil.trimToEmpty(account.getServerAddress()));
		//1
		row.add(ValueUtil.trimToEmpty(account.getLogin()));
		//2
		if (SafeUtil.isAccount(account)) {
			// Only records that SafeUtil.isAccount accepts are decrypted. Any other record gets an
			// empty cell, which keeps the columns aligned.
			row.add(passwordManager.getDecryptedPassword(account.getId(), boxKey));
		} else {
			row.add("");
		}
		//3
		row.add(ValueUtil.trimToEmpty(account.getDescription()));
		//4
		row.add(ValueUtil.trimToEmpty(account.getName()));
		//5
		row.add(ValueUtil.trimToEmpty(safeBox.getName()));
		//6
		row.add("");
		result.add(row);
	}

	public void unDelete(final Integer accountId) throws AppException {
		transaction(new ThrowingTask() {
			
			@Override
			public void run() throws AppException {
				// The account is made live first, so hasDuplicateName compares it against its live
				// siblings.
				SafeAccount account = get(accountId);
				account.setDeleted(false);
				int counter = 0;
				String name = account.getName();
				// This tries the plain name and then "name(1)" up to "name(9)". For example, if
				// "Mail" and "Mail(1)" are both taken, the loop settles on "Mail(2)". Once the
				// counter reaches 10 the loop stops, and checkDuplicateName throws, which rolls
				// the task back.
				while (hasDuplicateName(account) && ++counter < 10) {
					account.setName(name + "(" + counter + ")");
				}
				checkDuplicateName(account);
				// Only the name, deleted flag and modified time are written. The rest of the BOXES
				// row keeps its current values.
				db().update(BOXES)
				.set(BOXES.NAME, account.getName())
				.set(BOXES.DELETED, false)
				.set(BOXES.MODIFIED, DateUtil.timestamp())
				.where(BOXES.ID.eq(accountId))
				.execute();
				index(account, false);
			}
		});
	}
	
	/**
	 * Newest first, ordered by CREATED only. listPasswords gives the reverse order with an id
	 * tie-break.
	 */
	public List<Password> listPasswordChanges(Integer accountId) {
		return db().selectFrom(PASSWORDS)
		.where(PASSWORDS.BOX_ID.eq(accountId))
		.orderBy(PASSWORDS.CREATED.desc())
		.fetchInto(Password.class);
	}
	
	/**
	 * Returns deleted ACCOUNT-type boxes whose parent box has an ACLS row for this user matching
	 * hasAnyPerm(perms).
	 */
	public List<SafeAccount> listDeletedAccounts(User currentUser, Permissions perms) {
		return db().select()
		.from(BOXES)
		.join(ACCOUNTS).on(BOXES.ID.eq(ACCOUNTS.ID))
		.join(ACLS).on(ACLS.BOX_ID.eq(BOXES.PARENT_ID).and(ACLS.USER_ID.eq(currentUser.getId())))
		.where(BOXES.DELETED.eq(true).and(BOXES.TYPE.eq(BoxType.ACCOUNT)).and(hasAnyPerm(perms)))
		.fetchInto(SafeAccount.class);
	}

	public void checkDuplicateName(SafeAccount account) throws DuplicateAccountException {
		if (hasDuplicateName(account)) {
			throw new DuplicateAccountException("name", SafeUtil.recordType(account).template());
		}
	}

	/**
	 * Counts only live siblings under the same parent that have an ACCOUNTS row. An existing
	 * account excludes itself through its id, while a new account (id zero) is checked against all
	 * of them.
	 */
	public boolean hasDuplicateName(SafeAccount account) {
		Conditions cond = Conditions.get(BOXES.DELETED.isFalse(), BOXES.PARENT_ID.eq(account.getParentId()), BOXES.NAME.eq(account.getName()));
		if (ValueUtil.isNotZero(account.getId())) {
			cond.and(ACCOUNTS.ID.ne(account.getId()));
		}
		return db().fetchCount(selectOne().from(BOXES)
		.join(ACCOUNTS).onKey()
		.where(cond.build())) > 0;
	}

	public void changePassword(final Integer accountId, final String newPassword, final AccessCode<User> accessCode) throws AppException {
		transaction(new ThrowingTask() {
			
			@Override
			public void run() throws AppException {
				// The key belongs to the account's parent box as resolved by boxService. It is
				// closed as soon as setPassword returns, before the timestamp update.
				try (DecryptedBoxKey<Integer, User> boxKey = passwordManager.loadBoxKey(boxService.getBoxIdByAccountId(accountId), accessCode)) {
					passwordManager.setPassword(accountId, newPassword, boxKey);
				}
				db().update(BOXES)
				.set(BOXES.MODIFIED, DateUtil.timestamp())
				.where(BOXES.ID.eq(accountId))
				.execute();
			}
		});
	}

	public void destroy(Integer accountId) {
		boxService.destroy(accountId);
	}
	
	/**
	 * Moving within the same safe box does nothing. Otherwise the tags are reloaded first, because
	 * save → doSave → saveBoxTags writes account.getTags(), and without this reload the account's
	 * stored tags could be replaced.
	 */
	void move(SafeAccount account, Box destSafeBox, final AccessCode<User> accessCode) throws AppException {
		if (ValueUtil.isEqual(account.getParentId(), destSafeBox.getId())) {
			return;
		}
		account.setTags(tagService.readBoxTagNames(account.getId()));
		// re-encrypt every stored password with the destination safe box key
		try (DecryptedBoxKey<Integer, User> srcKey = passwordManager.loadBoxKey(account.getParentId(), accessCode);
			DecryptedBoxKey<Integer, User> destKey = passwordManager.loadBoxKey(destSafeBox.getId(), accessCode)) {
			// Each stored password is decrypted with the source box key, re-encrypted with the
			// destination key and stored in place, so the history stays readable after the move.
			DbUtils.forEach(db().selectFrom(PASSWORDS).where(PASSWORDS.BOX_ID.eq(account.getId())), password -> {
				String decryptedPassword = passwordManager.decryptPassword(password.getPassword(), srcKey);
				String encryptedPassword = passwordManager.encryptPassword(decryptedPassword, destKey);
				password.setPassword(encryptedPassword);
				password.store();
			});
		}
		// The parent changes only after re-encryption, and then save runs the duplicate-name check
		// against the destination safe box.
		account.setParentId(destSafeBox.getId());
		save(account);
	}

	/**
	 * Like listSafeAccounts(boxes), but with includeDeleted the deleted records are listed too.
	 */
	public List<SafeAccount> listSafeAccounts(List<Box> boxes, boolean includeDeleted) {
		// Without includeDeleted this delegates to the one-argument version. Otherwise it runs the
		// same query without the BOXES.DELETED filter, keeping the template and SAFEBOX-parent
		// rules.
		if (!includeDeleted) {
			return listSafeAccounts(boxes);
		}
		Set<Integer> parents = boxes.stream().filter(b -> b.getType() == BoxType.SAFEBOX).map(Box::getId).collect(Collectors.toSet());
		return db().select()
		.from(BOXES)
		.join(ACCOUNTS).onKey()
		.where(ACCOUNTS.TEMPLATE.in("account-sec", "account", "")
		.or(ACCOUNTS.TEMPLATE.isNull())
		.and(BOXES.PARENT_ID.in(parents)))
		.fetchInto(SafeAccount.class);
	}

	/**
	 * All passwords of an account, oldest first.
	 */
	public List<Password> listPasswords(Integer accountId) {
		// Oldest first, with ID breaking ties between rows that share a CREATED value.
		return db().selectFrom(PASSWORDS)
		.where(PASSWORDS.BOX_ID.eq(accountId))
		.orderBy(PASSWORDS.CREATED.asc(), PASSWORDS.ID.asc())
		.fetchInto(Password.class);
	}
}
