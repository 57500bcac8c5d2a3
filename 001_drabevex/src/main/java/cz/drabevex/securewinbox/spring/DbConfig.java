/*
 * Builds the embedded H2 database stack. The base directory from FilePathProvider locates the
 * database, and dataSource() marks a fresh install, migrates the schema with Flyway and only then
 * opens a Hikari pool. The two jOOQ configurations wrap that pool in
 * TransactionAwareConnectionProvider. Inside a @Configuration class, calls to dataSource() go
 * through Spring's proxy and return the singleton pool rather than a new one. destroyMethod closes
 * the pool with the context.
 */
package cz.drabevex.securewinbox.spring;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.securewinbox.db.TransactionAwareConnectionProvider;
import cz.drabevex.securewinbox.utils.DbConfigUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.jooq.SQLDialect;
import org.jooq.impl.DefaultConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class DbConfig {
	
    /**
     * Resolved against the base directory; the H2 files in this folder carry the name prefix data.
     */
    public static final String DB_DIR = "db/passwords";
    
    @Autowired
    FilePathProvider filePathProvider;

    @Bean(destroyMethod = "close")
    HikariDataSource dataSource() throws Exception {
        Path basePath = Paths.get(filePathProvider.getPath(""));
        Path dbPath = basePath.resolve(DB_DIR);
        // Runs before migration because Flyway's first connection creates the database file, and a
        // fresh install would then no longer look fresh.
        initInstallationTimestamp(basePath, dbPath);
        Class.forName("org.h2.Driver");
        // E.g. base /opt/app gives jdbc:h2:/opt/app/db/passwords/data, which H2 stores as
        // data.mv.db, the file that initInstallationTimestamp checks.
        String dbUrl = "jdbc:h2:" + dbPath + "/data";
        migrateDb(dbUrl);
        return createDataSource(dbUrl);
    }

    @Bean
    @Primary
    org.jooq.Configuration configuration() throws Exception {
        org.jooq.Configuration configuration = new DefaultConfiguration();
        configuration.set(SQLDialect.H2);
        // @Primary makes this the configuration injected wherever a jOOQ Configuration is
        // requested without a qualifier.
        configuration.set(new TransactionAwareConnectionProvider(dataSource()));
        return configuration;
    }

    /** The configuration that the services use for long-running work (diagnostics, backups). */
    @Bean
    org.jooq.Configuration longTransactionConfiguration() throws Exception {
        org.jooq.Configuration configuration = new DefaultConfiguration();
        configuration.set(SQLDialect.H2);
        configuration.set(new TransactionAwareConnectionProvider(dataSource()));
        return configuration;
    }

    private HikariDataSource createDataSource(String dbUrl) {
        HikariConfig config = new HikariConfig();
        config.setMaximumPoolSize(10);
        config.setDataSourceClassName("org.h2.jdbcx.JdbcDataSource");
        config.addDataSourceProperty("url", dbUrl);
        config.addDataSourceProperty("user", "sa");
        config.addDataSourceProperty("password", "");
        return new HikariDataSource(config);
    }

    private void migrateDb(String db) {
        Flyway flyway = new Flyway();
        flyway.setLocations("classpath:cz/drabevex/securewinbox/db/sql/h2");
        flyway.setDataSource(db, "sa", "");
        // Scripts that were already applied are not checked against their classpath versions
        // before new ones run.
        flyway.setValidateOnMigrate(false);
        try {
            flyway.migrate();
        } catch (FlywayException e) {
            log.error("Database schema validation failed. This SecureWinBox installation"
                    + " has have incompatible DB Schema (test build ?).");
            // Rethrown so dataSource() fails and the context does not start on an incompatible
            // schema.
            throw e;
        }
    }

    private void initInstallationTimestamp(Path basePath, Path dbPath) {
        Path dateFile = basePath.resolve("data.swb.cdb");
        Path dbFile = dbPath.resolve("data.mv.db");
        // This happens only when neither the timestamp file nor the database exists, i.e. on a
        // first start; existing installs keep their timestamp.
        if (!Files.exists(dateFile) && !Files.exists(dbFile)) {
            DbConfigUtil.createInstallationTimestamp(dateFile);
        }
    }

    private static final Logger log = LoggerFactory.getLogger(DbConfig.class);
}
