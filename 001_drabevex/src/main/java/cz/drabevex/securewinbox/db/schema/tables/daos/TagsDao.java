package cz.drabevex.securewinbox.db.schema.tables.daos;

import cz.drabevex.securewinbox.db.schema.tables.Tags;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Tag;
import cz.drabevex.securewinbox.db.schema.tables.records.TagsRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * DAO over TAGS keyed by the Long id.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class TagsDao extends DAOImpl<TagsRecord, Tag, Long> {

	/**
	 * Create a new TagsDao without any configuration
	 */
	public TagsDao() {
		// Queries need a Configuration set later through setConfiguration.
		super(Tags.TAGS, Tag.class);
	}

	/**
	 * Create a new TagsDao with an attached configuration
	 */
	public TagsDao(Configuration configuration) {
		super(Tags.TAGS, Tag.class, configuration);
	}

	@Override
	protected Long getId(Tag object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<Tag> fetchById(Long... values) {
		return fetch(Tags.TAGS.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public Tag fetchOneById(Long value) {
		// Returns null when no tag has this id.
		return fetchOne(Tags.TAGS.ID, value);
	}

	/**
	 * Fetch records that have <code>name IN (values)</code>
	 */
	public List<Tag> fetchByName(String... values) {
		// Plain equality, not LIKE. Every tag with an equal name is returned.
		return fetch(Tags.TAGS.NAME, values);
	}

	/**
	 * Fetch records that have <code>description IN (values)</code>
	 */
	public List<Tag> fetchByDescription(String... values) {
		// Exact equality on the whole DESCRIPTION text.
		return fetch(Tags.TAGS.DESCRIPTION, values);
	}
}
