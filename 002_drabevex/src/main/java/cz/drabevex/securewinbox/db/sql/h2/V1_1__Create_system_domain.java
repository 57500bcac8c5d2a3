package cz.drabevex.securewinbox.db.sql.h2;

import static cz.drabevex.securewinbox.db.schema.Tables.DOMAINS;

import java.sql.Connection;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;
import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.impl.DefaultConfiguration;
import org.jooq.impl.DefaultConnectionProvider;

/**
 * Creates the "System" domain in a new database, with the box ACL that DomainService gives it,
 * so that the later migrations (V1_67) find it.
 */
public class V1_1__Create_system_domain implements JdbcMigration {

    public void migrate(Connection connection) {
        Configuration configuration = new DefaultConfiguration();
        configuration.set(SQLDialect.H2);
        configuration.set(new DefaultConnectionProvider(connection));

        try (DSLContext db = DSL.using(configuration)) {
            db.insertInto(DOMAINS, DOMAINS.NAME, DOMAINS.DESCRIPTION, DOMAINS.DELETED, DOMAINS.BOX_ACL)
                    .values("System", "", false, 0b1111111110)
                    .execute();
        }
    }
}
