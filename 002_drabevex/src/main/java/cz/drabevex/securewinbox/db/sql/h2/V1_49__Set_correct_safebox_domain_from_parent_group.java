/*
 * Flyway JDBC migration on H2 that moves safeboxes into their parent group's domain. It wraps the
 * migration's connection in a jOOQ context and self-joins BOXES as SB and GR to collect (safebox
 * id, group domain) pairs. It then issues one update per pair. Any failure is logged and rethrown
 * as a RuntimeException, so the migration stops.
 */
package cz.drabevex.securewinbox.db.sql.h2;

import cz.drabevex.securewinbox.db.schema.Tables;
import cz.drabevex.securewinbox.db.schema.tables.Boxes;
import cz.drabevex.securewinbox.db.types.BoxType;

import java.sql.Connection;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;
import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.Record2;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.impl.DefaultConfiguration;
import org.jooq.impl.DefaultConnectionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a safebox group's domain onto each safebox directly under it whose domain differs from
 * the group's. Safeboxes without a domain are left to V1_70.
 */
public class V1_49__Set_correct_safebox_domain_from_parent_group implements JdbcMigration {

    public void migrate(Connection connection) {

        Configuration configuration = new DefaultConfiguration();
        configuration.set(SQLDialect.H2);
        configuration.set(new DefaultConnectionProvider(connection));

        try (DSLContext db = DSL.using(configuration)) {

            Boxes safeBox = Tables.BOXES.as("SB");
            Boxes parentGroup = Tables.BOXES.as("GR");

            // A NULL compared with ne is not true, so a safebox or group with no domain is never
            // selected; groups with no parent are skipped as well. For example, safebox 12 in
            // domain 7 under group 5 in domain 3 yields (12, 3).
            Result<Record2<Integer, Integer>> recsToUpdate =
                db.select(safeBox.ID, parentGroup.DOMAIN_ID).from(safeBox.join(parentGroup).on(
                    safeBox.PARENT_ID.eq(parentGroup.ID)))
                    .where(safeBox.TYPE.eq(BoxType.SAFEBOX)
                        .and(parentGroup.TYPE.eq(BoxType.SAFEBOX_GROUP))
                        .and(parentGroup.PARENT_ID.isNotNull())
                        .and(safeBox.DOMAIN_ID.ne(parentGroup.DOMAIN_ID))).fetch();

            // The whole result is fetched before any update runs, so a changed DOMAIN_ID cannot
            // alter which rows are picked.
            recsToUpdate.forEach(rec -> {
                db.update(Tables.BOXES)
                    .set(Tables.BOXES.DOMAIN_ID, rec.component2())
                    .where(Tables.BOXES.ID.eq(rec.component1())).execute();
            });

        } catch (Exception e) {
            log.error("UPGRADE: migration failed", e);
            throw new RuntimeException("Migration: " + this.getClass().getSimpleName() + " failed");
        }
    }

    private Logger log = LoggerFactory.getLogger(V1_49__Set_correct_safebox_domain_from_parent_group.class);

}
