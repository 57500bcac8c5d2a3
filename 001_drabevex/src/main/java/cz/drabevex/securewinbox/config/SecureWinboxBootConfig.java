/*
 * Startup configuration holding one "edit.form" section with defaults for diagnostic logging, the
 * database connection, backups and SMTP; the constructor registers every value and then calls
 * init.
 */
package cz.drabevex.securewinbox.config;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.securewinbox.config.enums.DiagnosticLogMode;

import org.jooq.SQLDialect;

public class SecureWinboxBootConfig extends Config {

    public SecureWinboxBootConfig(FilePathProvider filePathProvider) {
        ConfigSection cs = newSection("edit.form");
        cs.add("diagnosticLogMode", DiagnosticLogMode.DEFAULT);
        cs.add("sqlDialect", SQLDialect.H2);
        // The driver, dialect and schema defaults together select the H2 database.
        cs.add("jdbcDriverName", "org.h2.Driver");
        cs.add("jdbcHost", "127.0.0.1");
        cs.add("jdbcSchema", "secureanybox");
        cs.add("jdbcUsername", "");
        cs.add("jdbcPassword", "");
        // The backup directory default comes from the provider's "backup" path, so it follows the
        // application's file layout.
        cs.add("backupFilePath", filePathProvider.getPath("backup"));
        cs.add("backupFileName", "secureanybox-backup");
        cs.add("backupDays", 7);
        cs.add("smtpHost", "");
        cs.add("smtpPort", 25);
        cs.add("configVersion", 1);
        // init runs only after all values are added, so every key is registered before it.
        init();
    }
}
