package cz.drabevex.securewinbox.db.schema.tables.daos;

import cz.drabevex.securewinbox.db.schema.tables.Acls;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Acl;
import cz.drabevex.securewinbox.db.schema.tables.records.AclsRecord;

import java.sql.Timestamp;
import java.util.List;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * DAO over ACLS keyed by the Long id. Each row carries a box_id, a user_id and a rights value.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AclsDao extends DAOImpl<AclsRecord, Acl, Long> {

	/**
	 * Create a new AclsDao without any configuration
	 */
	public AclsDao() {
		// Queries need a Configuration set later through setConfiguration.
		super(Acls.ACLS, Acl.class);
	}

	/**
	 * Create a new AclsDao with an attached configuration
	 */
	public AclsDao(Configuration configuration) {
		super(Acls.ACLS, Acl.class, configuration);
	}

	@Override
	protected Long getId(Acl object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<Acl> fetchById(Long... values) {
		return fetch(Acls.ACLS.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public Acl fetchOneById(Long value) {
		// Returns null when no row has this id.
		return fetchOne(Acls.ACLS.ID, value);
	}

	/**
	 * Fetch records that have <code>box_id IN (values)</code>
	 */
	public List<Acl> fetchByBoxId(Long... values) {
		// Not narrowed by user. This returns the ACL rows of every user for the given boxes.
		return fetch(Acls.ACLS.BOX_ID, values);
	}

	/**
	 * Fetch records that have <code>user_id IN (values)</code>
	 */
	public List<Acl> fetchByUserId(Long... values) {
		return fetch(Acls.ACLS.USER_ID, values);
	}

	/**
	 * Fetch records that have <code>rights IN (values)</code>
	 */
	public List<Acl> fetchByRight(Long... values) {
		// Compares the whole stored rights value by equality, with no partial or per-bit matching.
		return fetch(Acls.ACLS.RIGHTS, values);
	}

	/**
	 * Fetch records that have <code>created IN (values)</code>
	 */
	public List<Acl> fetchByCreated(Timestamp... values) {
		return fetch(Acls.ACLS.CREATED, values);
	}

	/**
	 * Fetch records that have <code>modified IN (values)</code>
	 */
	public List<Acl> fetchByModified(Timestamp... values) {
		// Exact equality on MODIFIED. A time window needs a range condition instead.
		return fetch(Acls.ACLS.MODIFIED, values);
	}
}
