/*
 * Spring configuration for an import run. It pulls in the base, database, service,
 * password-manager and main configurations, then adds the JSON import task, mock license and
 * template services, and the locale provider.
 */
package cz.drabevex.securewinbox.server;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.app.TemplateService;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.securewinbox.db.tasks.JsonImportTask;
import cz.drabevex.securewinbox.server.restlet.SecureWinBoxLocaleProvider;
import cz.drabevex.securewinbox.services.LicenseService;
import cz.drabevex.securewinbox.services.MockLicenseService;
import cz.drabevex.securewinbox.services.MockTemplateService;
import cz.drabevex.securewinbox.spring.BaseConfig;
import cz.drabevex.securewinbox.spring.DbConfig;
import cz.drabevex.securewinbox.spring.PasswordManagerBeansConfig;
import cz.drabevex.securewinbox.spring.ServiceBeansConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;

@Configuration
@Import({BaseConfig.class, DbConfig.class, ServiceBeansConfig.class, PasswordManagerBeansConfig.class, MainConfig.class})
public class ImportConfig {

	@Autowired
	FilePathProvider filePathProvider;

	// DependsOn makes the bean named "swbService" initialize before the import task, which is
	// built on the injected jOOQ Configuration.
	@Bean
    @DependsOn("swbService")
	JsonImportTask importTask(org.jooq.Configuration configuration)
	{
		return new JsonImportTask(configuration);
	}

	// Mock license and template services take the place of real ones in this context.
	@Bean
	LicenseService licenseService()
	{
		return new MockLicenseService();
	}


    @Bean
    TemplateService templateService()
    {
        return new MockTemplateService();
    }

    @Bean
    LocaleProvider localeProvider() {
        return new SecureWinBoxLocaleProvider();
    }
}
