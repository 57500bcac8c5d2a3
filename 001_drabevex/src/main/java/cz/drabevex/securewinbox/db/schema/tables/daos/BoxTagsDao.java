package cz.drabevex.securewinbox.db.schema.tables.daos;

import cz.drabevex.securewinbox.db.schema.tables.BoxTags;
import cz.drabevex.securewinbox.db.schema.tables.pojos.BoxTag;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxTagsRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * DAO over BOX_TAGS keyed by the Long id. Each row pairs a box_id with a tag_id.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class BoxTagsDao extends DAOImpl<BoxTagsRecord, BoxTag, Long> {

	/**
	 * Create a new BoxTagsDao without any configuration
	 */
	public BoxTagsDao() {
		// Queries need a Configuration set later through setConfiguration.
		super(BoxTags.BOX_TAGS, BoxTag.class);
	}

	/**
	 * Create a new BoxTagsDao with an attached configuration
	 */
	public BoxTagsDao(Configuration configuration) {
		super(BoxTags.BOX_TAGS, BoxTag.class, configuration);
	}

	@Override
	protected Long getId(BoxTag object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<BoxTag> fetchById(Long... values) {
		return fetch(BoxTags.BOX_TAGS.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public BoxTag fetchOneById(Long value) {
		// Returns null when no row has this id.
		return fetchOne(BoxTags.BOX_TAGS.ID, value);
	}

	/**
	 * Fetch records that have <code>box_id IN (values)</code>
	 */
	public List<BoxTag> fetchByBoxId(Long... values) {
		// Gives the pairing rows for these boxes, not the Tag rows themselves.
		return fetch(BoxTags.BOX_TAGS.BOX_ID, values);
	}

	/**
	 * Fetch records that have <code>tag_id IN (values)</code>
	 */
	public List<BoxTag> fetchByTagId(Long... values) {
		// Gives the pairing rows for these tags. Resolve box_id to load the boxes.
		return fetch(BoxTags.BOX_TAGS.TAG_ID, values);
	}
}
