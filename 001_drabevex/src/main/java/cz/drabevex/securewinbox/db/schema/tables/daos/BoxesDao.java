package cz.drabevex.securewinbox.db.schema.tables.daos;

import cz.drabevex.securewinbox.db.schema.tables.Boxes;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.records.BoxesRecord;
import cz.drabevex.securewinbox.db.types.BoxType;

import java.sql.Timestamp;
import java.util.List;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * DAO over BOXES keyed by the Long id. No finder here filters on DELETED, so deleted boxes are
 * returned like any other.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class BoxesDao extends DAOImpl<BoxesRecord, Box, Long> {

	/**
	 * Create a new BoxesDao without any configuration
	 */
	public BoxesDao() {
		// A Configuration must be set through setConfiguration before queries run.
		super(Boxes.BOXES, Box.class);
	}

	/**
	 * Create a new BoxesDao with an attached configuration
	 */
	public BoxesDao(Configuration configuration) {
		super(Boxes.BOXES, Box.class, configuration);
	}

	@Override
	protected Long getId(Box object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<Box> fetchById(Long... values) {
		// Includes boxes whose DELETED flag is true. Check the flag or use fetchByDeleted.
		return fetch(Boxes.BOXES.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public Box fetchOneById(Long value) {
		// Returns null when no box has this id.
		return fetchOne(Boxes.BOXES.ID, value);
	}

	/**
	 * Fetch records that have <code>parent_id IN (values)</code>
	 */
	public List<Box> fetchByParentId(Long... values) {
		// Returns only rows whose parent_id is one of the values. Deeper levels need further
		// calls.
		return fetch(Boxes.BOXES.PARENT_ID, values);
	}

	/**
	 * Fetch records that have <code>owner_user_id IN (values)</code>
	 */
	public List<Box> fetchByOwnerUserId(Long... values) {
		return fetch(Boxes.BOXES.OWNER_USER_ID, values);
	}

	/**
	 * Fetch records that have <code>name IN (values)</code>
	 */
	public List<Box> fetchByName(String... values) {
		return fetch(Boxes.BOXES.NAME, values);
	}

	/**
	 * Fetch records that have <code>description IN (values)</code>
	 */
	public List<Box> fetchByDescription(String... values) {
		return fetch(Boxes.BOXES.DESCRIPTION, values);
	}

	/**
	 * Fetch records that have <code>deleted IN (values)</code>
	 */
	public List<Box> fetchByDeleted(Boolean... values) {
		// A null argument matches no row, because SQL IN never equals NULL. Boxes with a null flag
		// are found by neither true nor false.
		return fetch(Boxes.BOXES.DELETED, values);
	}

	/**
	 * Fetch records that have <code>private IN (values)</code>
	 */
	public List<Box> fetchByPrivate(Boolean... values) {
		return fetch(Boxes.BOXES.PRIVATE, values);
	}

	/**
	 * Fetch records that have <code>password_pattern IN (values)</code>
	 */
	public List<Box> fetchByPasswordPattern(String... values) {
		return fetch(Boxes.BOXES.PASSWORD_PATTERN, values);
	}

	/**
	 * Fetch records that have <code>modified IN (values)</code>
	 */
	public List<Box> fetchByModified(Timestamp... values) {
		return fetch(Boxes.BOXES.MODIFIED, values);
	}

	/**
	 * Fetch records that have <code>created IN (values)</code>
	 */
	public List<Box> fetchByCreated(Timestamp... values) {
		return fetch(Boxes.BOXES.CREATED, values);
	}

	/**
	 * Fetch records that have <code>type IN (values)</code>
	 */
	public List<Box> fetchByType(BoxType... values) {
		// Values are compared through the TYPE field's BoxType mapping, not as raw strings.
		return fetch(Boxes.BOXES.TYPE, values);
	}
}
