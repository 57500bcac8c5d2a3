package cz.drabevex.securewinbox.db.schema.tables.daos;

import cz.drabevex.securewinbox.db.schema.tables.Attributes;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Attribute;
import cz.drabevex.securewinbox.db.schema.tables.records.AttributesRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * DAO over ATTRIBUTES keyed by the Long id. Each row has a box_id, a name and binary data.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AttributesDao extends DAOImpl<AttributesRecord, Attribute, Long> {

	/**
	 * Create a new AttributesDao without any configuration
	 */
	public AttributesDao() {
		// Queries need a Configuration set later through setConfiguration.
		super(Attributes.ATTRIBUTES, Attribute.class);
	}

	/**
	 * Create a new AttributesDao with an attached configuration
	 */
	public AttributesDao(Configuration configuration) {
		super(Attributes.ATTRIBUTES, Attribute.class, configuration);
	}

	@Override
	protected Long getId(Attribute object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<Attribute> fetchById(Long... values) {
		return fetch(Attributes.ATTRIBUTES.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public Attribute fetchOneById(Long value) {
		// Returns null when no row has this id.
		return fetchOne(Attributes.ATTRIBUTES.ID, value);
	}

	/**
	 * Fetch records that have <code>box_id IN (values)</code>
	 */
	public List<Attribute> fetchByBoxId(Long... values) {
		return fetch(Attributes.ATTRIBUTES.BOX_ID, values);
	}

	/**
	 * Fetch records that have <code>name IN (values)</code>
	 */
	public List<Attribute> fetchByName(String... values) {
		// No box filter, so equal names from different boxes all come back.
		return fetch(Attributes.ATTRIBUTES.NAME, values);
	}

	/**
	 * Fetch records that have <code>data IN (values)</code>
	 */
	public List<Attribute> fetchByData(byte[]... values) {
		// Each byte[] is compared by content, and every value is bound whole.
		return fetch(Attributes.ATTRIBUTES.DATA, values);
	}
}
