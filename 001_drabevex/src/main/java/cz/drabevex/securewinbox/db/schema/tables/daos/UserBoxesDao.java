package cz.drabevex.securewinbox.db.schema.tables.daos;

import cz.drabevex.securewinbox.db.schema.tables.UserBoxes;
import cz.drabevex.securewinbox.db.schema.tables.pojos.UserBox;
import cz.drabevex.securewinbox.db.schema.tables.records.UserBoxesRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * DAO over USER_BOXES keyed by the Long id. Each row links a user_id to a box_id.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class UserBoxesDao extends DAOImpl<UserBoxesRecord, UserBox, Long> {

	/**
	 * Create a new UserBoxesDao without any configuration
	 */
	public UserBoxesDao() {
		// A Configuration must be set before any query runs.
		super(UserBoxes.USER_BOXES, UserBox.class);
	}

	/**
	 * Create a new UserBoxesDao with an attached configuration
	 */
	public UserBoxesDao(Configuration configuration) {
		super(UserBoxes.USER_BOXES, UserBox.class, configuration);
	}

	@Override
	protected Long getId(UserBox object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<UserBox> fetchById(Long... values) {
		return fetch(UserBoxes.USER_BOXES.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public UserBox fetchOneById(Long value) {
		// Returns null when no row has this id.
		return fetchOne(UserBoxes.USER_BOXES.ID, value);
	}

	/**
	 * Fetch records that have <code>user_id IN (values)</code>
	 */
	public List<UserBox> fetchByUserId(Long... values) {
		// Returns the link rows of these users, not the Box rows themselves.
		return fetch(UserBoxes.USER_BOXES.USER_ID, values);
	}

	/**
	 * Fetch records that have <code>box_id IN (values)</code>
	 */
	public List<UserBox> fetchByBoxId(Long... values) {
		return fetch(UserBoxes.USER_BOXES.BOX_ID, values);
	}

	/**
	 * Fetch records that have <code>favorite IN (values)</code>
	 */
	public List<UserBox> fetchByFavorite(Boolean... values) {
		// Rows whose FAVORITE is null match neither true nor false.
		return fetch(UserBoxes.USER_BOXES.FAVORITE, values);
	}

	/**
	 * Fetch records that have <code>class IN (values)</code>
	 */
	public List<UserBox> fetchByClas(String... values) {
		// Exact string equality on the CLASS column.
		return fetch(UserBoxes.USER_BOXES.CLASS, values);
	}
}
