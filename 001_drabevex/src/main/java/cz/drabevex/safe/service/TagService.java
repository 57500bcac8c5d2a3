/*
 * Stores tags and looks them up, each lookup and write running through the ModelAccessor's
 * Berkeley DB indexes. ensureTags turns free text into tag ids and creates missing tags in the
 * same transaction. readByIds and list return tags ordered by name.
 */
package cz.drabevex.safe.service;

import com.sleepycat.collections.TransactionWorker;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import cz.drabevex.safe.berkleydb.TransactionAwareWorker;
import cz.drabevex.safe.model.ModelAccessor;
import cz.drabevex.safe.model.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TagService {

	protected ModelAccessor dao;

	/**
	 * Orders tags by name only, case-sensitively.
	 */
	class TagsComparator implements Comparator<Tag> {
		@Override
		public int compare(Tag tag1, Tag tag2) {
			return tag1.getName().compareTo(tag2.getName());
		}
	}

	public TagService(ModelAccessor dao) {
		super();
		this.dao = dao;

	}

	/**
	 * Loads each id inside one transaction and sorts the result by name, so the order of the given
	 * set does not matter.
	 */
	public List<Tag> readByIds(final Set<Long> tagIds) {
		final List<Tag> tags = new ArrayList<Tag>(tagIds.size());
		dao.ds.run(new TransactionWorker() {
			@Override
			public void doWork() throws Exception {
				for (Long key : tagIds) {
					tags.add(dao.tagById.get(dao.getCurrentTransaction(), key, LockMode.DEFAULT));
				}
				Collections.sort(tags, new TagsComparator());
			}
		});
		return tags;
	}

	public Set<Long> ensureTags(final String tagValue) {
		final Set<Long> ids = new HashSet<Long>();
		dao.ds.run(new TransactionAwareWorker() {
			@Override
			public void run(Transaction tx) throws Exception {
				// Splits on any comma, colon or semicolon; for example " Foo, bar;;baz" gives
				// "foo", "bar", "" and "baz" after trimming and lowercasing, and the empty piece
				// is skipped.
				String[] tags = tagValue.split("([,]|[:]|[;])");
				for (String rawTag : tags) {
					String clearValue = rawTag.trim().toLowerCase();
					if (!clearValue.isEmpty()) {
						Tag t = dao.tagByName.get(tx, clearValue, LockMode.DEFAULT);
						if (t == null) {
							t = new Tag(clearValue, "");
							dao.tagById.putNoReturn(tx, t);
						}
						ids.add(t.getId());
					}
				}
			}
		});
		return ids;
	}

	public List<Tag> list() {
		// The cursor walks the by-name index, so the result comes out in name-key order.
		EntityCursor<Tag> tags = dao.tagByName.entities(dao.getCurrentTransaction(), CursorConfig.DEFAULT);
		List<Tag> result = new ArrayList<>();
		try {
			for (Tag t : tags) {
				result.add(t);
			}
		} finally {
			tags.close();
		}
		return result;
	}
}
