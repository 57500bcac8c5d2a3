/*
 * Builds a small store of the older model in Berkeley DB and Lucene, then checks it reads back a
 * user, a box, its ACL, tags and a tagged account. Entity writes go through TransactionAwareWorker
 * callbacks that the data store runs in a transaction. TagService and IndexService build on the
 * same accessor and base path. The store and the index live under a temporary folder; the index
 * sits at the store's path plus .lucene and is closed before the store.
 */
package cz.drabevex.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sleepycat.je.Transaction;
import com.sleepycat.persist.evolve.Mutations;

import cz.drabevex.safe.berkleydb.BerkleyDataStore;
import cz.drabevex.safe.berkleydb.TransactionAwareWorker;
import cz.drabevex.safe.model.ACL;
import cz.drabevex.safe.model.Account;
import cz.drabevex.safe.model.ModelAccessor;
import cz.drabevex.safe.model.ObjectPermissions;
import cz.drabevex.safe.model.SafeBox;
import cz.drabevex.safe.model.Tag;
import cz.drabevex.safe.model.User;
import cz.drabevex.safe.service.IndexService;
import cz.drabevex.safe.service.TagService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Builds a small Berkeley DB store of the older version through its model, TagService and IndexService. */
public class OldStoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storesUsersBoxesAclsTaggedAccountsAndFindsThem() throws Exception {
		String path = tmp.getRoot() + "/passwords";
		BerkleyDataStore ds = new BerkleyDataStore(path, new Mutations());
		// The accessor exposes the primary and secondary indexes of the passwords entity store;
		// they are used both for the writes and for the counts checked below.
		final ModelAccessor dao = new ModelAccessor(ds.getEntityStore("passwords"), ds);
		TagService tags = new TagService(dao);
		final User user = new User("CN=Alice,DC=test");
		final SafeBox box = new SafeBox("Servers", "", 0, false);
		ds.run(new TransactionAwareWorker() {
			@Override
			public void run(Transaction tx) throws Exception {
				dao.userById.putNoReturn(tx, user);
				// The user is stored before its id is copied into the box, and the box before its
				// id goes into the ACL.
				box.setOwnerId(user.getId());
				dao.safeBoxById.putNoReturn(tx, box);
				dao.aclById.putNoReturn(tx, new ACL(box.getId(), user.getId(), ObjectPermissions.READ));
				// the same box and user replace the record
				dao.aclById.putNoReturn(tx, new ACL(box.getId(), user.getId(), ObjectPermissions.FULL_PERMISSIONS));
			}
		});
		// "Mail; web,mail" gives two ids, so the names are split on semicolons and commas,
		// trimmed, and merged regardless of case. The names come back as mail and web.
		Set<Long> ids = tags.ensureTags("Mail; web,mail");
		assertEquals(2, ids.size());
		// Existing tags are found again whatever their case or order, yielding the same two ids
		// rather than new ones.
		assertEquals(ids, tags.ensureTags("WEB,mail"));
		final Account account = new Account("smtp", box.getId());
		account.setNote("Outgoing relay in Praha");
		account.getTags().addAll(ids);
		ds.run(new TransactionAwareWorker() {
			@Override
			public void run(Transaction tx) throws Exception {
				dao.accountById.putNoReturn(tx, account);
			}
		});

		// The second ACL for the same box and user replaced the first, so the box has one ACL and
		// it can modify the ACL.
		assertEquals(1, dao.aclBySafeBoxId.subIndex(box.getId()).count());
		ACL acl = dao.aclById.get(ACL.makeId(box.getId(), user.getId()));
		assertEquals(user.getId(), acl.getUserId());
		assertTrue(new ObjectPermissions(acl.getRights()).canModifyACL());
		List<Tag> read = tags.readByIds(account.getTags());
		// The checks below rely on mail being read back before web.
		assertEquals("mail", read.get(0).getName());
		assertEquals("web", read.get(1).getName());
		// The secondary index by tag finds the one account tagged web.
		assertEquals(1, dao.accountsByTagId.subIndex(read.get(1).getId()).count());

		IndexService index = new IndexService(path + ".lucene");
		index.indexAccount(account, false, read);
		// Search ignores case and matches a word by its prefix, so PRAH and relay both hit the
		// note. Every term must match, which is why the second query, with mailbox, finds nothing.
		List<Document> found = index.find("PRAH relay");
		assertEquals(1, found.size());
		// An account's document id is a- followed by the account id.
		assertEquals("a-" + account.getId(), found.get(0).get("id"));
		assertEquals(0, index.find("praha mailbox").size());
		index.close();
		ds.close();
		// The index folder stays on disk after both are closed.
		assertTrue(Files.isDirectory(new File(path + ".lucene").toPath()));
	}
}
