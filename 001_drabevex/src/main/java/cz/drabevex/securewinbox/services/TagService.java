package cz.drabevex.securewinbox.services;

import static cz.drabevex.securewinbox.db.schema.Tables.BOXES;
import static cz.drabevex.securewinbox.db.schema.Tables.BOX_TAGS;
import static cz.drabevex.securewinbox.db.schema.Tables.TAGS;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.db.Transaction.Task;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Tag;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.records.TagsRecord;
import cz.drabevex.securewinbox.ex.TagNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.jooq.Configuration;

public class TagService extends ServiceBase {

	public TagService(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Read the tags assigned to a given box
	 * @param boxId the box
	 * @return the tag names
	 */
	public Collection<String> readBoxTagNames(final Integer boxId) {
		return db()
			.select(TAGS.NAME)
			.from(TAGS).join(BOX_TAGS).onKey()
			.where(BOX_TAGS.BOX_ID.eq(boxId))
			.fetchInto(String.class);
	}

	/**
	 * Assign the tags specified by tag names to a given box. 
	 * New tags are created silently.
	 * The operation is performed within a transaction.
	 * 
	 * @param boxId the box
	 * @param tags the tag names
	 */
	public void saveBoxTags(final Integer boxId, final Collection<String> tags) {
		// Creating missing tags and rewriting the box links happen in one transaction.
		transaction(new Task() {
			@Override
			public void run() {
				saveTags(boxId, ensureTags(tags));
			}
		});
	}

	/**
	 * Look up the tags of a domain by their names.
	 * 
	 * @param names the tag names
	 * @param domainId the domain the tags belong to
	 * @return the tags, in the order of the names
	 * @throws TagNotFoundException a name has no tag in the domain
	 */
	public List<Tag> tagsFromNames(final Collection<String> names, final Integer domainId) throws TagNotFoundException {
		List<Tag> result = new ArrayList<Tag>(names.size());
		for(String name : names) {
			Tag tag = db()
				.selectFrom(TAGS)
				.where(TAGS.NAME.eq(name).and(TAGS.DOMAIN_ID.isNotDistinctFrom(domainId)))
				.fetchOneInto(Tag.class);
			if(tag == null) {
				throw new TagNotFoundException(name);
			}
			result.add(tag);
		}
		return result;
	}

	/**
	 * Remove every tag from the records stored in a given box (the records are the boxes whose
	 * parent it is). The tags themselves stay.
	 * 
	 * @param boxId the box
	 */
	public void deleteAllBoxRecordTags(final Integer boxId) {
		db()
			.delete(BOX_TAGS)
			.where(BOX_TAGS.BOX_ID.in(db().select(BOXES.ID).from(BOXES).where(BOXES.PARENT_ID.eq(boxId))))
			.execute();
	}

	/**
	 * Get the list of existing tags matching a given prefix.
	 * If prefix is empty, then all tags are returned. 
	 * @param prefix the prefix to search, can be empty
	 * @return the list of existing tags
	 */
	public List<String> list(String prefix) {
		// The trimmed prefix gets "%" appended, so an empty or null prefix matches every tag. Any
		// "%" or "_" inside the prefix also acts as a wildcard.
		final String query = ValueUtil.trimToEmpty(prefix).toLowerCase() + "%";
		return db()
			.select(TAGS.NAME)
			.from(TAGS)
			.where(TAGS.NAME.likeIgnoreCase(query))
			.fetchInto(String.class);
	}
	

	protected void saveTags(final Integer boxId, final Collection<Integer> tags) {
		for(Tag tag : readBoxTags(boxId)) {
			// The given collection is modified: ids already linked are removed from it, so only
			// new links remain for the insert loop, and it must therefore be modifiable. Linked
			// tags absent from it are unlinked.
			if(tags.contains(tag.getId())) {
				tags.removeAll(Collections.singleton(tag.getId()));
			}
			else {
				db()
					.delete(BOX_TAGS)
					.where(BOX_TAGS.BOX_ID.eq(boxId).and(BOX_TAGS.TAG_ID.eq(tag.getId())))
					.execute();
			}
		}
		// A tag name given twice yields its id twice, but each id still present here is
		// inserted only once.
		for(Integer tag : new LinkedHashSet<Integer>(tags)) {
			db()
				.insertInto(BOX_TAGS, BOX_TAGS.BOX_ID, BOX_TAGS.TAG_ID)
				.values(boxId, tag)
				.execute();
		}
	}

	protected Collection<Integer> ensureTags(final Collection<String> tags) {
		// Holds one id per input name, in input order, including repeats.
		Collection<Integer> result = new ArrayList<Integer>(tags.size());
		
		for(String tag : tags) {
			TagsRecord t = db()
				.selectFrom(TAGS)
				.where(TAGS.NAME.eq(tag))
				.fetchOne();
			// Names are matched exactly, and an unknown name is inserted as a new tag.
			if(t == null) {
				t = db().newRecord(TAGS);
				t.setName(tag);
				t.insert();
			}
			result.add(t.getId());
		}
		return result;
	}

	private Collection<Tag> readBoxTags(final Integer boxId) {
		return db()
			.select(TAGS.fields())
			.from(TAGS).join(BOX_TAGS).onKey()
			.where(BOX_TAGS.BOX_ID.eq(boxId))
			.fetchInto(Tag.class);
	}
	
	/**
	 * Read the tags assigned to a given box (the public form of readBoxTags)
	 * @param boxId the box
	 * @return the tags
	 */
	public List<Tag> listBoxTags(final Integer boxId) {
		return new ArrayList<>(readBoxTags(boxId));
	}

	/**
	 * Get the names of the given tags of the user's domain, sorted by name.
	 * @param tagIds the tag IDs
	 * @param user the user whose domain the tags belong to
	 * @return the tag names
	 */
	public List<String> getNames(final Collection<Integer> tagIds, final User user) {
		return db()
			.select(TAGS.NAME)
			.from(TAGS)
			.where(TAGS.ID.in(tagIds).and(TAGS.DOMAIN_ID.isNotDistinctFrom(user.getDomain())))
			.orderBy(TAGS.NAME)
			.fetchInto(String.class);
	}

	/**
	 * Assign the tags of a domain, given by name, to a box; names missing in the domain are
	 * created there. The operation is performed within a transaction.
	 */
	public void saveBoxTags(final Integer boxId, final Integer domainId, final Collection<String> tags) {
		transaction(new Task() {
			@Override
			public void run() {
				Collection<Integer> ids = new ArrayList<Integer>(tags.size());
				for (String name : tags) {
					TagsRecord t = db()
						.selectFrom(TAGS)
						.where(TAGS.NAME.eq(name).and(TAGS.DOMAIN_ID.isNotDistinctFrom(domainId)))
						.fetchOne();
					if (t == null) {
						t = db().newRecord(TAGS);
						t.setName(name);
						t.setDomainId(domainId);
						t.insert();
					}
					ids.add(t.getId());
				}
				saveTags(boxId, ids);
			}
		});
	}
}
