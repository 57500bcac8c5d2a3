/*
 * Opens every primary and secondary index of the entity store once and exposes them as public
 * final fields. Each secondary index is built from its primary index and looked up by a field-name
 * string. That string must match the field annotated @SecondaryKey in the entity class, or
 * construction fails. The data store is kept so callers can get the transaction that is current on
 * its runner.
 */
package cz.drabevex.safe.model;

import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import cz.drabevex.safe.berkleydb.BerkleyDataStore;

public class ModelAccessor {

	final public BerkleyDataStore ds;
	final public PrimaryIndex<Long, User> userById;
	final public SecondaryIndex<String, Long, User> userByDn;
	final public SecondaryIndex<Boolean, Long, User> usersByAutogroup;

	final public PrimaryIndex<Long, SafeBox> safeBoxById;
	final public SecondaryIndex<String, Long, SafeBox> safeBoxByName;
	final public SecondaryIndex<Long, Long, SafeBox> safeBoxByOwner;
	final public SecondaryIndex<Long, Long, SafeBox> safeBoxByParent;

	final public PrimaryIndex<Long, Account> accountById;
	final public SecondaryIndex<String, Long, Account> accountByName;
	final public SecondaryIndex<String, Long, Account> accountByParentGroupNameIndex;
	final public SecondaryIndex<Long, Long, Account> accountsByParentGroupId;
	final public SecondaryIndex<Long, Long, Account> accountsByTagId;

	final public PrimaryIndex<Long, Password> passwordById;
	final public SecondaryIndex<Long, Long, Password> passwordByAccountId;
	final public SecondaryIndex<Long, Long, Password> passwordByUserId;

	final public PrimaryIndex<Long, Tag> tagById;
	final public SecondaryIndex<String, Long, Tag> tagByName;

	/**
	 * SafeBoxKey and ACL use String primary keys, so their secondary indexes map a Long to a
	 * String primary key.
	 */
	final public PrimaryIndex<String, SafeBoxKey> safeBoxKeyById;
	final public SecondaryIndex<Long, String, SafeBoxKey> safeBoxKeyByUserId;
	final public SecondaryIndex<Long, String, SafeBoxKey> safeBoxKeyBySafeBoxId;

	final public PrimaryIndex<String, ACL> aclById;
	final public SecondaryIndex<Long, String, ACL> aclByUserId;
	final public SecondaryIndex<Long, String, ACL> aclBySafeBoxId;

	/**
	 * Each primary index must be obtained before its secondary indexes, because getSecondaryIndex
	 * takes the primary index as an argument.
	 */
	public ModelAccessor(EntityStore es, BerkleyDataStore ds) {
		this.ds = ds;

		userById = es.getPrimaryIndex(Long.class, User.class);
		// The index key is the lower-cased DN and is declared ONE_TO_ONE, so a lookup must pass a
		// lower-cased DN and gets at most one user.
		userByDn = es.getSecondaryIndex(userById, String.class, "dnLower");
		// The key is a boolean, so this index splits users into two groups: those with autogroup
		// true and those with it false.
		usersByAutogroup = es.getSecondaryIndex(userById, Boolean.class, "autogroup");

		safeBoxById = es.getPrimaryIndex(Long.class, SafeBox.class);
		safeBoxByName = es.getSecondaryIndex(safeBoxById, String.class, "name");
		safeBoxByOwner = es.getSecondaryIndex(safeBoxById, Long.class, "ownerId");
		safeBoxByParent = es.getSecondaryIndex(safeBoxById, Long.class, "parentId");

		accountById = es.getPrimaryIndex(Long.class, Account.class);
		accountByName = es.getSecondaryIndex(accountById, String.class, "name");
		accountsByParentGroupId = es.getSecondaryIndex(accountById, Long.class, "parentBox");
		// Looks up an account by its "parentBox-name" string, for example "12-mail". Each key
		// holds at most one account.
		accountByParentGroupNameIndex = es.getSecondaryIndex(accountById, String.class, "parentBoxCurrentNameIndex");
		// The "tags" field is a set, so this index maps each tag id to every account that carries
		// it.
		accountsByTagId = es.getSecondaryIndex(accountById, Long.class, "tags");

		passwordById = es.getPrimaryIndex(Long.class, Password.class);
		passwordByAccountId = es.getSecondaryIndex(passwordById, Long.class, "accountId");
		passwordByUserId = es.getSecondaryIndex(passwordById, Long.class, "userId");

		tagById = es.getPrimaryIndex(Long.class, Tag.class);
		tagByName = es.getSecondaryIndex(tagById, String.class, "name");

		safeBoxKeyById = es.getPrimaryIndex(String.class, SafeBoxKey.class);
		safeBoxKeyByUserId = es.getSecondaryIndex(safeBoxKeyById, Long.class, "userId");
		safeBoxKeyBySafeBoxId = es.getSecondaryIndex(safeBoxKeyById, Long.class, "safeBoxId");

		aclById = es.getPrimaryIndex(String.class, ACL.class);
		aclBySafeBoxId = es.getSecondaryIndex(aclById, Long.class, "safeBoxId");
		aclByUserId = es.getSecondaryIndex(aclById, Long.class, "userId");
	}

	/**
	 * Delegates to the data store's runner, so transactions opened elsewhere on that runner are
	 * visible here.
	 */
	public Transaction getCurrentTransaction() {
		return ds.getRunner().getCurrent();
	}
}
