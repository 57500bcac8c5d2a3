/*
 * Restores domains that are flagged deleted but still have at least one non-deleted user, as a
 * Flyway JDBC migration run against H2 through jOOQ. migrate wraps the Flyway connection in a jOOQ
 * context and collects the distinct ids of such domains with a join, then calls restoreDomain once
 * per id. restoreDomain re-reads the domain and renames it until its name is unique among live
 * domains. It then clears the deleted flag, keeps the domain disabled and writes the row back. Any
 * exception is logged and rethrown as a RuntimeException, so the migration fails.
 */
package cz.drabevex.securewinbox.db.sql.h2;

import static cz.drabevex.securewinbox.db.schema.Tables.DOMAINS;
import static cz.drabevex.securewinbox.db.schema.Tables.USERS;
import static org.jooq.impl.DSL.selectOne;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.records.DomainsRecord;

import java.sql.Connection;
import java.util.List;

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

/**
 * Restore domains, which are marked as deleted, but at least one non-deleted user exists 
 */

public class V1_22__Restore_deleted_domains_with_users implements JdbcMigration {

    @Override
    public void migrate(final Connection connection) {
        
        Configuration configuration = new DefaultConfiguration();
        configuration.set(SQLDialect.H2);
        configuration.set(new DefaultConnectionProvider(connection));
        
        try(DSLContext db = DSL.using(configuration)) {
           
            //find deleted Domains with non-deleted users
            List<Integer> domainIds = 
                db
               .selectDistinct(DOMAINS.ID)
               .from(DOMAINS.innerJoin(USERS).on(USERS.DOMAIN.eq(DOMAINS.ID)))
               .where(DOMAINS.DELETED.isTrue().and(USERS.DELETED.isFalse()))
               .fetchInto(Integer.class); 
           
            domainIds.forEach((domainId) -> {
                restoreDomain(domainId, db);
            });
            
        } catch (Exception ex) {
            log.error("UPGRADE: migration failed", ex);
            throw new RuntimeException("Migration: " + this.getClass().getSimpleName() + "failed");
        }
    }
    

    private void restoreDomain(Integer domainId, DSLContext db) {

        Domain domain = db.select().from(DOMAINS)
                .where(DOMAINS.ID.eq(domainId))
                .fetchOneInto(Domain.class);

        // Guard against the row having changed since the id query: a domain without the deleted
        // flag would be restored twice over, so the migration aborts instead.
        if (ValueUtil.isNotTrue(domain.getDeleted())) {
            throw new IllegalStateException("Domain id " + domain.getId() + " has not 'deleted' flag");
        }

        // The suffix is always added at least once, even when the name is already free; "acme"
        // becomes "acme_restored", and if a live domain "ACME_restored" exists it becomes
        // "acme_restored_restored".
        do {            
            domain.setName(domain.getName() + "_restored");
        } while (nameNotUnique(domain, db)); // restored domain need to have unique name

        domain.setDeleted(false); //restore domain
        domain.setEnabled(false); //restored domain stays disabled
        
        // Copies every pojo value, id included, into a fresh record; update() then writes it with
        // an UPDATE keyed by the record's primary key.
        DomainsRecord domainRecord = db.newRecord(DOMAINS);
        domainRecord.from(domain);

        // Exactly one row must change; any other count throws, and migrate turns that into a
        // failed migration.
        int updatedRows = domainRecord.update();
        if (updatedRows != 1) {
            throw new RuntimeException("Domain id" + domain.getId() + " update affected " + updatedRows + " rows!");
        }
    }

    
    private boolean nameNotUnique(Domain domain, DSLContext db) {
        
        // Case-insensitive match that skips the domain's own row; only non-deleted domains count,
        // so a deleted domain with the same name does not force another suffix.
        Condition cond = DOMAINS.NAME.equalIgnoreCase(domain.getName()).and(DOMAINS.ID.notEqual(domain.getId()));

        return db.fetchCount(selectOne().from(DOMAINS)
                .where(DOMAINS.DELETED.isFalse(), cond)
                ) > 0;
    }  
    
    
    private Logger log = LoggerFactory.getLogger(V1_22__Restore_deleted_domains_with_users.class);
}
