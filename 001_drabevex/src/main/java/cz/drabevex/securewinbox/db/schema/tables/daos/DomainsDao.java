package cz.drabevex.securewinbox.db.schema.tables.daos;

import cz.drabevex.securewinbox.db.schema.tables.Domains;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.records.DomainsRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * DAO over DOMAINS keyed by the Long id. Lookups by name are also offered.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class DomainsDao extends DAOImpl<DomainsRecord, Domain, Long> {

	/**
	 * Create a new DomainsDao without any configuration
	 */
	public DomainsDao() {
		// Queries need a Configuration set later through setConfiguration.
		super(Domains.DOMAINS, Domain.class);
	}

	/**
	 * Create a new DomainsDao with an attached configuration
	 */
	public DomainsDao(Configuration configuration) {
		super(Domains.DOMAINS, Domain.class, configuration);
	}

	@Override
	protected Long getId(Domain object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<Domain> fetchById(Long... values) {
		return fetch(Domains.DOMAINS.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public Domain fetchOneById(Long value) {
		// Returns null when no row has this id.
		return fetchOne(Domains.DOMAINS.ID, value);
	}

	/**
	 * Fetch records that have <code>enabled IN (values)</code>
	 */
	public List<Domain> fetchByEnabled(Boolean... values) {
		// Rows whose ENABLED is null match neither true nor false.
		return fetch(Domains.DOMAINS.ENABLED, values);
	}

	/**
	 * Fetch records that have <code>name IN (values)</code>
	 */
	public List<Domain> fetchByName(String... values) {
		return fetch(Domains.DOMAINS.NAME, values);
	}

	/**
	 * Fetch a unique record that has <code>name = value</code>
	 */
	public Domain fetchOneByName(String value) {
		// Returns null when no domain has this name. Fails when more than one domain shares it.
		return fetchOne(Domains.DOMAINS.NAME, value);
	}

	/**
	 * Fetch records that have <code>description IN (values)</code>
	 */
	public List<Domain> fetchByDescription(String... values) {
		return fetch(Domains.DOMAINS.DESCRIPTION, values);
	}
}
