package cz.drabevex.securewinbox.db.schema.tables.daos;

import cz.drabevex.securewinbox.db.schema.tables.VisibleDomains;
import cz.drabevex.securewinbox.db.schema.tables.pojos.VisibleDomain;
import cz.drabevex.securewinbox.db.schema.tables.records.VisibleDomainsRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * jOOQ DAO over visible_domains rows keyed by a Long id. Each row pairs a domain_id with a
 * visible_domain_id.
 */
public class VisibleDomainsDao extends DAOImpl<VisibleDomainsRecord, VisibleDomain, Long> {

	/**
	 * Create a new VisibleDomainsDao without any configuration
	 */
	public VisibleDomainsDao() {
		// A configuration must be attached before use, as with UsersDao.
		super(VisibleDomains.VISIBLE_DOMAINS, VisibleDomain.class);
	}

	/**
	 * Create a new VisibleDomainsDao with an attached configuration
	 */
	public VisibleDomainsDao(Configuration configuration) {
		super(VisibleDomains.VISIBLE_DOMAINS, VisibleDomain.class, configuration);
	}

	@Override
	protected Long getId(VisibleDomain object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<VisibleDomain> fetchById(Long... values) {
		return fetch(VisibleDomains.VISIBLE_DOMAINS.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public VisibleDomain fetchOneById(Long value) {
		// Returns null when absent and throws when more than one row has this id.
		return fetchOne(VisibleDomains.VISIBLE_DOMAINS.ID, value);
	}

	/**
	 * Fetch records that have <code>domain_id IN (values)</code>
	 */
	public List<VisibleDomain> fetchByDomainId(Long... values) {
		// Filters on domain_id only. Swapping this with fetchByVisibleDomainId queries the other
		// column and returns different rows.
		return fetch(VisibleDomains.VISIBLE_DOMAINS.DOMAIN_ID, values);
	}

	/**
	 * Fetch records that have <code>visible_domain_id IN (values)</code>
	 */
	public List<VisibleDomain> fetchByVisibleDomainId(Long... values) {
		return fetch(VisibleDomains.VISIBLE_DOMAINS.VISIBLE_DOMAIN_ID, values);
	}
}
