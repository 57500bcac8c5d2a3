/*
 * Tests TagService and Transaction against a real database that is opened once for the whole class
 * in a fresh temporary home. The context holds only a file path provider and DbConfig. The jOOQ
 * configuration taken from it is shared by all three tests, so links left by one case are seen by
 * the others. ownedBox makes a user and a shared safe box to hang tags on. The cases check removal
 * of record tags, lookups by name, duplicate names, and which transaction callbacks run after a
 * rollback.
 */
package cz.drabevex.securewinbox.services;

import static cz.drabevex.securewinbox.db.schema.Tables.BOX_TAGS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.drabevex.libs.app.BasicFilePathProvider;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.TransactionException;
import cz.drabevex.securewinbox.db.dao.BoxDAO;
import cz.drabevex.securewinbox.db.dao.UserDAO;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.ex.TagNotFoundException;
import cz.drabevex.securewinbox.spring.DbConfig;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jooq.Configuration;
import org.jooq.impl.DSL;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class TagServiceTest {

	/**
	 * Static, since one database serves every case for the lifetime of the class.
	 */
	private static AnnotationConfigApplicationContext spring;
	private static Configuration configuration;

	@BeforeClass
	public static void openFreshDatabase() throws Exception {
		String home = Files.createTempDirectory("swb-home").toString();
		spring = new AnnotationConfigApplicationContext();
		// Registered before refresh, so the provider is there when DbConfig is set up.
		spring.registerBean(FilePathProvider.class, () -> new BasicFilePathProvider(home));
		spring.register(DbConfig.class);
		spring.refresh();
		configuration = spring.getBean(Configuration.class);
	}

	@AfterClass
	public static void close() {
		spring.close();
	}

	/** A shared safe box owned by a new user. */
	private static Box ownedBox(String username, String uuid, String name) {
		UserDAO userDAO = new UserDAO(configuration);
		// The user is created without a domain.
		User user = userDAO.newUser(null, username, uuid, null);
		userDAO.insert(user);
		Box box = new Box();
		box.setName(name);
		box.setOwnerUserId(user.getId());
		box.setDeleted(false);
		box.setPrivateBox(false);
		box.setType(BoxType.SAFEBOX);
		new BoxDAO(configuration).insert(box);
		return box;
	}

	@Test
	public void boxRecordTagsGoButTheBoxOwnTagsStay() throws Exception {
		BoxDAO boxDAO = new BoxDAO(configuration);
		Box box = ownedBox("carol", "uuid-c", "box");
		// A record box whose parent is the box, with the same owner.
		Box record = boxDAO.newBox("record", "", box.getOwnerUserId(), false, box.getId(), BoxType.SAFEBOX);
		boxDAO.insert(record);

		TagService tagService = new TagService(configuration);
		tagService.saveBoxTags(box.getId(), new java.util.ArrayList<>(Arrays.asList("own")));
		tagService.saveBoxTags(record.getId(), new java.util.ArrayList<>(Arrays.asList("rec")));

		// Clears the tags of the box's records only, so the box's own link stays.
		tagService.deleteAllBoxRecordTags(box.getId());
		assertTrue(tagService.readBoxTagNames(record.getId()).isEmpty());
		assertEquals(Collections.singletonList("own"), tagService.readBoxTagNames(box.getId()));
		// The tag itself stays and is found by name (tags saved here carry no domain).
		assertEquals("rec", tagService.tagsFromNames(Arrays.asList("rec"), null).get(0).getName());
		try {
			// One unknown name fails the whole lookup, even with a known name beside it.
			tagService.tagsFromNames(Arrays.asList("rec", "nosuch"), null);
			throw new AssertionError("an unknown name must fail");
		} catch (TagNotFoundException expected) {
		}
		// Only the "own" link remains in the whole table. This holds whichever case runs first,
		// because the other tagging case removes its link at its end.
		assertEquals(1, DSL.using(configuration).fetchCount(BOX_TAGS));
	}

	@Test
	public void aTagNameGivenTwiceLinksTheBoxOnce() throws Exception {
		Box box = ownedBox("dave", "uuid-d", "tagged");

		TagService tagService = new TagService(configuration);
		// The same name is given twice.
		tagService.saveBoxTags(box.getId(), new java.util.ArrayList<>(Arrays.asList("db", "db")));

		// The box ends up linked to the tag once, not twice.
		assertEquals(Collections.singletonList("db"), tagService.readBoxTagNames(box.getId()));
		// leaves no link behind for the other cases, which share the database
		tagService.saveBoxTags(box.getId(), new java.util.ArrayList<>());
	}

	@Test
	public void finalizeActionsRunAfterRollbackWhereCommitActionsDoNot() {
		AtomicBoolean finalized = new AtomicBoolean();
		AtomicBoolean committed = new AtomicBoolean();
		try {
			// The cast fixes the lambda as a Transaction.Call<Void>. Its body registers both
			// callbacks on the current transaction and then throws, so the transaction rolls back.
			Transaction.transaction(configuration, (Transaction.Call<Void>) () -> {
				Transaction.getCurrent().onCommit(noArg -> committed.set(true));
				// Records whether the transaction was no longer current by the time the finalize
				// action ran.
				Transaction.getCurrent().onFinalize(noArg -> finalized.set(Transaction.getCurrent() == null));
				throw new IllegalStateException("abort");
			});
			// Reached only if the failure did not come out as TransactionException.
			throw new AssertionError("the failure must reach the caller");
		} catch (TransactionException expected) {
		}
		// The finalize action ran, after the transaction was cleared, and the commit action never
		// ran.
		assertTrue(finalized.get());
		assertFalse(committed.get());
	}
}
