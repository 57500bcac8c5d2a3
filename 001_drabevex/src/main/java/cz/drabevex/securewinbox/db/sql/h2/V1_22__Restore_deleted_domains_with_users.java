/*
 * Undeletes every domain that is flagged deleted but still has at least one non-deleted user, as
 * an H2 schema migration. migrate collects the ids of such domains and passes each one to
 * restoreDomain with the same DSLContext. restoreDomain renames the domain, checking nameNotUnique
 * after each rename, then clears its deleted flag, leaves it disabled and writes it back. Any
 * failure is logged and rethrown, so the migration fails.
 */
package cz.drabevex.securewinbox.db.sql.h2;

import static cz.drabevex.securewinbox.db.schema.Tables.DOMAINS;
import static cz.drabevex.securewinbox.db.schema.Tables.USERS;
import static org.jooq.impl.DSL.one;
import static org.jooq.impl.DSL.select;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.records.DomainsRecord;

import java.sql.Connection;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;
import org.jooq.Condition;
import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.impl.DefaultConfiguration;
import org.jooq.impl.DefaultConnectionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V1_22__Restore_deleted_domains_with_users implements JdbcMigration {

	private Logger log = LoggerFactory.getLogger(V1_22__Restore_deleted_domains_with_users.class);

	@Override
	public void migrate(Connection connection) {
		Configuration configuration = new DefaultConfiguration();
		configuration.set(SQLDialect.H2);
		configuration.set(new DefaultConnectionProvider(connection));

		try (DSLContext db = DSL.using(configuration)) {
			// selectDistinct makes sure a domain with several active users is restored only once.
			db.selectDistinct(DOMAINS.ID).from(DOMAINS.innerJoin(USERS).on(USERS.DOMAIN.eq(DOMAINS.ID)))
					.where(DOMAINS.DELETED.isTrue().and(USERS.DELETED.isFalse()))
					.fetchInto(Integer.class)
					.forEach(domainId -> restoreDomain(domainId,db));
		} catch (Exception e) {
			log.error("UPGRADE: migration failed", e);
			throw new RuntimeException("Migration: " + getClass().getSimpleName() + "failed");
		}
	}

	private void restoreDomain(Integer domainId, DSLContext db) {
		Domain domain = db.select().from(DOMAINS)
				.where(DOMAINS.ID.eq(domainId))
				.fetchOneInto(Domain.class);

		// This re-checks the flag on the freshly loaded row and stops the migration if it is not
		// set.
		if(ValueUtil.isNotTrue(domain.getDeleted()))	throw new IllegalStateException("Domain id "+domain.getId()+" has not 'deleted' flag");

		// Append '_restored' until the name does not collide with another non-deleted domain
		do{
			// The suffix is always added at least once, so "mail" becomes "mail_restored", and on
			// a clash "mail_restored_restored".
			domain.setName(domain.getName()+"_restored");
		}while (nameNotUnique(domain,db));

		domain.setDeleted(false);
		domain.setEnabled(false);

		// The record is filled from the POJO and updated by its primary key. Anything other than
		// exactly one changed row aborts the migration.
		DomainsRecord domainRecord = db.newRecord(DOMAINS);
		domainRecord.from(domain);
		int updatedRows = domainRecord.update();
		if(updatedRows!=1){
			throw new RuntimeException("Domain id"+domain.getId()+" update affected "+updatedRows+" rows!");
		}
	}


	private boolean nameNotUnique(Domain domain, DSLContext db) {
		// The domain's own row is excluded so that it cannot clash with itself.
		Condition cond = DOMAINS.NAME.equalIgnoreCase(domain.getName()).and(DOMAINS.ID.notEqual(domain.getId()));
		return db.fetchCount(select(one()).from(DOMAINS).where(DOMAINS.DELETED.isFalse(),cond))>0;
	}

}
