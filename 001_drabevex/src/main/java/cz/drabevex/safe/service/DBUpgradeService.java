/*
 * Runs a one-time migration in a single transaction. If no safe box with id Long.MAX_VALUE exists,
 * it creates a system user and a root group that both use that id. It then sets every other safe
 * box's parent to the root, gives each autogroup user full rights on the root, and turns existing
 * safe box keys into full-permission ACLs. The root box doubles as the marker, so a later run
 * finds it and does nothing. The root must be stored before the boxes point to it and before any
 * ACL refers to it.
 */
package cz.drabevex.safe.service;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import cz.drabevex.safe.berkleydb.TransactionAwareWorker;
import cz.drabevex.safe.model.ACL;
import cz.drabevex.safe.model.ModelAccessor;
import cz.drabevex.safe.model.ObjectPermissions;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.safe.model.SafeBoxKey;
import cz.drabevex.safe.model.User;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade service for database permission handling.
 * 
 */
public class DBUpgradeService {

	protected static final Logger log = LoggerFactory.getLogger(DBUpgradeService.class);

	ModelAccessor dao;

	public DBUpgradeService(ModelAccessor dao) {
		this.dao = dao;
	}

	/**
	 * Do upgrade. If the root group is not present create the system user, the root group and ACLs for all
	 * existing safe boxes.
	 */
	public void upgrade() {
		dao.ds.run(new TransactionAwareWorker() {

			@Override
			public void run(Transaction tx) throws Exception {
				tx.setLockTimeout(0, TimeUnit.MICROSECONDS);

				if (!dao.safeBoxById.contains(tx, Long.MAX_VALUE, LockMode.READ_COMMITTED)) {
					log.info("Upgrading password safe database ...");
					User systemUser = createSystemUser(tx);
					SafeBox root = createRootGroupContainer(tx, systemUser);
					updateExistingGroups(tx, root);
					attachSafeAdmins(tx, root);
					createDefaultAclRights(tx, root);
					log.info("Upgrade done!");
				}
			}
		});

	}

	/**
	 * The fixed id Long.MAX_VALUE ties this user to the root box's owner. Autogroup is false, so
	 * attachSafeAdmins, which reads only TRUE entries, gives this user no root ACL.
	 */
	protected User createSystemUser(Transaction tx) {
		User systemUser = new User("4e0400c0-139b-11e2-892e-0800200c9a66");
		systemUser.setAutogroup(false);
		systemUser.setId(Long.MAX_VALUE);
		dao.userById.putNoReturn(tx, systemUser);
		return systemUser;
	}

	/**
	 * The fixed id lets upgrade() recognise a database that was already upgraded.
	 */
	protected SafeBox createRootGroupContainer(Transaction tx, User systemUser) {
		SafeBox root = new SafeBox("__ROOT__GROUP__", "", systemUser.getId(), false);
		root.setId(Long.MAX_VALUE);
		root.setSafeBoxType(SafeBox.SafeBoxType.GROUP);
		dao.safeBoxById.putNoReturn(tx, root);
		return root;
	}

	/**
	 * The root was stored earlier in this transaction, so the cursor returns it too. The id check
	 * keeps the root from becoming its own parent.
	 */
	protected void updateExistingGroups(Transaction tx, SafeBox root) {
		CursorConfig cursorCfg = new CursorConfig().setReadCommitted(true).setReadUncommitted(false);
		EntityCursor<SafeBox> cursor = dao.safeBoxById.entities(tx, cursorCfg);
		try {
			for (SafeBox safeBox : cursor) {
				if (root.getId() != safeBox.getId()) {
					safeBox.setParentId(root.getId());
					cursor.update(safeBox);
				}
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Reads only the keys (user ids) of users whose autogroup is TRUE and adds one full-permission
	 * ACL on the root for each.
	 */
	protected void attachSafeAdmins(Transaction tx, SafeBox root) {
		CursorConfig cursorCfg = new CursorConfig().setReadCommitted(true).setReadUncommitted(false);
		EntityCursor<Long> cursor = dao.usersByAutogroup.subIndex(Boolean.TRUE).keys(tx, cursorCfg);
		try {
			for (Long user : cursor) {
				ACL acl = new ACL(root.getId(), user, ObjectPermissions.FULL_PERMISSIONS);
				dao.aclById.putNoReturn(tx, acl);
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * One ACL per user and box pair taken from the safe box keys, with the root skipped. An
	 * autogroup user keyed to a shared box gets no ACL, because that user already holds rights on
	 * the root. The same user keyed to a private group does get one.
	 */
	protected void createDefaultAclRights(Transaction tx, SafeBox root) {
		EntityCursor<SafeBoxKey> keys = dao.safeBoxKeyById.entities(tx, CursorConfig.DEFAULT);
		try {
			for (SafeBoxKey key : keys) {
				if (key.getSafeBoxId() != root.getId()) {
					User user = dao.userById.get(tx, key.getUserId(), LockMode.DEFAULT);
					SafeBox box = dao.safeBoxById.get(tx, key.getSafeBoxId(), LockMode.DEFAULT);
					if (user.isAutogroup() && !box.isPrivateGroup()) {
						if (log.isDebugEnabled()) {
							log.debug("don't create ACL for: " + box.getName() + " " + user.getDn() + "- user is safe admin = ACL's will be inherited from root");
						}
						continue;
					}
					if (log.isDebugEnabled()) {
						log.debug("create ACL for: " + box.getName() + " " + user.getDn());
					}
					ACL acl = new ACL(key.getSafeBoxId(), key.getUserId(), ObjectPermissions.FULL_PERMISSIONS);
					dao.aclById.putNoReturn(tx, acl);
				}
			}
		} finally {
			keys.close();
		}

	}
}
